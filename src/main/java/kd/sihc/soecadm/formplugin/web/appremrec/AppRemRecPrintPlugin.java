/*
 * Adjusts the data of a printed record after each data source loads, and builds extra rows for
 * custom data sources. afterLoadData dispatches on the data source name and rewrites field values
 * or display text in the first loaded row. loadCustomData runs one of several helpers that query
 * related records and put new text fields into a fresh row. Handling the "soecadm_appremrec"
 * source stores its appremregid in a field, and the custom helpers filter on that value; until it
 * is set they filter on 0. Most helpers blank their fields when an activity status is "0" and
 * otherwise join text with a full-width comma.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.AfterOutputRowEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soecadm.business.application.service.appremrec.IAppRemRecApplicationService;
import kd.sihc.soecadm.business.application.service.appremrec.impl.AppRemRecApplicationService;
import kd.sihc.soecadm.business.domain.repository.common.CommonRepository;

import org.apache.commons.lang3.ObjectUtils;

/**
 * An instance carries appRemRegId from one callback to later ones, so what the custom loaders find
 * depends on the order in which data sources are handled.
 */
public class AppRemRecPrintPlugin extends AbstractPrintPlugin {

    /**
     * Compared in both afterLoadData and afterOutputRow, so the two callbacks treat the same
     * source.
     */
    public static final String SOECADM_APPREMREC_WORKFLOW_ACTIVITY = "soecadm_appremrec.workflow.activity";

    /**
     * Starts at 0, so every custom query filters on appremregid = 0 until the "soecadm_appremrec"
     * source has been handled.
     */
    private Long appRemRegId = 0L;

    /**
     * The String form is used to prefix field values and the Character form is appended to a
     * StringBuilder; both hold the same full-width comma.
     */
    private static final String CHI_COMMA = "，";

    private static final Character CHAR_COMMA = '，';

