// Stand-in for the platform class kd.bos.list.column.ListOperationColumnDesc: the operation column of a list; its cells are the row's operation items.
package kd.bos.list.column;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListOperationColumnDesc extends AbstractColumnDesc {
    public ListOperationColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
