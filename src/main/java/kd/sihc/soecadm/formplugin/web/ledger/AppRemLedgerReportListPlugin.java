/*
 * Builds the data set for a report in two halves. First it queries records with status C that the
 * current user may see, optionally narrowed by organisation and creation-time filter items. It
 * then looks up detail rows, publicity start dates, latest meeting times and person attributes,
 * keyed by the ids collected from those records. Each lookup runs as its own query and is merged
 * in with a left join on the id fields, so a missing lookup row leaves its columns empty instead
 * of removing the record. The detail side is joined to the records last, and the result is
 * filtered by head filters and sorted newest first. The only shared state is the static helpers
 * and field arrays, and they are never modified.
 */
package kd.sihc.soecadm.formplugin.web.ledger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soecadm.formplugin.web.ledger.function.AppRemMapFunction;
import kd.sihc.soecadm.formplugin.web.ledger.function.AppRemRegMapFunction;
import kd.sihc.soecadm.formplugin.web.ledger.function.PersonMapFunction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AppRemLedgerReportListPlugin extends AbstractReportListDataPlugin {

    /**
     * Each helper is bound to one entity name and is used only for read queries; being static, the
     * helpers are shared by every instance of this plugin.
     */
    private final static HRBaseServiceHelper APPREMREG_HELPER = new HRBaseServiceHelper("soecadm_appremreg");

    private final static HRBaseServiceHelper APPREM_HELPER = new HRBaseServiceHelper("soecadm_apprem");

    private final static HRBaseServiceHelper APPREMPER_HELPER = new HRBaseServiceHelper("soecs_appremperson");

    private final static HRBaseServiceHelper DISCDECI_HELPER = new HRBaseServiceHelper("soecadm_discdeci");

    private final static HRBaseServiceHelper PUBPER_HELPER = new HRBaseServiceHelper("soecadm_pubper");

    private final static HRBaseServiceHelper PUBBAT_HELPER = new HRBaseServiceHelper("soecadm_pubbat");

    private final static HRBaseServiceHelper WAITDISP_HELPER = new HRBaseServiceHelper("soecadm_waitdisp");

    private final static HRBaseServiceHelper DISPBATCH_HELPER = new HRBaseServiceHelper("soecadm_dispbatch");

    private final static HRBaseServiceHelper APPREMCOLL_HELPER = new HRBaseServiceHelper("soecadm_appremcoll");

    private final static HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    private final static HRBaseServiceHelper PERNONTSPROP_HELPER = new HRBaseServiceHelper("hrpi_pernontsprop");

    private final static HRBaseServiceHelper PEREDUEXP_HELPER = new HRBaseServiceHelper("hrpi_pereduexp");

    private final static HRBaseServiceHelper PERREGION_HELPER = new HRBaseServiceHelper("hrpi_perregion");

    private final static HRBaseServiceHelper CADREFILE_HELPER = new HRBaseServiceHelper("soebs_cadrefile");

    private final static HRBaseServiceHelper CAFILENONTSPROP_HELPER = new HRBaseServiceHelper("soecs_cafilenontsprop");

    /**
     * These are the columns taken from the detail side in the final join, placed after every
     * record column. probtionperiod, dispbatchnumber and the two position names exist on the
     * detail set only after it has been joined with the dispatch data.
     */
    private final static String[] appRemJoinFields =
            new String[] {"appremregid", "postype", "cadrecategory", "appointtype", "effectdate", "probtionperiod", "dispbatchnumber", "apositionname", "rpositionname"};

    /**
     * These columns are copied from the dispatch lookup onto each detail row, matched by appremid.
     */
    private final static String[] dispFields =
            new String[] {"probtionperiod", "dispbatchnumber", "apositionname", "rpositionname"};

    /**
     * These columns are copied from the person lookup onto each record, matched on appremperid
     * against the lookup's id.
     */
    private final static String[] personFields =
            new String[] {"gender", "birthday", "nativeplace", "politicalstatus", "education"};

    /**
     * The record query runs first because its ids scope every later query. The boolean in the
     * detail pair is true when any detail filter item was set, and it picks the join type used in
     * collectSetHandle.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 1.获取任免记录数据
        DataSet appRemRegSet = this.getAppRemRegSetHandle(reportQueryParam);
        // 1.1提取出任免记录id列表，以备后续查询使用
        List<Long> appRemRegIdList = this.getIdListHandle(appRemRegSet, "id");
        // 1.2组装人员属性明细信息
        DataSet personSet = this.getPersonSetHandle(appRemRegSet);
        // 1.3.组装关联公示期信息
        DataSet pubSet = this.getPubSetHandle(appRemRegIdList);
        // 1.4组装最新的会议日期
        DataSet discDeciSet = this.getDiscDeciSetHandle(appRemRegIdList);

        // 2.获取任免明细数据
        Pair<Boolean, DataSet> appRemPair = this.getAppRemSetHandle(reportQueryParam, appRemRegIdList);
        // 2.1提取出任免明细id列表，以备后续查询使用
        List<Long> appRemIdList = this.getIdListHandle(appRemPair.getRight(), "id");
        // 2.2组装关联排岗批次信息
        DataSet dispSet = this.getDispSetHandle(appRemIdList);
        // 2.3组装集合
        DataSet collSet = this.getCollSetHandle(appRemIdList);

        // 3.数据集中合并
        appRemRegSet =
                this.collectAppRemRegSetHandle(appRemRegSet, personSet, pubSet, discDeciSet);
        // The detail set is left joined with the dispatch lookup on id = appremid, and each row is
        // then passed through AppRemMapFunction together with the collection lookup set.
        DataSet appRemSet =
                this.collectAppRemSetHandle(appRemPair.getRight(), dispSet, collSet);
        // 4.数据集合并
        DataSet collectDataSet =
                this.collectSetHandle(appRemRegSet, appRemSet, appRemPair.getLeft());

        // 5.处理头部过滤条件
        collectDataSet = this.getHeadFilterSetHandle(reportQueryParam, collectDataSet);
        return collectDataSet;
    }

    /**
     * 头部过滤
     * @param reportQueryParam 参数
     * @param collectDataSet 整合数据集
     * @return 过滤集合
     */
    private DataSet getHeadFilterSetHandle(ReportQueryParam reportQueryParam, DataSet collectDataSet) {
        List<QFilter> headFilterList = reportQueryParam.getFilter().getHeadFilters();
        // A null or empty list skips filtering but still applies the same createtime descending
        // sort, so both paths return rows in the same order.
        if (CollectionUtils.isEmpty(headFilterList)) {
            // 返回排序后的数据结果
            return collectDataSet.orderBy(new String[] {"createtime desc"});
        }
        // 叠加条件处理
        StringBuilder sb = new StringBuilder();
        // 组装头部过滤条件
        for (int i = 0; i < headFilterList.size(); i++) {
            // Each QFilter is rendered as text and the pieces are joined with and, so filters A
            // and B become the single expression A and B, which the data set then evaluates.
            sb.append(headFilterList.get(i).toString());
            // The separator is added after every filter except the last, leaving no trailing and.
            if (i < (headFilterList.size() - 1)) {
                sb.append(" and ");
            }
        }
        // Filtering happens after all joins, so a head filter can refer to any column added from
        // the detail or lookup sets.
        collectDataSet = collectDataSet.filter(sb.toString());
        // 返回排序后的数据结果
        return collectDataSet.orderBy(new String[] {"createtime desc"});
    }

    /**
     * 合并集合
     * @param appRemRegSet 记录数据集
     * @param appRemSet 明细数据集
     * @param isAppRemFilter 是否按任免明细条件过滤
     * @return 结果集
     */
    private DataSet collectSetHandle(DataSet appRemRegSet, DataSet appRemSet, Boolean isAppRemFilter) {
        // With a detail filter set, a right join keeps only the detail rows that passed it. A
        // record with no matching detail, for example one with no detail of the chosen appoint
        // type, is left out of the report.
        if (isAppRemFilter) {
            return appRemRegSet.rightJoin(appRemSet).on("id", "appremregid")
                    .select(appRemRegSet.getRowMeta().getFieldNames(), appRemJoinFields).finish();
        }
        // Without a detail filter, a left join keeps every record. A record with no detail rows
        // appears once with its detail columns empty, and a record with two details appears twice.
        return appRemRegSet.leftJoin(appRemSet).on("id", "appremregid")
                .select(appRemRegSet.getRowMeta().getFieldNames(), appRemJoinFields).finish();
    }

    /**
     * 任免明细数据集整合
     * @param appRemSet 任免明细数据集
     * @param dispSet 排岗批次数据集
     * @param collSet 集合数据集
     * @return 任免明细数据集
     */
    private DataSet collectAppRemSetHandle(DataSet appRemSet, DataSet dispSet, DataSet collSet) {
        // 关联排岗批次数据
        appRemSet = appRemSet.leftJoin(dispSet).on("id", "appremid")
                .select(appRemSet.getRowMeta().getFieldNames(), dispFields).finish();
        // 结合集合数据处理任免明细
        return appRemSet.map(new AppRemMapFunction(appRemSet.getRowMeta(), collSet));
    }

    /**
     * 任免记录数据集整合
     * @param appRemRegSet 任免记录数据集
     * @param personSet 个人数据集
     * @param pubSet 打包人员组装公示批次数据集
     * @param discDeciSet 会议纪要信息
     * @return 任免记录数据集
     */
    private DataSet collectAppRemRegSetHandle(DataSet appRemRegSet, DataSet personSet, DataSet pubSet,
        DataSet discDeciSet) {
        // Person attributes join on appremperid because getPersonSetHandle returns rows keyed by
        // the packaged-person id, not the person id.
        appRemRegSet = appRemRegSet.leftJoin(personSet).on("appremperid", "id")
                .select(appRemRegSet.getRowMeta().getFieldNames(), personFields).finish();

        // pubstartdate comes from the publicity lookup, whose rows are keyed by appremregid.
        appRemRegSet = appRemRegSet.leftJoin(pubSet).on("id", "appremregid")
                .select(appRemRegSet.getRowMeta().getFieldNames(), new String[] {"pubstartdate"}).finish();
        // meettime comes from the grouped lookup, which holds at most one row per record, so this
        // join never adds rows.
        appRemRegSet = appRemRegSet.leftJoin(discDeciSet).on("id", "appremregid")
                .select(appRemRegSet.getRowMeta().getFieldNames(), new String[] {"meettime"}).finish();

        // The mapping runs on the fully joined row layout, so it sees the person, publicity and
        // meeting columns added above.
        return appRemRegSet.map(new AppRemRegMapFunction(appRemRegSet.getRowMeta()));
    }

    /**
     * 查找组装人员基本属性数据集
     * @param appRemRegSet 任免记录数据集
     * @return 人员信息
     */
    private DataSet getPersonSetHandle(DataSet appRemRegSet) {
        // Person ids and packaged-person ids are collected separately, with null and zero ids
        // skipped. The person ids scope the master-data and cadre queries, and the packaged-person
        // ids scope the packaged-person query.
        List<Long> personIdList = this.getIdListHandle(appRemRegSet, "personid");
        // 打包人员中人员非主集主数据查询
        List<Long> appRemPerIdList = this.getIdListHandle(appRemRegSet, "appremperid");
        QFilter appRemPerFilter = new QFilter("id", QCP.in, appRemPerIdList);
        // birthyear and higedu are renamed to birthday and education, so this set carries the same
        // column names as the person set built below.
        String appRemPerFields = "id, person.id as personid, birthyear as birthday, higedu.name as education, type";
        DataSet appRemPerSet =
                APPREMPER_HELPER.queryDataSet(this.getClass().getName(), appRemPerFields, appRemPerFilter.toArray());

        // 人员主数据查询
        QFilter personFilter =
                new QFilter("id", QCP.in, personIdList).and("iscurrentversion", QCP.equals, '1').and("datastatus",
                QCP.equals, "1");
        // Only the id is read here. The master query keeps persons whose current version has
        // datastatus 1, and the attribute queries below are scoped to those ids.
        String personFields = "id";
        DataSet personSet =
                PERSON_HELPER.queryDataSet(this.getClass().getName(), personFields, personFilter.toArray());

        // 性别、出生日期查询
        QFilter personPropFilter =
                new QFilter("person.id", QCP.in, this.getIdListHandle(personSet, "id")).and("iscurrentversion",
                QCP.equals, '1').and("datastatus", QCP.equals, "1");
        // Gender and birthday come from the non-time-series attribute entity, limited to current
        // versions with datastatus 1.
        String perTsPropFields = "person.id as personid, gender.name as gender, birthday";
        DataSet perTsPropSet =
                PERNONTSPROP_HELPER.queryDataSet(this.getClass().getName(), perTsPropFields,
                        personPropFilter.toArray());

        // 籍贯和政治面貌查询
        String perRegionFields = "person.id as personid, nativeplace, politicalstatus.name as politicalstatus";
        // The region query reuses personPropFilter before it is narrowed, so it is not limited to
        // highest-degree rows.
        DataSet perRegionSet =
                PERREGION_HELPER.queryDataSet(this.getClass().getName(), perRegionFields, personPropFilter.toArray());

        // 人员学历页签信息查询
        personPropFilter.and("ishighestdegree", QCP.equals, "1");
        // The and call on the line above extends personPropFilter itself, so the education query
        // below sees the highest-degree condition as well as the person, version and status
        // conditions.
        String perEduExpFields = "person.id as personid, education.name as education";
        DataSet perEduExpSet =
                PEREDUEXP_HELPER.queryDataSet(this.getClass().getName(), perEduExpFields, personPropFilter.toArray());

        // 信息整合
        personSet = personSet.leftJoin(perTsPropSet).on("id", "personid")
                .select(personSet.getRowMeta().getFieldNames(), new String[] {"gender", "birthday"}).finish();
        // Each join adds columns to the previous result, so the final person set holds id, gender,
        // birthday, nativeplace, politicalstatus and education.
        personSet = personSet.leftJoin(perRegionSet).on("id", "personid")
                .select(personSet.getRowMeta().getFieldNames(), new String[] {"nativeplace", "politicalstatus"})
                .finish();
        personSet = personSet.leftJoin(perEduExpSet).on("id", "personid")
                .select(personSet.getRowMeta().getFieldNames(), new String[] {"education"}).finish();

        // 查询干部基础信息数据
        QFilter cadreFileFilter =
                new QFilter("person.id", QCP.in, personIdList).and("iscurrentversion", QCP.equals, '1').and(
                "datastatus", QCP.equals, "1").and("businessstatus", QCP.equals, '1');
        // Cadre files are looked up by the record's person ids rather than by the filtered person
        // set, and only rows with businessstatus 1 are kept.
        String cadreFileFields = "id, person.id as personid";
        DataSet cadreFileSet =
                CADREFILE_HELPER.queryDataSet(this.getClass().getName(), cadreFileFields, cadreFileFilter.toArray());
        // 查询干部附表非主集主数据
        List<Long> cadreFilePersonIdList = new ArrayList<>();
        // A copy is iterated so that cadreFileSet is still available for the joins below.
        cadreFileSet.copy().forEach(cadreFile -> cadreFilePersonIdList.add(cadreFile.getLong("personid")));
        QFilter caFileNonTsPropFilter =
                new QFilter("person.id", QCP.in, cadreFilePersonIdList).and("iscurrentversion", QCP.equals, '1').and(
                "datastatus", QCP.equals, "1");
        // The cadre attribute row supplies a birthday, which is joined onto each cadre file by
        // personid.
        String caFileNonTsPropFields = "id, birthday, person.id as personid";
        DataSet caFileNonTsPropSet =
                CAFILENONTSPROP_HELPER.queryDataSet(this.getClass().getName(), caFileNonTsPropFields,
                        caFileNonTsPropFilter.toArray());
        // 查询干部教育经历数据
        caFileNonTsPropFilter.and("iscadrehighestdegree", QCP.equals, "1");
        // The cadre education query reads the same entity and columns as the person education
        // query. It uses the cadre filter plus iscadrehighestdegree, which the line above added to
        // that filter in place.
        DataSet cadreEduExpSet =
                PEREDUEXP_HELPER.queryDataSet(this.getClass().getName(), perEduExpFields,
                        caFileNonTsPropFilter.toArray());
        // 干部数据信息整合
        cadreFileSet = cadreFileSet.leftJoin(caFileNonTsPropSet).on("personid", "personid")
                .select(cadreFileSet.getRowMeta().getFieldNames(), new String[] {"birthday"}).finish();
        // After both joins, cadreFileSet holds id, personid, birthday and education for each cadre
        // file.
        cadreFileSet = cadreFileSet.leftJoin(cadreEduExpSet).on("personid", "personid")
                .select(cadreFileSet.getRowMeta().getFieldNames(), new String[] {"education"}).finish();

        // 人员信息组装
        personSet =
                personSet.map(new PersonMapFunction(personSet.getRowMeta(), cadreFileSet, Boolean.TRUE));
        // Order matters here. The person set is mapped against the cadre files first, and the
        // packaged-person set is then mapped against that already mapped person set; the flag
        // passed differs between the two calls.
        appRemPerSet =
                appRemPerSet.map(new PersonMapFunction(appRemPerSet.getRowMeta(), personSet, Boolean.FALSE));

        // 组装结果集
        appRemPerSet = appRemPerSet.leftJoin(personSet).on("personid", "id")
                .select(appRemPerSet.getRowMeta().getFieldNames(), new String[] {"gender", "nativeplace",
                        "politicalstatus"}).finish();
        // Only gender, nativeplace and politicalstatus are taken from the person set. Birthday and
        // education stay as the packaged-person columns hold them after mapping, and a row whose
        // person is missing keeps those three columns empty.
        return appRemPerSet;

    }

    /**
     * 组装最新的会议信息
     * @param appRemRegIdList 任免记录id列表
     * @return 会议信息
     */
    private DataSet getDiscDeciSetHandle(List<Long> appRemRegIdList) {
        // Meeting times come from the entry rows of each decision, so one decision can contribute
        // several times for the same record.
        QFilter discDeciFilter = new QFilter("appremregid", QCP.in, appRemRegIdList);
        // Grouping by appremregid with max keeps the latest meeting time per record; for example,
        // times T1 and T2, with T2 later, give one row holding T2.
        String discDeciFields = "appremregid, entryentity.meettime as meettime";
        return DISCDECI_HELPER.queryDataSet(this.getClass().getName(), discDeciFields, discDeciFilter.toArray())
                .groupBy(new String[] {"appremregid"}).max("meettime").finish();
    }

    /**
     * 关联集合
     * @param appRemIdList 任免明细id列表
     * @return 排岗批次号数据集
     */
    private DataSet getCollSetHandle(List<Long> appRemIdList) {
        // The collection rows are returned raw by appremid rather than joined, because they are
        // handed to AppRemMapFunction. A detail can have any number of them.
        QFilter collFilter = new QFilter("appremid", QCP.in, appRemIdList);
        String collFields = "appremid, dispbatchnumber";
        return APPREMCOLL_HELPER.queryDataSet(this.getClass().getName(), collFields, collFilter.toArray());
    }

    /**
     * 关联排岗批次数据集
     * @param appRemIdList 任免明细id列表
     * @return 排岗批次
     */
    private DataSet getDispSetHandle(List<Long> appRemIdList) {
        // Pending dispatch rows supply the probation period and position names for each detail,
        // and their dispbatchid links to the batch number.
        QFilter waitDispFilter = new QFilter("appremid", QCP.in, appRemIdList);
        String waitDispFields = "appremid, dispbatchid, probtionperiod, apositionname, rpositionname";
        DataSet waitDispSet =
                WAITDISP_HELPER.queryDataSet(this.getClass().getName(), waitDispFields, waitDispFilter.toArray());
        // 查询排岗批次表
        List<Long> dispBatchIdList = new ArrayList<>();
        // A copy is iterated so that waitDispSet can still be joined below.
        waitDispSet.copy().forEach(waitDisp -> {
            dispBatchIdList.add(waitDisp.getLong("dispbatchid"));
        });
        // The batch number reaches a detail only through its pending dispatch row; a row whose
        // batch is not found keeps dispbatchnumber empty.
        QFilter dispBatchFilter = new QFilter("id", QCP.in, dispBatchIdList);
        String dispBatchFields = "id, dispbatchnumber";
        DataSet dispBatchSet =
                DISPBATCH_HELPER.queryDataSet(this.getClass().getName(), dispBatchFields, dispBatchFilter.toArray());
        // 信息关联
        return waitDispSet.leftJoin(dispBatchSet).on("dispbatchid", "id")
                .select(waitDispSet.getRowMeta().getFieldNames(), new String[] {"dispbatchnumber"}).finish();
    }

    /**
     * 关联公示期信息
     * @param appRemRegIdList 任免记录id
     * @return 公示期数据集
     */
    private DataSet getPubSetHandle(List<Long> appRemRegIdList) {
        // Publicity person rows link a record to a publicity batch, and pubstartdate is read from
        // that batch.
        QFilter pubPerFilter = new QFilter("appremregid", QCP.in, appRemRegIdList);
        String pubPerFields = "id, appremregid, pubbatid";
        DataSet pubPerSet = PUBPER_HELPER.queryDataSet(this.getClass().getName(), pubPerFields, pubPerFilter.toArray());
        // 查询公示批次表
        List<Long> pubBatIdList = new ArrayList<>();
        // A copy is iterated so that pubPerSet can still be joined below.
        pubPerSet.copy().forEach(pubPer -> {
            pubBatIdList.add(pubPer.getLong("pubbatid"));
        });
        // Batches are fetched by the collected ids and joined back on pubbatid, so each publicity
        // row carries its batch's pubstartdate.
        QFilter pubBatFilter = new QFilter("id", QCP.in, pubBatIdList);
        String pubBatFields = "id, pubstartdate";
        DataSet pubBatSet = PUBBAT_HELPER.queryDataSet(this.getClass().getName(), pubBatFields, pubBatFilter.toArray());
        // 信息关联
        return pubPerSet.leftJoin(pubBatSet).on("pubbatid", "id")
                .select(pubPerSet.getRowMeta().getFieldNames(), new String[] {"pubstartdate"}).finish();
    }

    /**
     * 查询任免明细数据
     *
     * @param reportQueryParam 参数
     */
    private Pair<Boolean, DataSet> getAppRemSetHandle(ReportQueryParam reportQueryParam, List<Long> appRemRegIdList) {
        // 按任免记录过滤任免明细
        QFilter appRemFilter = new QFilter("appremregid", QCP.in, appRemRegIdList);

        // The detail filter starts from the record ids, so details of records outside the
        // permitted or filtered records never appear.
        FilterItemInfo appointTypeFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_appointtype");
        Boolean isAppRemFilter = Boolean.FALSE;
        // A non-empty display string marks the item as set. Its value is then read as a collection
        // of selected objects whose ids become an in-condition, and the flag switches the final
        // join to a right join.
        if (StringUtils.isNotEmpty(appointTypeFilterInfo.getString())) {
            isAppRemFilter = Boolean.TRUE;
            List<Long> appointTypeIdList = new ArrayList<>();
            for (DynamicObject appointType : (DynamicObjectCollection)appointTypeFilterInfo.getValue()) {
                appointTypeIdList.add(appointType.getLong("id"));
            }
            appRemFilter.and("appointtype.id", QCP.in, appointTypeIdList);
        }

        // 干部分类
        FilterItemInfo cadreCategoryFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_cadrecategory");
        if (StringUtils.isNotEmpty(cadreCategoryFilterInfo.getString())) {
            isAppRemFilter = Boolean.TRUE;
            List<Long> cadreCategoryIdList = new ArrayList<>();
            for (DynamicObject cadreCategory : (DynamicObjectCollection)cadreCategoryFilterInfo.getValue()) {
                cadreCategoryIdList.add(cadreCategory.getLong("id"));
            }
            appRemFilter.and("cadrecategory.id", QCP.in, cadreCategoryIdList);
        }

        // Both dates must be set for the effect-date range to apply; with only one of them the
        // range is ignored, while the other filters still work.
        FilterItemInfo startEffectDateFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_starteffectdate");
        FilterItemInfo endEffectDateFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_endeffectdate");
        if (StringUtils.isNotEmpty(startEffectDateFilterInfo.getString()) && StringUtils.isNotEmpty(
                endEffectDateFilterInfo.getString())) {
            isAppRemFilter = Boolean.TRUE;
            Date startDate = (Date)startEffectDateFilterInfo.getValue();
            Date endDate = (Date)endEffectDateFilterInfo.getValue();
            // Adding one day and using less-than makes the end date inclusive. For start day 1 and
            // end day 10 the condition is effectdate >= day 1 and < day 11, so any time on day 10
            // counts.
            Date endDateAfterOneDay = HRDateTimeUtils.addDays(1, endDate);
            appRemFilter.and("effectdate", QCP.large_equals, startDate).and("effectdate", QCP.less_than,
                    endDateAfterOneDay);
        }

        // 查询任免明细
        String appRemFields =
                "id, appremregid, postype.name as postype, cadrecategory.name as cadrecategory,appointtype.name as appointtype, effectdate, affairstype";
        // The select string renames reference names to the plain column names used by later joins
        // and by appRemJoinFields.
        DataSet appRemSet = APPREM_HELPER.queryDataSet(this.getClass().getName(), appRemFields, appRemFilter.toArray());
        // Left holds the detail filter flag and right holds the detail set.
        return Pair.of(isAppRemFilter, appRemSet);
    }

    /**
     * 查询任免记录
     *
     * @param reportQueryParam 参数
     */
    private DataSet getAppRemRegSetHandle(ReportQueryParam reportQueryParam) {
        // 查询任免记录
        QFilter appRemRegFilter = new QFilter("appremstatus", QCP.equals, "C");
        // 构建用户权限
        HasPermOrgResult result =
                PermissionServiceHelper.getUserHasPermOrgs(UserServiceHelper.getCurrentUserId(), Boolean.FALSE);
        // A user with permission on all organisations gets no org condition; any other user is
        // limited to the permitted orgs returned.
        if (!result.hasAllOrgPerm()) {
            appRemRegFilter.and("org.id", QCP.in, result.getHasPermOrgs());
        }

        FilterItemInfo orgFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_org");
        // The selected organisations are added with and, so they narrow the permitted set rather
        // than widen it.
        if (StringUtils.isNotEmpty(orgFilterInfo.getString())) {
            List<Long> orgIdList = new ArrayList<>();
            for (DynamicObject org : (DynamicObjectCollection)orgFilterInfo.getValue()) {
                orgIdList.add(org.getLong("id"));
            }
            appRemRegFilter.and("org.id", QCP.in, orgIdList);
        }

        FilterItemInfo startCreateTimeFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_startcreatetime");
        FilterItemInfo endCreateTimeFilterInfo = reportQueryParam.getFilter().getFilterItem("fl_endcreatetime");
        // As with effect dates, the creation-time range applies only when both ends are set, and
        // adding one day makes the end day inclusive.
        if (StringUtils.isNotEmpty(startCreateTimeFilterInfo.getString())
                && StringUtils.isNotEmpty(endCreateTimeFilterInfo.getString())) {
            Date startDateTime = (Date)startCreateTimeFilterInfo.getValue();
            Date endDateTime = (Date)endCreateTimeFilterInfo.getValue();
            Date endDateTimeAfterOneDay = HRDateTimeUtils.addDays(1, endDateTime);
            appRemRegFilter.and("createtime", QCP.large_equals, startDateTime).and("createtime", QCP.less_than,
                    endDateTimeAfterOneDay);
        }

        // 查询任免记录
        String appRemRegFields =
                "id, appremper.id as appremperid, hrperson.id as personid, appremper.name as fullname, appremper.number as fullnumber,"
                        + "positionchangetype, validstatus, movestatus, acttrandate, org.name as org, createtime, appremtype";
        // personid and appremperid chosen here feed getPersonSetHandle, and createtime is the sort
        // key for the final result.
        return APPREMREG_HELPER.queryDataSet(this.getClass().getName(), appRemRegFields, appRemRegFilter.toArray());
    }

    /**
     * 提取dataset中的id列表
     *
     * @param dataSet 数据集
     * @param prop id字段名
     * @return List<Long>
     */
    private List<Long> getIdListHandle(DataSet dataSet, String prop) {
        List<Long> list = new ArrayList<>();
        // The set is iterated through a copy so callers can still join or iterate the original
        // afterwards.
        dataSet.copy().forEach(set -> {
            // Null and zero ids are skipped and duplicates are kept; for example, the values 5,
            // null, 0, 5 give the list 5, 5.
            if (Objects.nonNull(set.getLong(prop)) && 0 != set.getLong(prop)) {
                list.add(set.getLong(prop));
            }
        });
        return list;
    }

}