    /**
     * A single static instance shared by all plugin instances; it is used only by
     * setAppRemRecValue.
     */
    private static final IAppRemRecApplicationService appRemRecService = new AppRemRecApplicationService();

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        String dsName = evt.getDataSource().getDsName();
        List<DataRowSet> dataRowSets = evt.getDataRowSets();
        // A null or empty row list ends the callback before any data source is handled.
        if(ObjectUtils.isEmpty(dataRowSets)) {
            return;
        }
        // Only the first row of each data source is adjusted; any further rows are printed as
        // loaded.
        DataRowSet dataRowSet = dataRowSets.get(0);
        if ("soecadm_appremrec".equals(dsName)){
            LongField appRemRegIdField = (LongField) dataRowSet.getField("appremregid");
            // Saved before setAppRemRecValue runs because that method and the custom loaders query
            // with this id.
            appRemRegId = appRemRegIdField.getValue();
            setAppRemRecValue(dataRowSet);
        } else if ("soecadm_motion".equals(dsName)){
            setMotionValue(dataRowSet);
        } else if ("soecadm_reviewfile".equals(dsName)) {
            // These four sources share the conobs, versitexplan and activitystatus layout, so one
            // helper serves them all.
            setSubCheckValue(dataRowSet);
        } else if ("soecadm_personalrep".equals(dsName)) {
            setSubCheckValue(dataRowSet);
        } else if ("soecadm_solicitsup".equals(dsName)) {
            setSubCheckValue(dataRowSet);
        } else if ("soecadm_complaintrep".equals(dsName)) {
            setSubCheckValue(dataRowSet);
        } else if ("soecadm_pubper".equals(dsName)) {
            setPubValue(dataRowSet);
        } else if ("soecadm_convo".equals(dsName)) {
            setConvoValue(dataRowSet);
        } else if ("soecadm_invrecord".equals(dsName)) {
            setInvRecordValue(dataRowSet);
        } else if (SOECADM_APPREMREC_WORKFLOW_ACTIVITY.equals(dsName)) {
            TextField field = (TextField)dataRowSet.getField("a_01.time");
            String value = (String)field.getValue();
            // Only the text before the first space is used, and it is split on hyphens; its first
            // three parts become year, month and day followed by the Chinese characters for year,
            // month and day. Text with fewer than three hyphen-separated parts is left unchanged.
            String[] split = value.split(" ");
            if (ObjectUtils.isNotEmpty(split)){
                String[] split1 = split[0].split("-");
                if (split1 != null && split1.length > 2) {
                    field.setValue(split1[0]+"年"+split1[1]+"月"+split1[2]+"日");
                }
            }
        } else if ("soecadm_discdeci".equals(dsName)) {
            Field activityStatus = dataRowSet.getField("activitystatus");
            CollectionField entryentity = dataRowSet.getCollectionField("entryentity");
            if (ObjectUtils.isNotEmpty(entryentity)){
                List<DataRowSet> valueList = entryentity.getValue();
                // First pass: find the latest meettime among entries whose meettime field is a
                // DateTimeField. The value starts at 0, so entries with no later time keep that
                // floor.
                Long maxTime = 0L;
                for (DataRowSet value : valueList) {
                    if (value.getField("meettime") instanceof DateTimeField) {
                        DateTimeField meetTimeField = (DateTimeField) value.getField("meettime");
                        long time = ((Timestamp) meetTimeField.getValue()).getTime();
                        if (time > maxTime) {
                            maxTime = time;
                        }
                    }
                }
                // Second pass: if the activity status is "0", every entry is removed. Otherwise
                // only entries whose meettime equals the maximum are kept, formatted as
                // yyyy.MM.dd. For example, times 100, 250 and 250 leave the two entries at 250.
                Iterator<DataRowSet> iterator = valueList.iterator();
                while (iterator.hasNext()) {
                    DataRowSet next = iterator.next();
                    if ("0".equals(activityStatus.getValue().toString())) {
                        iterator.remove();
                        continue;
                    }
                    // Unlike the first pass, this cast assumes every remaining entry has a
                    // DateTimeField meettime.
                    DateTimeField meetTimeField = (DateTimeField) next.getField("meettime");
                    meetTimeField.setFormat("yyyy.MM.dd");
                    if (((Timestamp) meetTimeField.getValue()).getTime() != maxTime) {
                        iterator.remove();
                    }
                }
                // The status text is blanked whenever the entry collection is non-empty, whether
                // or not entries were removed.
                activityStatus.setDisplayVal("");
            }
        }
    }

    /**
     * Status "0" blanks the display of the meeting date, conclusion and opinion. Any other status
     * formats the date as yyyy.MM.dd and prefixes the opinion with a comma when both opinion and
     * conclusion hold values. The status text is blanked in both cases.
     */
    private void setMotionValue(DataRowSet dataRowSet) {
        Field motionOpinion = dataRowSet.getField("motionopinion");
        Field activityStatus = dataRowSet.getField("activitystatus");
        Field meetingDate = dataRowSet.getField("meetingdate");
        Field motionConclusion = dataRowSet.getField("motionconclusion");

        if ("0".equals(activityStatus.getValue().toString())){
            // The meeting date field may be absent from the row, so it is checked before use; the
            // other three fields are not checked.
            if (meetingDate != null) {
                meetingDate.setDisplayVal("");
            }
            motionConclusion.setDisplayVal("");
            motionOpinion.setDisplayVal("");
        } else {
            Object opinionValue = motionOpinion.getValue();
            Object conclusionValue = motionConclusion.getValue();
            if (ObjectUtils.isNotEmpty(opinionValue) && ObjectUtils.isNotEmpty(conclusionValue)) {
                motionOpinion.setValue(CHI_COMMA + opinionValue);
            }
            if (meetingDate != null) {
                meetingDate.setFormat("yyyy.MM.dd");
            }
        }
        activityStatus.setDisplayVal("");
    }

    /**
     * Status "0" blanks the display of both texts. Otherwise the team opinion gets a leading comma
     * only when the promotion text is also present, so a lone opinion prints without a comma.
     */
    private void setInvRecordValue(DataRowSet dataRowSet) {
        Field cadPromotion = dataRowSet.getField("cadpromotion");
        Field cadTeamOpinion = dataRowSet.getField("cadteamopinion");
        Field activityStatus = dataRowSet.getField("activitystatus");

        if ("0".equals(activityStatus.getValue().toString())){
            cadPromotion.setDisplayVal("");
            cadTeamOpinion.setDisplayVal("");
            activityStatus.setDisplayVal("");
        } else {
            if (ObjectUtils.isNotEmpty(cadPromotion.getValue()) && ObjectUtils.isNotEmpty(cadTeamOpinion.getValue())) {
                cadTeamOpinion.setValue(CHI_COMMA + cadTeamOpinion.getValue());
            }
            activityStatus.setDisplayVal("");
        }
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        String dsName = evt.getDataSource().getDsName();
        // Each custom source starts from an empty row; helpers that return early leave it without
        // fields.
        DataRowSet dataRowSet = new DataRowSet();
        if ("soecadm_pubbat".equals(dsName)) {
            setPubBatchValue(dataRowSet);
        } else if ("soecadm_dispbatch".equals(dsName)) {
            setDispBatchValue(dataRowSet);
        } else if ("soecadm_demrec_cus".equals(dsName)) {
            setDemRecValue(dataRowSet);
        } else if ("soecadm_invrecord_cus".equals(dsName)) {
            setInvRecordCusValue(dataRowSet);
        } else if ("org".equals(dsName)) {
            TextField orgName = new TextField();
            // The root organisation's name is followed by a localized title text to form the
            // "orgname" field.
            DynamicObject orgDy = HRBaseServiceHelper.create("bos_org").loadSingle(OrgUnitServiceHelper.getRootOrgId());
            orgName.setValue(orgDy.getString("name") + ResManager.loadKDString("干部选拔任用工作纪实表", "AppRemRecPrintPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
            dataRowSet.put("orgname", orgName);
        }

        // The row is appended only when ObjectUtils.isNotEmpty accepts it.
        if (ObjectUtils.isNotEmpty(dataRowSet)) {
            evt.getCustomDataRows().add(dataRowSet);
        }
    }

    @Override
    public void afterOutputRow(AfterOutputRowEvent evt) {
        super.afterOutputRow(evt);
        // Only the first cell of the output row is inspected.
        PWGridCellBo cell = evt.getCell(0);
        String datasource = cell.getDatasource();
        if (SOECADM_APPREMREC_WORKFLOW_ACTIVITY.equals(datasource)) {
            String bindField = cell.getBindField();
            // A cell bound to an activityName field that produced no text gets a localized default
            // caption instead of printing blank.
            if (bindField.contains("activityName") && ObjectUtils.isEmpty(cell.getOutputText())) {
                cell.setOutputText(ResManager.loadKDString("一级审批意见", "AppRemRecPrintPlugin_4","sihc-soecadm-formplugin", new Object[0]));
            }
        }
    }

    private void setInvRecordCusValue(DataRowSet dataRowSet) {
        // The row stays empty when there is no record for the current appRemRegId or when its
        // status is "0".
        DynamicObject invRecordDy = CommonRepository.selectByFilter("invstartdate, invenddate, invlocation, invmember, activitystatus ",
                new QFilter("appremregid", "=", this.appRemRegId), "soecadm_invrecord");
        if (ObjectUtils.isEmpty(invRecordDy)) {
            return;
        }
        if ("0".equals((invRecordDy.getString("activitystatus")))) {
            return;
        }
        Date invStartDate = invRecordDy.getDate("invstartdate");
        Date invEndDate = invRecordDy.getDate("invenddate");
        String invLocation = invRecordDy.getString("invlocation");

        StringBuilder sb = new StringBuilder();
        // A date range requires both dates. Both dates and a location give "start-end，location",
        // for example "yyyy.MM.dd-yyyy.MM.dd，room". A location alone prints by itself. A single
        // missing date drops both dates, and nothing at all gives an empty string.
        if (invStartDate != null && invEndDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
            sb.append(simpleDateFormat.format(invStartDate)).append('-').append(simpleDateFormat.format(invEndDate));
            if (ObjectUtils.isNotEmpty(invLocation)) {
                sb.append(CHAR_COMMA).append(invLocation);
            }
        } else if (ObjectUtils.isNotEmpty(invLocation)) {
            sb.append(invLocation);
        }
        TextField invdateloc = new TextField();
        invdateloc.setValue(sb.toString());
        dataRowSet.put("invdateloc", invdateloc);

        // Member names are read with the "name" key and joined by getMultiplePerson.
        DynamicObjectCollection invmember = invRecordDy.getDynamicObjectCollection("invmember");
        TextField invMemberCus = new TextField();
        invMemberCus.setValue(getMultiplePerson(invmember, "name"));
        dataRowSet.put("invmembercus", invMemberCus);
    }

    /**
     * 谈话推荐总人数
     */
    private void setDemRecValue(DataRowSet dataRowSet) {
        DynamicObject demRecDy = CommonRepository.selectByFilter("activitystatus, talkpernum, talkrecnum, meetingpernum, meetingrecnum",
                new QFilter("appremregid", "=", this.appRemRegId), "soecadm_demrec");
    	// With no record or status "0", neither summary field is added to the row.
    	if (ObjectUtils.isEmpty(demRecDy)) {
        	return;
        }
        if ("0".equals((demRecDy.getString("activitystatus")))) {
            return;
        }

        Object talkPerNum = demRecDy.get("talkpernum");
        Object talkRecNum = demRecDy.get("talkrecnum");
        Object meetingPerNum = demRecDy.get("meetingpernum");
        Object meetingRecNum = demRecDy.get("meetingrecnum");

        TextField talkRecSum = new TextField();
        // Chooses one of three messages. Both counts non-zero gives both numbers, only the
        // participant count gives the first message, and only the agreed count gives the last. For
        // example, 12 participants and 0 agreed picks the participant-only message. If both counts
        // are empty or 0, the field is put with no value set. The casts assume Integer values.
        if (!HRObjectUtils.isEmpty(talkPerNum) && !HRObjectUtils.isEmpty(talkRecNum) && 0 != (int)talkPerNum && 0 != (int)talkRecNum) {
            // 参与谈话推荐%s人，同意推荐%s人。
            talkRecSum.setValue(String.format(ResManager.loadKDString("参与谈话推荐%s人，同意推荐%s人。",
                    "AppRemRecPrintPlugin_0", "sihc-soecadm-formplugin", new Object[0]), talkPerNum, talkRecNum));
        } else if (!HRObjectUtils.isEmpty(talkPerNum) && 0 != (int)talkPerNum) {
            // 参与谈话推荐%s人。
            talkRecSum.setValue(String.format(ResManager.loadKDString("参与谈话推荐%s人。",
                    "AppRemRecPrintPlugin_5", "sihc-soecadm-formplugin", new Object[0]), talkPerNum));
        } else if (!HRObjectUtils.isEmpty(talkRecNum) && 0 != (int)talkRecNum) {
            // 同意推荐%s人。
            talkRecSum.setValue(String.format(ResManager.loadKDString("同意推荐%s人。",
                    "AppRemRecPrintPlugin_6", "sihc-soecadm-formplugin", new Object[0]), talkRecNum));
        }

        TextField meetingRecSum = new TextField();
        // Same three-way choice as the talk summary, applied to the meeting counts.
        if (!HRObjectUtils.isEmpty(meetingPerNum) && !HRObjectUtils.isEmpty(meetingRecNum) && 0 != (int)meetingPerNum && 0 != (int)meetingRecNum) {
            // 参与会议推荐%s人，同意推荐%s人。
            meetingRecSum.setValue(String.format(ResManager.loadKDString("参与会议推荐%s人，同意推荐%s人。",
                    "AppRemRecPrintPlugin_1", "sihc-soecadm-formplugin", new Object[0]), meetingPerNum, meetingRecNum));
        } else if (!HRObjectUtils.isEmpty(meetingPerNum) && 0 != (int)meetingPerNum) {
            // 参与会议推荐%s人。
            meetingRecSum.setValue(String.format(ResManager.loadKDString("参与会议推荐%s人。",
                    "AppRemRecPrintPlugin_7", "sihc-soecadm-formplugin", new Object[0]), meetingPerNum));
        } else if (!HRObjectUtils.isEmpty(meetingRecNum) && 0 != (int)meetingRecNum) {
            // 同意推荐%s人。
            meetingRecSum.setValue(String.format(ResManager.loadKDString("同意推荐%s人。",
                    "AppRemRecPrintPlugin_8", "sihc-soecadm-formplugin", new Object[0]), meetingRecNum));
        }

        dataRowSet.put("talkrecsum", talkRecSum);
        dataRowSet.put("meetingrecsum", meetingRecSum);
    }

    /**
     * 公示拟调整人选
     */
    private void setPubValue(DataRowSet dataRowSet) {
        Field isinitinvestField = dataRowSet.getField("isinitinvest");
        Field investsitField = dataRowSet.getField("investsit");
        Field notinvestrsnField = dataRowSet.getField("notinvestrsn");
        Field activityStatusField = dataRowSet.getField("activitystatus");

        String activityStatus = activityStatusField.getValue().toString();
        // Statuses "0" and "3" both blank all four fields' display and return.
        if ("0".equals(activityStatus) || "3".equals(activityStatus)) {
            isinitinvestField.setDisplayVal("");
            investsitField.setDisplayVal("");
            notinvestrsnField.setDisplayVal("");
            activityStatusField.setDisplayVal("");
            return;
        } else {
            // An isinitinvest of "1" keeps the investigation text, prefixed with a comma, and
            // clears the reason. "0" does the reverse. Any other non-empty value leaves both
            // untouched, and an empty value clears both.
            if (ObjectUtils.isNotEmpty(isinitinvestField.getValue())) {
                String value = (String) isinitinvestField.getValue();
                if ("1".equals(value)) {
                    if (ObjectUtils.isNotEmpty(investsitField.getValue())) {
                        investsitField.setValue(CHI_COMMA + investsitField.getValue());
                    }
                    notinvestrsnField.setValue("");
                } else if ("0".equals(value)) {
                    if (ObjectUtils.isNotEmpty(notinvestrsnField.getValue())) {
                        notinvestrsnField.setValue(CHI_COMMA + notinvestrsnField.getValue());
                    }
                    investsitField.setValue("");
                }
            } else {
                investsitField.setValue("");
                notinvestrsnField.setValue("");
            }
            activityStatusField.setDisplayVal("");
        }

    }

    private void setConvoValue(DataRowSet dataRowSet) {
        // Unlike the custom loaders, this query uses the row's own id rather than appRemRegId.
        LongField idField = (LongField) dataRowSet.getField("id");
        DynamicObject convoDy = CommonRepository.selectByFilter("jconvoperson, convodate, activitystatus",
                new QFilter("id", "=", idField.getValue()), "soecadm_convo");
        if (ObjectUtils.isNotEmpty(convoDy)) {
            String activitystatus = convoDy.getString("activitystatus");
            // Status "0" blanks the convoaddr display and skips building the text.
            if ("0".equals(activitystatus)) {
                dataRowSet.getField("convoaddr").setDisplayVal("");
                return;
            }
        }
        Date convoDate = convoDy.getDate("convodate");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // A present date prints as yyyy-MM-dd followed by a comma, then the localized label and
        // the person text. Without a date the text starts at the label.
        String dateVal = convoDate == null ? "" : simpleDateFormat.format(convoDate) + CHI_COMMA;
        String value = dateVal + ResManager.loadKDString("谈话人：", "AppRemRecPrintPlugin_2", "sihc-soecadm-formplugin", new Object[0])
                + convoDy.getString("jconvoperson");
        dataRowSet.getField("convoaddr").setValue(value);
    }

    private void setAppRemRecValue(DataRowSet dataRowSet) {
        // Queried with appRemRegId, which afterLoadData sets just before calling this method.
        DynamicObject appRemRecDy = appRemRecService.queryOne("preparer, auditorbiz, filldate",
                new QFilter("appremregid", "=", appRemRegId));
        DynamicObjectCollection preparerColl = appRemRecDy.getDynamicObjectCollection("preparer");
        // Preparer entries reference employee records, so their names are read through
        // "person.name".
        dataRowSet.getField("preparertxt").setValue(getMultiplePerson(preparerColl, "person.name"));
        // The display is rewritten in the year-month-day pattern with Chinese unit characters only
        // when the stored record has a fill date and the row's field holds a value.
        if(ObjectUtils.isNotEmpty(appRemRecDy.getDate("filldate"))){
            DateTimeField field = (DateTimeField) dataRowSet.getField("filldate");
            if (field.getValue() != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
                field.setDisplayVal(formatter.format((Date) field.getValue()));
            }
        }
    }

    /**
     * 处理上会批次号，待上会状态为0或9时不展示
     */
    private void setDispBatchValue(DataRowSet dataRowSet) {
        DynamicObject dispDy = CommonRepository.selectByFilter("activitystatus",
                new QFilter("appremregid", "=", this.appRemRegId), "soecadm_waitdisp");
        // A missing waiting record does not stop the lookup; only statuses "0" and "9" on an
        // existing record do.
        if(ObjectUtils.isNotEmpty(dispDy)){
            String activityStatus = dispDy.getString("activitystatus");
            if ("0".equals(activityStatus) || "9".equals(activityStatus)) {
                return;
            }
        }
        // The batch is matched through its dispbatchapprem entry's appremregid; no match leaves
        // the row empty.
        DynamicObject dispbatch = CommonRepository.selectByFilter("dispbatchnumber",
                new QFilter("dispbatchapprem.appremregid", "=", this.appRemRegId), "soecadm_dispbatch");
        if (ObjectUtils.isEmpty(dispbatch)) {
            return;
        }
        TextField textField = new TextField();
        textField.setValue(dispbatch.getString("dispbatchnumber"));
        dataRowSet.put("dispbatchnumber", textField);
    }

    /**
     * 处理公示批次的开始、结束时间和公示方式
     */
    private void setPubBatchValue(DataRowSet dataRowSet) {
        DynamicObject pubPerDy = CommonRepository.selectByFilter("pubbatid, activitystatus",
                new QFilter("appremregid", "=", this.appRemRegId), "soecadm_pubper");
        if (ObjectUtils.isEmpty(pubPerDy)) {
            return;
        }

        String activityStatus = pubPerDy.getString("activitystatus");
        if ("0".equals(activityStatus) || "3".equals(activityStatus)) {
            // 状态为0或3时不展示批次信息
            return;
        } else {
            DynamicObject pubBatDy = CommonRepository.selectByFilter("pubstartdate, pubenddate, pubmode",
                    new QFilter("id", "=", pubPerDy.getLong("pubbatid")), "soecadm_pubbat");
            if (ObjectUtils.isEmpty(pubBatDy)) {
                return;
            }
            Date pubStartDate = pubBatDy.getDate("pubstartdate");
            Date pubEndDate = pubBatDy.getDate("pubenddate");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
            String pubStartDateFormat = pubStartDate == null ? "" : simpleDateFormat.format(pubStartDate);
            String pubEndDateFormat = pubEndDate == null ? "" : simpleDateFormat.format(pubEndDate);
            String pubMode = pubBatDy.getString("pubmode");

            TextField textField = new TextField();
            // Both dates give "start-end", followed by "，mode" when a mode is present. If either
            // date is missing, only the mode is used, and it may itself be empty.
            if (ObjectUtils.isNotEmpty(pubStartDateFormat) && ObjectUtils.isNotEmpty(pubEndDateFormat)) {
                if(ObjectUtils.isNotEmpty(pubMode)){
                    textField.setValue(pubStartDateFormat + '-' + pubEndDateFormat + '，' + pubMode);
                } else {
                    textField.setValue(pubStartDateFormat + '-' + pubEndDateFormat);
                }
            } else {
                textField.setValue(pubMode);
            }
            dataRowSet.put("pubinfo", textField);
        }
    }

    /**
     * 对于在各个核查件中，当核查环节的状态为不启用时，核查结论和核查单位的开展情况不展示；
     * 当核查环节的状态为启用时，将核查结论和核查单位的开展情况通过中文逗号进行拼接。
     */
    private void setSubCheckValue(DataRowSet dataRowSet) {
        Field conobs = dataRowSet.getField("conobs");
        Field versitexplan = dataRowSet.getField("versitexplan");
        Field activityStatus = dataRowSet.getField("activitystatus");

        if ("0".equals(activityStatus.getValue().toString())){
            conobs.setDisplayVal("");
            versitexplan.setDisplayVal("");
            activityStatus.setDisplayVal("");
        } else {
            // The comma goes on the explanation only when both texts exist, so a lone text never
            // starts with a comma.
            if (ObjectUtils.isNotEmpty(conobs.getValue()) && ObjectUtils.isNotEmpty(versitexplan.getValue())) {
                versitexplan.setValue(CHI_COMMA + versitexplan.getValue());
            }
            activityStatus.setDisplayVal("");
        }
    }


    /**
     * 获取多个人员姓名，以中文分号拼接；nameKey 为姓名在所选资料上的属性（员工为 person.name，自然人为 name）
     */
    private String getMultiplePerson(DynamicObjectCollection dynamicObjectCollection, String nameKey) {
        // A null or empty collection yields an empty string rather than null, so callers can set
        // it directly as a field value.
        if(ObjectUtils.isEmpty(dynamicObjectCollection)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Each entry's fbasedataid points to the picked record, e.g. three entries give "A；B；C"
        // with no trailing separator.
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            stringBuilder.append(dynamicObjectCollection.get(i).getDynamicObject("fbasedataid").getString(nameKey));
            if (i != dynamicObjectCollection.size() - 1){
                // The separator is a full-width Chinese semicolon.
                stringBuilder.append('；');
            }
        }
        return stringBuilder.toString();
    }
}
