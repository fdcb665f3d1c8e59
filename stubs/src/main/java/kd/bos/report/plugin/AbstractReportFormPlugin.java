// Stand-in for the platform class kd.bos.report.plugin.AbstractReportFormPlugin: the events of a report form's plug-in.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void setMergeColums(List<String> columnList) {
    }

    public void setExcelName(List<String> list) {
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
        NumberFormatProvider numberFormatProvider) {
    }
}
