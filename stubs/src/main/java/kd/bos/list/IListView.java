// Stand-in for the platform interface kd.bos.list.IListView: an open list of an entity's data.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    /** The values the list's filter panel filters fields by. */
    kd.bos.entity.filter.ControlFilters getControlFilters();

    void refresh();

    void clearSelection();
}
