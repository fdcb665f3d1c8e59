/*
 * Customizes the spreadsheet import of appointment and removal rows into the apprementry grid.
 * While the template is built, internal columns are dropped, two mandatory columns (employee
 * number and employment start date) go at the front, and selected columns get hint notes.
 * Reference fields are written and matched by their number, and validation is handed to
 * BatchAppRemImportValidator. During back-fill, each row is resolved to an employee from the
 * number and date. A row is dropped if its date fails to parse, no employee is found, or the
 * employee has no main position; otherwise fields that do not fit its type, method and post
 * pattern are blanked.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService;
import kd.sihc.soebs.business.domain.bakcadre.HRCSEmployeeDomainService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.BatchAppRemConstants;
import kd.sihc.soecadm.common.enums.appremreg.AppRemTypeEnum;
import kd.sihc.soecadm.formplugin.web.appremreg.batchapprem.validator.BatchAppRemImportValidator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 任免信息批量登记导入插件
 */
public class BatchAppRemImportPlugin implements HREntryImportPlugin, BatchAppRemConstants {

    /**
     * Single shared lookup service, used by beforeBackFillData to find an employee from an
     * employee number and a start date.
     */
    private static final HRCSEmployeeDomainService service =
        ServiceFactory.getService(HRCSEmployeeDomainService.class);

