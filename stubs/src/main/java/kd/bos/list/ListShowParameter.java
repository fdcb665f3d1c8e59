// Stand-in for the platform class kd.bos.list.ListShowParameter: opens a list, or an F7 picker, of an entity.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;
    private List<Object> selectedRows = new ArrayList<>();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public void setShowApproved(boolean showApproved) {
        getCustomParams().put("showApproved", showApproved);
    }

    public void setShowUsed(boolean showUsed) {
        getCustomParams().put("showUsed", showUsed);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] rows) {
        selectedRows = new ArrayList<>(java.util.Arrays.asList(rows));
    }

    private long useOrgId;

    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }
}
