// Stand-in for the platform class kd.bos.mvc.list.ListDataProvider: gives a list the page of rows it shows.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    private ListView listView;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /** The type of the list's rows: its entity's. */
    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.host.Metadata.form(listView.getBillFormId()).getType();
    }

    /** The rows of the list from start, at most limit of them (limit 0: all). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = listView.getRows();
        DynamicObjectCollection page = new DynamicObjectCollection(getEntityType(), null);
        for (int i = start; i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
