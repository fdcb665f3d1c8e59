// Stand-in for the platform class kd.bos.print.core.data.field.CollectionField: the printed rows of an entry.
package kd.bos.print.core.data.field;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {
    @SuppressWarnings("unchecked")
    @Override
    public List<DataRowSet> getValue() {
        return (List<DataRowSet>) super.getValue();
    }
}
