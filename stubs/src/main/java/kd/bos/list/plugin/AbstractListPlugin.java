// Stand-in for the platform class kd.bos.list.plugin.AbstractListPlugin: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs e) {
    }

    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }

    /** The rows selected on the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((kd.bos.list.IListView) getView()).getSelectedRows();
    }

    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs e) {
    }

    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs e) {
    }

    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs e) {
    }

    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    public Object getFocusRowPkId() {
        return ((kd.bos.list.IListView) getView()).getFocusRowPkId();
    }
}
