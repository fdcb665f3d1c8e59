// Stand-in for the platform enum kd.bos.form.ConfirmTypes.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Confirm
}
