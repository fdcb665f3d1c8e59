// Stand-in for the product-layer class kd.sihc.soebs.common.util.PageUtils: page ids that reopen the same tab for the same object.
package kd.sihc.soebs.common.util;

public final class PageUtils {
    private PageUtils() {
    }

    public static String getPageId(String pkId, String appId, String formId, String rootPageId) {
        return rootPageId + "_" + appId + "_" + formId + "_" + pkId;
    }
}