    /**
     * Builds the template header: removes internal columns, renumbers the remaining ones, puts
     * empnumber and startdate in the first two positions, then attaches notes.
     */
    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        List<KeyValue> headerWriterFormats = args.getHeaderWriterFormats();
        // One format object is shared by both new columns, so both are marked mandatory.
        FieldHeaderWriterFormat fieldHeaderWriterFormat = new FieldHeaderWriterFormat();
        fieldHeaderWriterFormat.setMustInput(true);
        String numberName = ResManager.loadKDString("*工号", "BatchAppRemImportPlugin_0", "sihc-soecadm-formplugin",
                new Object[0]);
        String startDateName =
            ResManager.loadKDString("*用工开始日期", "BatchAppRemImportPlugin_1", "sihc-soecadm-formplugin",
                new Object[0]);
        // Positions 0 and 1 put these two columns before every column kept from the entity.
        KeyValue numberKeyValue = new KeyValue("empnumber", numberName, new Object[] {fieldHeaderWriterFormat}, 0);
        KeyValue startDateKeyValue =
            new KeyValue("startdate", startDateName, new Object[] {fieldHeaderWriterFormat}, 1);
        // The removed columns are collected before removal so the loop below can count how many
        // stood before each kept column.
        Set<String> removeFields = getRemoveFields();
        List<KeyValue> removes =
            headerWriterFormats.stream().filter(format -> removeFields.contains(format.key))
                .collect(Collectors.toList());
        headerWriterFormats.removeAll(removes);
        for (KeyValue headerWriterFormat : headerWriterFormats) {
            // Each remaining column moves right by two for the new columns at seq 0 and 1, then
            // left by the count of removed columns that came before it. For example, a column at
            // seq 5 with 3 removals before it lands at 5 + 2 - 3 = 4.
            int removedBefore = (int) removes.stream().filter(r -> r.seq < headerWriterFormat.seq).count();
            headerWriterFormat.seq += 2;
            headerWriterFormat.seq -= removedBefore;
        }
        // The new columns are added after renumbering, so their positions 0 and 1 are not shifted.
        headerWriterFormats.add(numberKeyValue);
        headerWriterFormats.add(startDateKeyValue);
        // Notes are applied last. Neither new key is in the note map, so only entity columns can
        // receive notes.
        setComment(headerWriterFormats);
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Outside an import, lookups on these reference fields get an extra condition 1 <> 1. It
        // can never hold, so the query returns no rows while the caller's other filters stay in
        // place.
        if (!args.isImportInvoke()) {
            String fieldId = args.getFieldId();
            // 非导入调用时，以下基础资料字段不返回任何数据
            if (HRStringUtils.equals(fieldId, "company") || HRStringUtils.equals(fieldId, "adminorg")
                    || HRStringUtils.equals(fieldId, "job") || HRStringUtils.equals(fieldId, "position")
                    || HRStringUtils.equals(fieldId, "stposition") || HRStringUtils.equals(fieldId, "jobgrade")
                    || HRStringUtils.equals(fieldId, "joblevel")) {
                // The filter array is copied to a list because a Java array cannot grow; the
                // longer list is then turned back into an array.
                List<QFilter> list = args.arrayToList(args.getFilters());
                QFilter filter = new QFilter("1", "<>", Integer.valueOf(1));
                list.add(filter);
                args.setFilters(list.toArray(new QFilter[0]));
            }
        } else {
            String fieldId = args.getFieldId();
            QFilter[] filters = args.getFilters();
            if (HRStringUtils.equals(fieldId, "jobgrade")) {
                QFilter qFilter = new QFilter("entryboid", "=", "id", true);
            }
        }
    }

    /**
     * Joins the filter with and onto the last array element only. An empty array leaves the loop
     * with nothing to do.
     */
    private static void addFilter(QFilter[] filters, QFilter filter) {
        for (int i = 0; i < filters.length; i++) {
            if (i == filters.length - 1) {
                filters[i].and(filter);
            }
        }
    }

    /**
     * employee is not a template column; beforeBackFillData fills it from empnumber and startdate,
     * so it is excluded from validation here.
     */
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // Each hook that sets the F7 format gets the same number-based config, so template
        // creation, context setup and template checks agree on how reference values are written.
        args.setF7formatCfg(getF7FormatCfg());
        List<String> ignoreField = Lists.newArrayListWithCapacity(16);
        ignoreField.add("employee");
        args.setIgnoreValidateField(ignoreField);
    }

    @Override
    public void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
        args.setF7formatCfg(getF7FormatCfg());
    }

    /**
     * The template check skips the two columns added by beforeCreateHeaderColumn and the employee
     * column removed there, since none of them match the entity's own template layout.
     */
    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        args.setF7formatCfg(getF7FormatCfg());
        List<String> ignoreField = Lists.newArrayListWithCapacity(16);
        ignoreField.add("empnumber");
        ignoreField.add("startdate");
        ignoreField.add("employee");
        args.setIgnoreValidateField(ignoreField);
    }

    /**
     * Turns the parsed rows into grid data. Rows that cannot be tied to an employee with a main
     * position are removed from the list, so they are not filled in.
     */
    @Override
    public void beforeBackFillData(BeforeBackFillDataEventArgs args) {
        List<ImportBillData> rowDatas = args.getRowData();
        // The entry collection and the model's entry data are both cleared, so imported rows
        // replace the grid contents instead of adding to them.
        DynamicObjectCollection entryEntity = args.getDataModel().getEntryEntity("apprementry");
        entryEntity.clear();
        args.getFormView().getModel().deleteEntryData("apprementry");
        // An explicit iterator allows rows to be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<ImportBillData> iterator = rowDatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            JSONObject entityData = next.getData();
            JSONObject rsrentity = (JSONObject) entityData.get("apprementry");
            // String.valueOf turns a missing number into the text "null" instead of throwing, so
            // the employee lookup decides the outcome.
            String employeeNumber = String.valueOf(rsrentity.get("empnumber"));
            Object eStartDate = rsrentity.get("startdate");
            Date workstartdate = null;
            try {
                workstartdate = HRDateTimeUtils.parseDate(String.valueOf(eStartDate));
            } catch (ParseException e) {
                // A start date that cannot be parsed drops the row without an error message.
                iterator.remove();
                continue;
            }
            // The employee is matched by number together with the employment start date, not by
            // number alone.
            DynamicObject employee = service.queryEmployee(employeeNumber, workstartdate);
            if (HRObjectUtils.isEmpty(employee)) {
                iterator.remove();
                continue;
            }
            long employeeId = employee.getLong("id");
            // The employee must have a main position; otherwise the row is dropped.
            DynamicObject[] queryMainPosByEmployees = SihcEmpPosOrgRelService.getInstance()
                .queryMainPosByEmployee(Lists.newArrayList(employeeId));
            if (ArrayUtils.isEmpty(queryMainPosByEmployees)) {
                iterator.remove();
                continue;
            }
            // Only the id is put into the employee reference. That is enough for the import to
            // bind the field that validation skipped.
            JSONObject jsonEmployee = new JSONObject();
            jsonEmployee.put("id", employee.getLong("id"));
            rsrentity.put("employee", jsonEmployee);
            // Rows whose type matches code 1 keep the appointment fields and lose the removal
            // fields. Any other type loses the appointment fields, and the post pattern is cleared
            // with them.
            String appRemType = rsrentity.getString("appremtype");
            if (AppRemTypeEnum.getEnum("1").equals(appRemType)) {
                String appRemMethod = rsrentity.getString("appremmethod");
                // Method code 10 also clears all post-related fields. For example, a code 1 row
                // with method 10 ends with no company, org, position, job, post pattern or
                // main-post flag, but keeps aappointtype.
                if (AppRemTypeEnum.getEnum("10").equals(appRemMethod)) {
                    rsrentity.put("apostpattern", null);
                    rsrentity.put("company", null);
                    rsrentity.put("adminorg", null);
                    rsrentity.put("position", null);
                    rsrentity.put("job", null);
                    rsrentity.put("stposition", null);
                    rsrentity.put("ismainpost", null);
                }
                rsrentity.put("rappointtype", null);
                rsrentity.put("rapptreasongroup", null);
            } else {
                rsrentity.put("aappointtype", null);
                rsrentity.put("aapptreasongroup", null);
                rsrentity.put("appremmethod", null);
                rsrentity.put("positionchangetype", null);
                rsrentity.put("apostpattern", null);
                rsrentity.put("cadrecategory", null);
            }
            // Exactly one of position, job and stposition is kept. Pattern 20 keeps stposition, 21
            // keeps position, and 22 keeps job. Rows outside code 1 just had apostpattern cleared,
            // so none of these cases clear anything more for them.
            String postpattern = rsrentity.getString("apostpattern");
            if (AppRemTypeEnum.getEnum("20").equals(postpattern)) {
                rsrentity.put("position", null);
                rsrentity.put("job", null);
            } else if (AppRemTypeEnum.getEnum("21").equals(postpattern)) {
                rsrentity.put("job", null);
                rsrentity.put("stposition", null);
            } else if (AppRemTypeEnum.getEnum("22").equals(postpattern)) {
                rsrentity.put("position", null);
                rsrentity.put("stposition", null);
            }

        }
        // The grid is refreshed once, after all rows are processed, so the cleared entries and the
        // filled data appear together.
        args.getFormView().updateView("apprementry");
    }

    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
        args.getDataModel();
    }

    /**
     * Columns that are filled by the system, not by the user, so they are dropped from the
     * template header.
     */
    private Set<String> getRemoveFields() {
        Set<String> sets = Sets.newHashSetWithExpectedSize(16);
        sets.add("employee");
        sets.add("submitstatus");
        sets.add("failreason");
        sets.add("apprementry_id");
        sets.add("rempposorgrelid");
        sets.add("rdepemp");
        return sets;
    }

    // F7字段的表达式简写格式配置
    private Map<String, String> getF7FormatCfg() {
        // Each reference field is written and matched by its number. This is why the note keys for
        // reference columns carry a .number suffix.
        Map<String, String> f7formatCfg = Maps.newHashMapWithExpectedSize(16);
        f7formatCfg.put("company", "number");
        f7formatCfg.put("adminorg", "number");
        f7formatCfg.put("job", "number");
        f7formatCfg.put("position", "number");
        f7formatCfg.put("stposition", "number");
        f7formatCfg.put("jobgrade", "number");
        f7formatCfg.put("joblevel", "number");
        f7formatCfg.put("jobgradescm", "number");
        return f7formatCfg;
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // The custom-validator slot gets the batch appointment/removal validator, which runs row
        // checks beyond the standard field checks.
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new BatchAppRemImportValidator());
    }

    /**
     * 导入模板中部分字段添加批注
     */
    private void setComment(List<KeyValue> headerWriterFormats) {
        // Columns whose key has no entry in the map are left without a note.
        Map<String, String> commentMessage = getCommentMessage();
        for (KeyValue headerWriterFormat : headerWriterFormats) {
            String key = headerWriterFormat.key;
            if (commentMessage.containsKey(key)) {
                // Assumes the first extend element of every noted column is a
                // FieldHeaderWriterFormat; any other type fails the cast with a
                // ClassCastException.
                FieldHeaderWriterFormat format = (FieldHeaderWriterFormat)headerWriterFormat.extend[0];
                format.setComment(commentMessage.get(key));
            }
        }
    }

    /**
     * Maps column keys to localized hint text. Reference columns use the key plus .number to match
     * the F7 format, and plain fields use the bare name.
     */
    private Map<String, String> getCommentMessage() {
        Map<String, String> result = Maps.newHashMapWithExpectedSize(16);
        // Several keys share one resource id, so they show the same hint text in every language.
        result.put("positionchangetype", ResManager.loadKDString("拟任/拟免为任职时必填。", "BatchAppRemImportPlugin_2",
            "sihc-soecadm-formplugin", new Object[0]));
        result.put("appremmethod", ResManager.loadKDString("拟任/拟免为任职时必填。", "BatchAppRemImportPlugin_2",
            "sihc-soecadm-formplugin", new Object[0]));
        result.put("apostpattern", ResManager.loadKDString("任免方式为基于岗职位任免时必填。", "BatchAppRemImportPlugin_3",
            "sihc-soecadm-formplugin", new Object[0]));
        // This hint contains a line break, so it shows on two lines in the cell note; it covers
        // both the appointment case and the removal case.
        result.put("company.number", ResManager
            .loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填；\n拟任/拟免为免职时必填。", "BatchAppRemImportPlugin_4", "sihc-soecadm-formplugin",
                new Object[0]));
        result.put("adminorg.number", ResManager
            .loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填；\n拟任/拟免为免职时必填。", "BatchAppRemImportPlugin_4", "sihc-soecadm-formplugin",
                new Object[0]));
        result.put("position.number",
            ResManager.loadKDString("任岗模式为岗位时必填。", "BatchAppRemImportPlugin_5", "sihc-soecadm-formplugin",
                new Object[0]));
        result.put("job.number", ResManager.loadKDString("任岗模式为职位时必填。",
            "BatchAppRemImportPlugin_6", "sihc-soecadm-formplugin", new Object[0]));
        result.put("stposition.number", ResManager.loadKDString("任岗模式为标准岗位时必填。",
            "BatchAppRemImportPlugin_7", "sihc-soecadm-formplugin", new Object[0]));
        result.put("jobgrade.number",
            ResManager.loadKDString("拟任/拟免为任职时，任免方式为基于岗职位任免时填写。", "BatchAppRemImportPlugin_8",
                "sihc-soecadm-formplugin", new Object[0]));
        result.put("joblevel.number",
            ResManager.loadKDString("拟任/拟免为任职时，任免方式为基于岗职位任免时填写。", "BatchAppRemImportPlugin_8",
                "sihc-soecadm-formplugin", new Object[0]));
        result.put("cadrecategory", ResManager.loadKDString("拟任/拟免为任职时必填。",
            "BatchAppRemImportPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
        result.put("postype", ResManager.loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填。",
            "BatchAppRemImportPlugin_9", "sihc-soecadm-formplugin", new Object[0]));
        result.put("ismainpost", ResManager.loadKDString("拟任/拟免为任职且任免方式为基于岗职位任免时必填。",
            "BatchAppRemImportPlugin_9", "sihc-soecadm-formplugin", new Object[0]));
        result.put("aappointtype", ResManager.loadKDString("拟任/拟免为任职时必填。",
            "BatchAppRemImportPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
        result.put("aapptreasongroup", ResManager.loadKDString("拟任/拟免为任职时必填。",
            "BatchAppRemImportPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
        result.put("rappointtype", ResManager.loadKDString("拟任/拟免为免职时必填。",
            "BatchAppRemImportPlugin_10", "sihc-soecadm-formplugin", new Object[0]));
        result.put("rapptreasongroup", ResManager.loadKDString("拟任/拟免为免职时必填。",
            "BatchAppRemImportPlugin_10", "sihc-soecadm-formplugin", new Object[0]));

        return result;
    }

}
