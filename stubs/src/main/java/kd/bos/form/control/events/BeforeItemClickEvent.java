// Stand-in for the platform class kd.bos.form.control.events.BeforeItemClickEvent: a toolbar item click that may be cancelled.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {
    private static final long serialVersionUID = 1L;
    private final String itemKey;
    private final String operationKey;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
