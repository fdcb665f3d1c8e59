// Stand-in for the platform class kd.bos.form.control.OperationColumn: an operation column of a grid, source of its packageData.
package kd.bos.form.control;

public class OperationColumn extends Control {
    public OperationColumn(String key) {
        setKey(key);
    }
}
