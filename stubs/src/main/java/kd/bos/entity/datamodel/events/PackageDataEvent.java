// Stand-in for the platform class kd.bos.entity.datamodel.events.PackageDataEvent: a cell of a list or grid being formatted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private Object formatValue;
    private final java.util.List<String> noMergeKey = new java.util.ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    /** Columns whose cell in this row is not merged with the row above. */
    public java.util.List<String> getNoMergeKey() {
        return noMergeKey;
    }
}
