// Stand-in for the platform enum kd.bos.form.MessageTypes.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete, Upload, Confirm
}
