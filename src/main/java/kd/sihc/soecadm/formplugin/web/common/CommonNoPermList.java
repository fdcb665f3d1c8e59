/*
 * For a list page, adds a filter on id = 0 whenever the list is not opened in lookup mode, so
 * outside lookup it shows only rows with that id.
 */
package kd.sihc.soecadm.formplugin.web.common;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 没有权限过滤的列表插件。用于只有lookup=true情况下才进入页面的列表
 */
public class CommonNoPermList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        boolean lookUp = ((ListShowParameter)this.getView().getFormShowParameter()).isLookUp();
        if (!lookUp) {
            setFilterEvent.getQFilters().add(new QFilter("id", "=", 0L));
        }
    }
}
