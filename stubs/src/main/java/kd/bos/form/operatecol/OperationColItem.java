// Stand-in for the platform class kd.bos.form.operatecol.OperationColItem: one link of an operation column cell.
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;
    private boolean visible = true;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** The caption the item shows. */
    public void setOperationName(kd.bos.dataentity.entity.LocaleString operationName) {
        this.operationName = operationName;
    }

    public kd.bos.dataentity.entity.LocaleString getOperationName() {
        return operationName;
    }

    private kd.bos.dataentity.entity.LocaleString operationName;
}
