/*
 * Customises a report list of appointment and removal records. It limits the organisation picker
 * to permitted organisations, merges cells of a fixed set of columns across consecutive rows
 * sharing an id, names the Excel export after today's date, and trims the export to the rows the
 * user selected. Cell merging depends on two methods working together: setMergeColums declares
 * which columns may merge, and packageData uses the page cache to remember the previous id and
 * stops merging wherever the id changes.
 */
package kd.sihc.soecadm.formplugin.web.ledger;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soecadm.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 任免台账
 */
public class AppRemLedgerReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Merged columns, shared by setMergeColums and by the cache keys in packageData, so a column
     * added here becomes both mergeable and tracked.
     */
    private static final List<String> COLUMN_LIST = Arrays.asList("fullname", "fullnumber", "gender", "birthday",
            "nativeplace", "politicalstatus", "education",
            "positionchangetype", "pubstartdate", "meettime",
            "appremtype", "org", "createtime");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // beforeF7Select only runs for the fl_org picker once this listener is registered.
        BasedataEdit org = this.getView().getControl("fl_org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        ReportColumn reportColumn = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = reportColumn.getFieldKey();
        // Only the id cell drives the merge decision, and every listed column is compared against
        // the id cached from the previous id cell. Example with ids 5, 5, 7: the first row finds
        // nothing cached and adds nothing. The second finds 5 equal to 5, so its columns stay
        // merged. The third finds 5 against 7 and marks every listed column as not merged, which
        // starts a new block.
        if ("id".equals(fieldKey)) {
            // 与缓存中的id不同时，这些列不合并；再把当前id写入缓存
            String formatValue = packageDataEvent.getFormatValue().toString();
            Map<String, String> cacheMap = new HashMap<>();
            COLUMN_LIST.forEach(column -> {
                String columnValue = this.getPageCache().get(column);
                if (StringUtils.isNotEmpty(columnValue) && !columnValue.equals(formatValue)) {
                    packageDataEvent.getNoMergeKey().add(column);
                }
                cacheMap.put(column, formatValue);
            });
            // The put happens after the comparisons, so each column's cached id matches the
            // current row when the next row is compared.
            this.getPageCache().put(cacheMap);
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
    }

    @Override
    public void setMergeColums(List<String> columnList) {
        // The listed columns are appended after the base class has filled its own, so rows with
        // equal values in them become merge candidates that packageData may then split.
        super.setMergeColums(columnList);
        // 需要合并的列
        columnList.addAll(COLUMN_LIST);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("fl_org".equals(name)) {
            // The picker is narrowed to organisations the current user holds permission for in the
            // soecadm app on the soecadm_appremreg entity. When the result is null or grants all
            // organisations, no filter is added and every organisation stays selectable.
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            HasPermOrgResult result = PermissionServiceHelper
                    .getAllPermOrgs(RequestContext.get().getCurrUserId(),
                            "25", appId, "soecadm_appremreg", "47150e89000000ac");
            if (Objects.nonNull(result) && !result.hasAllOrgPerm()){
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", result.getHasPermOrgs()));
            }
        }
    }

    /**
     * 任免台账-YYYYMMDD
     * @param list
     */
    @Override
    public void setExcelName(List<String> list) {
        super.setExcelName(list);
        // The export name is the localized template with today's date formatted as yyyyMMdd,
        // appended after any names the base class added.
        list.add(ResManager.loadKDString("任免台账-%s", "AppRemLedgerReportPlugin_0", "sihc-soecadm-formplugin", new Object[]{DateUtils.getLocalDateStr(new Date(), "yyyyMMdd")}));
    }

    /**
     * 处理导出。列表行选择。只能导出选择行的数据
     * @param exportColumns
     * @param data
     * @param numberFormatProvider
     */
    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        ReportList billList = this.getView().getControl("reportlistap");
        // The selRows entry state holds the selected row numbers, and a row is kept only when its
        // fseq value appears there. With no data or no selection the export is left whole. Rows
        // are dropped through the iterator so the collection can be changed while it is being
        // walked.
        List<Integer> selRowList = (List<Integer>) billList.getEntryState().get("selRows");
        if (!data.isEmpty() && selRowList.size() > 0) {
            Iterator<DynamicObject> iterator = data.iterator();
            while (iterator.hasNext()) {
                DynamicObject dyo = iterator.next();
                int fSeq = (int) dyo.get("fseq");
                if (!selRowList.contains(fSeq)) {
                    iterator.remove();
                }
            }
        }
    }
}
