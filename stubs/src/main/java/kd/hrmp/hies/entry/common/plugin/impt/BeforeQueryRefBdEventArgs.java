// Stand-in for the HR platform class kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs: the query of a referenced basedata by its number, which a plug-in may narrow.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {
    private final String fieldId;
    private final boolean importInvoke;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String fieldId, boolean importInvoke, QFilter[] filters) {
        this.fieldId = fieldId;
        this.importInvoke = importInvoke;
        this.filters = filters;
    }

    public String getFieldId() {
        return fieldId;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public List<QFilter> arrayToList(QFilter[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
