// Stand-in for the product-layer interface kd.sihc.soebs.common.constants.TempManageConstants: keys of the template use scenes.
package kd.sihc.soebs.common.constants;

public interface TempManageConstants {
    /** The use scene of dispatch (issued document) templates. */
    String OUTMESSAGE_KEY = "outmessage";
}
