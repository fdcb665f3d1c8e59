/*
 * Validates imported batch appointment and removal rows before they are saved, writing exactly one
 * row log per bill, empty when the row passes. Each bill's "apprementry" object is checked in
 * stages, and the first failing stage ends that row: employee number and start date are present
 * and the date parses, then the employee exists and is active, then required fields are filled.
 * Rows whose type equals AppRemTypeEnum.getEnum("2") must belong to a cadre and match one of the
 * person's current org relations. Last come rules that compare the row with other rows in the
 * batch that share its employee number and start date. Four maps that live for one validate call
 * cache lookups for each person and start-date pair.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem.validator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.common.constants.BatchAppRemConstants;
import kd.sihc.soecadm.common.constants.SOECADMProjectNameConstants;
import kd.sihc.soecadm.common.enums.appremreg.AppRemTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @description：自定义校验器
 */

public class BatchAppRemImportValidator extends AbstractEntryValidateHandler implements SOECADMProjectNameConstants, BatchAppRemConstants {

    /**
     * Resolved once when the class loads and shared by all instances; only queryEmployee is called
     * on it.
     */
    private static final PersonDomainService service = ServiceFactory.getService(PersonDomainService.class);

    /**
     * The returned constant tells the import framework where to run this handler relative to its
     * other validators.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // 设置本校验器的执行顺序
        return ValidatorOrderEnum.BEFORE;
    }

    /**
     * A null or empty list does nothing. Every path through the loop body calls writeLog exactly
     * once, so each bill gets one row log, with an empty message when it passes.
     */
    @Override
    public void validate(List<ImportBillData> billdatas, ImportLog importLog) {
        // 这里实现自定义校验逻辑 billdatas 是在本批次要校验的数据  Log 可用于记录校验不通过数据的行数等信息
        if (!CollectionUtils.isEmpty(billdatas)) {
            // Snapshot of every bill's entry, used by the cross-row checks below. It includes the
            // current row, so a match count above one means at least one other row matches.
            List<JSONObject> entryList = billdatas.stream()
                    .map(billdata -> (JSONObject)billdata.getData().get("apprementry"))
                    .collect(Collectors.toList());
            // Holds only employees that were found and passed the status check, so later rows with
            // the same key skip both remote calls.
            Map<String, DynamicObject> employeeMap = Maps.newHashMapWithExpectedSize(billdatas.size());
            // Keyed like employeeMap but holds the failure message of a key whose lookup failed.
            // Later rows reuse the same joiner object, which is no longer changed because the
            // failing row stops right after storing it.
            Map<String, StringJoiner> employeeErrorInfoMap = Maps.newHashMapWithExpectedSize(billdatas.size());
            // Cadre flag per key, filled only when a code "2" row needs it.
            Map<String, Boolean> employeeIsCadreMap = Maps.newHashMapWithExpectedSize(billdatas.size());
            // Valid org relations per key, filled only when a code "2" row needs them.
            Map<String, DynamicObject[]> employeePosRelMap = Maps.newHashMapWithExpectedSize(billdatas.size());
            for (ImportBillData billData : billdatas) {
                // Messages within one row are joined with "；\n". writeLog adds the closing "。".
                StringJoiner errorInfo = new StringJoiner("；\n");
                JSONObject entityData = billData.getData();
                JSONObject appRemEntry = (JSONObject) entityData.get("apprementry");
                String employeeNumber = appRemEntry.getString("empnumber");
                Object eStartDate = appRemEntry.get("startdate");
                String appRemType = appRemEntry.getString("appremtype");
                String appRemMethod = appRemEntry.getString("appremmethod");
                JSONObject companyObject = (JSONObject) appRemEntry.get("company");
                JSONObject adminOrgObject = (JSONObject) appRemEntry.get("adminorg");
                JSONObject positionObject = (JSONObject) appRemEntry.get("position");
                JSONObject stpositionObject = (JSONObject) appRemEntry.get("stposition");
                JSONObject jobObject = (JSONObject) appRemEntry.get("job");
                JSONObject posType = (JSONObject) appRemEntry.get("postype");
                String isMainPost = appRemEntry.getString("ismainpost");
                // Placeholder only: the parse below either overwrites it or ends the row, so the
                // current time is never used.
                Date workStartDate = new Date();
                DynamicObject employee = null;
                // checkPersonMustInfo stops at the first missing value. A row missing both the
                // number and the date reports only the number.
                if (!checkPersonMustInfo(errorInfo, employeeNumber, eStartDate)) {
                    writeLog(billData, errorInfo, importLog);
                    continue;
                } else {
                    try {
                        // The raw cell is turned into text with String.valueOf and must follow the
                        // yyyy-MM-dd pattern. On failure the row is logged and skipped, and
                        // nothing is cached.
                        workStartDate = HRDateTimeUtils.parseDate(String.valueOf(eStartDate), "yyyy-MM-dd");
                    } catch (ParseException e) {
                        // 数据异常
                        errorInfo.add(ResManager.loadKDString("“用工开始日期”时间转换异常，请核实数据", "BatchAppRemImportValidator_2",
                                "sihc-soecadm-formplugin", new Object[0]));
                        writeLog(billData, errorInfo, importLog);
                        continue;
                    }
                }
                // The key joins the number and the raw date text with no separator. The cross-row
                // filters below compare the same raw text, not the parsed date.
                String employeeKey = employeeNumber + eStartDate;
                // A key that already failed the employee lookup gets the same message again,
                // without a second query.
                if (employeeErrorInfoMap.containsKey(employeeKey)) {
                    writeLog(billData, employeeErrorInfoMap.get(employeeKey), importLog);
                    continue;
                }
                long employeeId;
                // A cached employee has already passed the existence and status checks, so only
                // its id is read.
                if (employeeMap.containsKey(employeeKey)) {
                    employee = employeeMap.get(employeeKey);
                    employeeId = employee.getLong("id");
                } else {
                    // The lookup uses the parsed start date as well as the number, so the same
                    // number with another start date is queried separately.
                    employee = service.queryEmployee(employeeNumber, workStartDate);
                    if (HRObjectUtils.isEmpty(employee)) {
                        errorInfo.add(ResManager.loadKDString("人员不存在，请核实数据", "BatchAppRemImportValidator_4",
                                "sihc-soecadm-formplugin", new Object[0]));
                        writeLog(billData, errorInfo, importLog);
                        employeeErrorInfoMap.put(employeeKey, errorInfo);
                        continue;
                    } else {
                        employeeId = employee.getLong("id");
                        // 是否离职
                        boolean flag = false;
                        // A remote hrpi call that returns a map from employee id to a status flag.
                        // A false value for this id marks the person as left. If the map itself is
                        // null, the flag stays false and the row goes on.
                        Map<Long, Boolean> employeeStatusMap = (Map<Long, Boolean>)HRMServiceHelper.invokeHRMPService(
                                "hrpi", "IHRPIEmployeeService", "checkEmployeeStatus",
                                new Object[]{Collections.singletonList(employeeId), "employee"});
                        if (employeeStatusMap != null) {
                            flag = !employeeStatusMap.get(employeeId);
                        }
                        if (flag) {
                            errorInfo.add(ResManager.loadKDString("人员已离职，请核实数据",
                                    "BatchAppRemImportValidator_5", "sihc-soecadm-formplugin", new Object[0]));
                            writeLog(billData, errorInfo, importLog);
                            employeeErrorInfoMap.put(employeeKey, errorInfo);
                            continue;
                        }
                        // Cached only after both checks pass. The failure branches above cache the
                        // message instead.
                        employeeMap.put(employeeKey, employee);
                    }
                }
                // 必填校验
                mustInputCheck(appRemEntry, errorInfo);
                // 判断错误信息
                if (!HRStringUtils.isEmpty(errorInfo.toString())) {
                    writeLog(billData, errorInfo, importLog);
                    continue;
                }

                // 只能有一条基于干部类别的任职记录
                if (AppRemTypeEnum.getEnum("1").equals(appRemType)
                        && AppRemTypeEnum.getEnum("10").equals(appRemMethod)) {
                    // 同一人员、同一用工开始日期下，任免类型为任职且任免方式为基于干部类别的数据
                    List<JSONObject> collect = entryList.stream()
                            .filter(item -> item.getString("empnumber") != null
                                    && item.getString("empnumber").equals(employeeNumber)
                                    && item.getString("startdate") != null
                                    && item.getString("startdate").equals(eStartDate.toString()))
                            .filter(entry -> AppRemTypeEnum.getEnum("1").equals(entry.getString("appremtype")))
                            .filter(entry -> AppRemTypeEnum.getEnum("10").equals(
                                    entry.getString("appremmethod")))
                            .collect(Collectors.toList());
                    if (collect.size() > 1) {
                        errorInfo.add(ResManager.loadKDString("只能有一个基于干部类别的任职记录，请核实数据",
                                "BatchAppRemImportValidator_23", "sihc-soecadm-formplugin", new Object[0]));
                    }
                }
                // Code "2" rows need a cadre. The flag is fetched once per key and then read from
                // the cache.
                if (AppRemTypeEnum.getEnum("2").equals(appRemType)) {
                    boolean isCadre;
                    if (employeeIsCadreMap.containsKey(employeeKey)) {
                        isCadre = employeeIsCadreMap.get(employeeKey);
                    } else {
                        isCadre = PersonExternalService.isCadre(employeeId);
                        employeeIsCadreMap.put(employeeKey, isCadre);
                    }
                    // A non-cadre row ends here, so its org relations are never queried.
                    if (!isCadre) {
                        errorInfo.add(ResManager.loadKDString("非干部人员无法免职，请核实数据",
                                "BatchAppRemImportValidator_24", "sihc-soecadm-formplugin", new Object[0]));
                        writeLog(billData, errorInfo, importLog);
                        continue;
                    }
                    // 如果是免职，判断当前任职信息和实际任职是否相符
                    DynamicObject[] appEmpOrgRel;
                    // Relations are queried once per key through AppRemHRPIService and reused for
                    // later code "2" rows of the same person and date.
                    if (employeePosRelMap.containsKey(employeeKey)) {
                        appEmpOrgRel = employeePosRelMap.get(employeeKey);
                    } else {
                        // 查询人员任职信息
                        appEmpOrgRel = AppRemHRPIService.getValidBusinessStatusEmpOrgRel(employeeId);
                        employeePosRelMap.put(employeeKey, appEmpOrgRel);
                    }
                    if (appEmpOrgRel.length == 0) {
                        errorInfo.add(ResManager.loadKDString("拟免职信息不存在生效的任免经历，请核实数据",
                                "BatchAppRemImportValidator_28", "sihc-soecadm-formplugin", new Object[0]));
                    } else {
                        // Counts relations that fully match the row. Company and admin org numbers
                        // must match, plus at least one of position, standard position or job,
                        // plus post type and main-post. The row reads "stposition" while the
                        // relation is read through "stdposition.number".
                        int hasData = 0;
                        for (DynamicObject dynamicObject : appEmpOrgRel) {
                            String companyNumber = dynamicObject.getString("company.number");
                            String adminOrgNumber = dynamicObject.getString("adminorg.number");
                            String position = dynamicObject.getString("position.number");
                            String stposition = dynamicObject.getString("stdposition.number");
                            String job = dynamicObject.getString("job.number");
                            String posTypeNumber = dynamicObject.getString("postype.number");
                            String isPrimary = dynamicObject.getString("isprimary");
                            String mainPost;
                            // The relation's isprimary flag becomes the same code space the row
                            // uses. "1" maps to getEnum("31"); any other value, null included,
                            // maps to getEnum("30").
                            if ("1".equals(isPrimary)) {
                                mainPost = AppRemTypeEnum.getEnum("31");
                            } else {
                                mainPost = AppRemTypeEnum.getEnum("30");
                            }
                            // && binds tighter than ||, and the inner parentheses group the three
                            // position alternatives. Example: a relation with company C1, org O1
                            // and position P1, and a row with company C1, org O1, position P1 and
                            // matching post type and main-post gives hasData 1. The same row
                            // naming only a non-matching job gives 0. isMainPost is non-empty here
                            // because mustInputCheck requires it for code "2" rows.
                            if (companyObject != null && companyObject.getString("number").equals(companyNumber)
                                    && adminOrgObject != null
                                    && adminOrgObject.getString("number").equals(adminOrgNumber)
                                    && (positionObject != null && positionObject.getString("number") != null && positionObject.getString("number").equals(position)
                                    || stpositionObject != null && stpositionObject.getString("number") != null && stpositionObject.getString("number").equals(stposition)
                                    || jobObject != null && jobObject.getString("number") != null && jobObject.getString("number").equals(job))
                                    && posType.getString("number").equals(posTypeNumber)
                                    && isMainPost.equals(mainPost)) {
                                hasData++;
                            }
                        }
                        // Only one matching relation is needed. Several matches are not an error.
                        if (hasData == 0) {
                            errorInfo.add(ResManager.loadKDString("拟免职信息与现任职信息不匹配，请核实数据",
                                    "BatchAppRemImportValidator_27", "sihc-soecadm-formplugin", new Object[0]));
                        }
                    }
                }
                // 唯一性规则
                // 同一个人员、同一个用工开始日期下，任职记录的调动类型、任免方式、任岗模式必须一致，任免批次必须一致
                StringJoiner soleInfo = new StringJoiner("、");
                // Collects the labels of fields that differ across the rows of this person and
                // date. They are joined into one message below.
                List<String> rowLogList = new ArrayList<>();
                // Rows with the same employee number and start-date text, of any type, this row
                // included.
                List<JSONObject> collect = entryList.stream()
                        .filter(item -> item.getString("empnumber") != null
                                && item.getString("empnumber").equals(employeeNumber)
                                && item.getString("startdate") != null
                                && item.getString("startdate").equals(eStartDate.toString()))
                        .collect(Collectors.toList());
                // Like the next two sets, this only looks at code "1" rows and is only checked
                // when the current row is code "1". A code "2" row is never flagged for
                // differences in these fields.
                Set<String> positionChangeTypeSet = collect.stream()
                        .filter(entry -> AppRemTypeEnum.getEnum("1").equals(entry.getString("appremtype")))
                        .map(object -> object.getString("positionchangetype")).collect(Collectors.toSet());
                Set<String> appRemMethodSet = collect.stream()
                        .filter(entry -> AppRemTypeEnum.getEnum("1").equals(entry.getString("appremtype")))
                        .map(object -> object.getString("appremmethod")).collect(Collectors.toSet());
                Set<String> aPostPatternSet = collect.stream()
                        .filter(entry -> AppRemTypeEnum.getEnum("1").equals(entry.getString("appremtype")))
                        .map(object -> object.getString("apostpattern")).collect(Collectors.toSet());
                boolean isApp = AppRemTypeEnum.getEnum("1").equals(appRemType);
                // Batch names are compared across rows of every type, one set per language. A
                // HashSet keeps null, so one row without a batch and one with a name gives a set
                // of two and flags the row.
                Set<Object> appRemBatchCnSet = collect.stream().map(object -> {
                    JSONObject jsonObject = (JSONObject)object.get("apprembatch");
                    return jsonObject == null ? null : jsonObject.get("zh_CN");
                }).collect(Collectors.toSet());
                Set<Object> appRemBatchTwSet = collect.stream().map(object -> {
                    JSONObject jsonObject = (JSONObject)object.get("apprembatch");
                    return jsonObject == null ? null : jsonObject.get("zh_TW");
                }).collect(Collectors.toSet());
                if (isApp && positionChangeTypeSet.size() > 1) {
                    rowLogList.add(ResManager.loadKDString("“调动类型”", "BatchAppRemImportValidator_9"
                            , "sihc-soecadm-formplugin", new Object[0]));
                }
                if (isApp && appRemMethodSet.size() > 1) {
                    rowLogList.add(ResManager.loadKDString("“任免方式”", "BatchAppRemImportValidator_10"
                            , "sihc-soecadm-formplugin", new Object[0]));
                }
                if (isApp && aPostPatternSet.size() > 1) {
                    rowLogList.add(ResManager.loadKDString("“任岗模式”", "BatchAppRemImportValidator_11"
                            , "sihc-soecadm-formplugin", new Object[0]));
                }
                if (appRemBatchCnSet.size() > 1) {
                    rowLogList.add(ResManager.loadKDString("“任免批次.简体中文”", "BatchAppRemImportValidator_30",
                            "sihc-soecadm-formplugin", new Object[0]));
                }
                if (appRemBatchTwSet.size() > 1) {
                    rowLogList.add(ResManager.loadKDString("“任免批次.繁體中文”",
                            "BatchAppRemImportValidator_31", "sihc-soecadm-formplugin", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(rowLogList)) {
                    // Labels are joined with "、" between the prefix and suffix. Example: differing
                    // method and post pattern gives "只能有一个“任免方式”、“任岗模式”，请核实数据".
                    List<String> distinct = rowLogList.stream().distinct().collect(Collectors.toList());
                    distinct.stream().forEach(soleInfo::add);
                    String prefix = ResManager.loadKDString("只能有一个", "BatchAppRemImportValidator_34",
                            "sihc-soecadm-formplugin", new Object[0]);
                    String concat1 = prefix.concat(soleInfo.toString());
                    String concat = concat1.concat(ResManager.loadKDString("，请核实数据",
                            "BatchAppRemImportValidator_29", "sihc-soecadm-formplugin", new Object[0]));
                    errorInfo.add(concat);
                }
                // Reached by every row that got this far, with or without errors. An empty joiner
                // still writes an empty row log.
                writeLog(billData, errorInfo, importLog);
            }
        }
    }

    /**
     * Adds "。" only to a non-empty message. The log covers the bill's sheet and its start-to-end
     * row range, so multi-row bills are reported as one range.
     */
    private void writeLog(ImportBillData billData, StringJoiner errorInfo, ImportLog importLog) {
        String errorString = errorInfo.toString();
        if (!HRStringUtils.isEmpty(errorString)) {
            errorString = errorString + "。";
        }
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                errorString);
    }

    /**
     * Adds at most one message to errorInfo for code "2" rows, and at most two for code "1" rows:
     * one from pleaseFill and one from mustFill. Each message is the joined field labels followed
     * by "不能为空". An empty appRemType, or a value that matches neither code, adds nothing. Code "1"
     * always requires the change type, method, cadre category and aappointtype. Code "2" requires
     * company, admin org, rappointtype, post type and main-post.
     */
    private static void mustInputCheck(JSONObject appRemEntry, StringJoiner errorInfo) {
        // 任免类型
        String appRemType = appRemEntry.getString("appremtype");
        // 调动类型
        String positionChangeType = appRemEntry.getString("positionchangetype");
        // 任免方式
        String appRemMethod = appRemEntry.getString("appremmethod");
        // 任岗模式
        String aPostPattern = appRemEntry.getString("apostpattern");
        // 公司
        JSONObject companyObject = (JSONObject) appRemEntry.get("company");
        // 部门
        JSONObject adminOrgObject = (JSONObject) appRemEntry.get("adminorg");
        // 岗位
        JSONObject positionObject = (JSONObject) appRemEntry.get("position");
        // 标准岗位
        JSONObject stpositionObject= (JSONObject) appRemEntry.get("stposition");
        // 职位
        JSONObject jobObject= (JSONObject) appRemEntry.get("job");
        // 干部类别
        String cadreCategory = appRemEntry.getString("cadrecategory");
        // 任职类型
        String posType = appRemEntry.getString("postype");
        // 是否主任职
        String isMainPost = appRemEntry.getString("ismainpost");
        // 拟任职任免类型
        String aApPointType = appRemEntry.getString("aappointtype");
        // 拟免职任免类型
        String rapPointType = appRemEntry.getString("rappointtype");
        // Labels of the general required fields, joined with "、".
        StringJoiner pleaseFill = new StringJoiner("、");
        // Labels of the field the post pattern requires. aPostPattern can equal only one of codes
        // "20", "21" and "22", so this joiner holds at most one label and its empty separator
        // never shows.
        StringJoiner mustFill = new StringJoiner("");
        // 校验必填字段:如果任免类型为任职，调动类型、任免方式、干部类别、拟任职任免类型为必填
        // 如果任免类型为免职， 拟免职任免类型为必填
        if (!StringUtils.isEmpty(appRemType)) {
            if (AppRemTypeEnum.getEnum("1").equals(appRemType)) {
                if (StringUtils.isEmpty(positionChangeType)) {
                    pleaseFill.add(ResManager.loadKDString("“调动类型”", "BatchAppRemImportValidator_9"
                            , "sihc-soecadm-formplugin", new Object[0]));
                }
                // Company, admin org, post pattern, post type and main-post are only required when
                // the method equals code "11". An empty method adds only its own label.
                if (StringUtils.isEmpty(appRemMethod)) {
                    pleaseFill.add(ResManager.loadKDString("“任免方式”", "BatchAppRemImportValidator_10"
                            , "sihc-soecadm-formplugin", new Object[0]));
                } else if (AppRemTypeEnum.getEnum("11").equals(appRemMethod)) {
                    // 公司
                    if (companyObject == null || HRStringUtils.isEmpty(companyObject.getString("number"))) {
                        pleaseFill.add(ResManager.loadKDString("“公司.行政组织编码”",
                                "BatchAppRemImportValidator_32", "sihc-soecadm-formplugin", new Object[0]));
                    }
                    // 部门
                    if (adminOrgObject == null || HRStringUtils.isEmpty(adminOrgObject.getString("number"))) {
                        pleaseFill.add(ResManager.loadKDString("“部门.行政组织编码”",
                                "BatchAppRemImportValidator_33", "sihc-soecadm-formplugin", new Object[0]));
                    }
                    // 任岗模式
                    if (StringUtils.isEmpty(aPostPattern)) {
                        pleaseFill.add(ResManager.loadKDString("“任岗模式”", "BatchAppRemImportValidator_11"
                                , "sihc-soecadm-formplugin", new Object[0]));
                    }
                    // 任岗模式=标准岗位， 标准岗位必填
                    if (AppRemTypeEnum.getEnum("20").equals(aPostPattern)
                            && (stpositionObject == null || HRStringUtils.isEmpty(stpositionObject.getString("number")))) {
                            // Each pattern code requires its own field: "20" the standard
                            // position, "21" the position, "22" the job. Each object must exist
                            // and have a non-empty "number".
                            mustFill.add(ResManager.loadKDString("“标准岗位”", "BatchAppRemImportValidator_19",
                                "sihc-soecadm-formplugin", new Object[0]));
                    }
                    // 任岗模式= 岗位， 岗位必填
                    if (AppRemTypeEnum.getEnum("21").equals(aPostPattern)
                            && (positionObject == null || HRStringUtils.isEmpty(positionObject.getString("number")))) {
                        mustFill.add(ResManager.loadKDString("“岗位”", "BatchAppRemImportValidator_20", "sihc-soecadm-formplugin", new Object[0]));
                    }
                    // 任岗模式=职位， 职位必填
                    if (AppRemTypeEnum.getEnum("22").equals(aPostPattern)
                            && (jobObject == null || HRStringUtils.isEmpty(jobObject.getString("number")))) {
                        mustFill.add(ResManager.loadKDString("“职位”", "BatchAppRemImportValidator_21", "sihc-soecadm-formplugin", new Object[0]));
                    }
                    // 任职类型
                    if (StringUtils.isEmpty(posType)) {
                        pleaseFill.add(ResManager.loadKDString("“任职类型”", "BatchAppRemImportValidator_13"
                                , "sihc-soecadm-formplugin", new Object[0]));
                    }
                    // 是否主任职
                    if (StringUtils.isEmpty(isMainPost)) {
                        pleaseFill.add(ResManager.loadKDString("“是否主任职”", "BatchAppRemImportValidator_14"
                                , "sihc-soecadm-formplugin", new Object[0]));
                    }
                }
                // 干部类别
                if (StringUtils.isEmpty(cadreCategory)) {
                    pleaseFill.add(ResManager.loadKDString("“干部类别”", "BatchAppRemImportValidator_12"
                            , "sihc-soecadm-formplugin", new Object[0]));
                }
                // 拟任职任免类型
                if (StringUtils.isEmpty(aApPointType)) {
                    pleaseFill.add(
                        ResManager.loadKDString("“拟任职任免类型”", "BatchAppRemImportValidator_15", "sihc-soecadm-formplugin",
                            new Object[0]));
                }

                // 任免类型为任职，调动类型、任免方式、 干部类别、 拟任职任免类型、 必填
                if (!StringUtils.isEmpty(pleaseFill.toString())) {
                    // Example: a missing change type and cadre category give "“调动类型”、“干部类别”不能为空".
                    errorInfo.add(pleaseFill + ResManager.loadKDString("不能为空",
                            "BatchAppRemImportValidator_8", "sihc-soecadm-formplugin", new Object[0]));
                }
                if (!StringUtils.isEmpty(mustFill.toString())) {
                    errorInfo.add(mustFill + ResManager.loadKDString("不能为空",
                            "BatchAppRemImportValidator_8", "sihc-soecadm-formplugin", new Object[0]));
                }
            } else if (AppRemTypeEnum.getEnum("2").equals(appRemType)) {
                // 任免类型为免职，公司、部门 、拟免职任免类型、任职类型、是否为主任职必填
                // 公司
                if (companyObject == null || HRStringUtils.isEmpty(companyObject.getString("number"))) {
                    pleaseFill.add(
                            ResManager.loadKDString("“公司.行政组织编码”", "BatchAppRemImportValidator_32", "sihc-soecadm-formplugin",
                                    new Object[0]));
                }
                // 部门
                if (adminOrgObject == null || HRStringUtils.isEmpty(adminOrgObject.getString("number"))) {
                    pleaseFill.add(ResManager.loadKDString("“部门.行政组织编码”", "BatchAppRemImportValidator_33"
                            , "sihc-soecadm-formplugin", new Object[0]));
                }
                // 拟免职任免类型
                if (StringUtils.isEmpty(rapPointType)) {
                    pleaseFill.add(ResManager.loadKDString("“拟免职任免类型”", "BatchAppRemImportValidator_16",
                            "sihc-soecadm-formplugin", new Object[0]));
                }

            // 任职类型
            if (StringUtils.isEmpty(posType)) {
                // Despite its indentation, this check and the main-post check below are inside the
                // code "2" branch. For code "1" rows these two fields are only checked when the
                // method is code "11", inside that branch.
                pleaseFill.add(ResManager.loadKDString("“任职类型”", "BatchAppRemImportValidator_13"
                    , "sihc-soecadm-formplugin", new Object[0]));
            }
            // 是否主任职
            if (StringUtils.isEmpty(isMainPost)) {
                pleaseFill.add(
                    ResManager.loadKDString("“是否主任职”", "BatchAppRemImportValidator_14", "sihc-soecadm-formplugin",
                        new Object[0]));
            }
            // Code "2" has no mustFill check, so all of its missing fields go into this single
            // message.
            if (!StringUtils.isEmpty(pleaseFill.toString())) {
                errorInfo.add(pleaseFill + ResManager.loadKDString("不能为空",
                    "BatchAppRemImportValidator_8", "sihc-soecadm-formplugin", new Object[0]));
            }
            }
        }
    }

    /**
     * Returns false at the first missing value and adds its message. StringUtils.isEmpty treats
     * null and "" as empty but not blanks. The start date is only checked for null, so an empty
     * string passes here and is left to the date parse in validate.
     */
    private static boolean checkPersonMustInfo(StringJoiner errorInfo, String employeeNumber, Object eStartDate) {
        if (StringUtils.isEmpty(employeeNumber)) {
            errorInfo.add(ResManager.loadKDString("“工号”不能为空", "BatchAppRemImportValidator_0",
                    "sihc-soecadm-formplugin", new Object[0]));
            return false;
        }
        if (Objects.isNull(eStartDate)) {
            errorInfo.add(ResManager.loadKDString("“用工开始日期”不能为空", "BatchAppRemImportValidator_1",
                    "sihc-soecadm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
