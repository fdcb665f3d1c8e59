/*
 * Drives an edit form that records meetings in a card entry (entryentity) and per-person position
 * rows (naentryentity), then copies those rows onto the bill's perpositionentity when it is saved
 * or finished. preOpenForm picks view or edit status from the stored activity status, and the bind
 * hooks seed the first meeting row and set which fields are visible or editable. propertyChanged
 * checks head counts and meeting times and cascades company, org and position edits, while
 * beforeF7Select narrows each lookup. The page cache carries state between events: a
 * "perpositionchange" flag set on position edits and read before save, timestamps used to reject a
 * value that repeats right after an error, and per-row write-back markers. Those markers stop the
 * company, org and position cascade from clearing values it has just filled in.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.DiscDeciConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.lang3.ObjectUtils;

public class DiscDeciBaseEdit extends HRCoreBaseBillEdit implements DiscDeciConstants, AppRemRegConstants, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(DiscDeciBaseEdit.class);

    /**
     * Pattern used by getDateInMinute to cut a date down to minute precision, so meeting times
     * that differ only in seconds count as equal.
     */
    public static final String DATE_FORMAT_YEAR_TO_MINUIT = "yyyy-MM-dd HH:mm";

    /**
     * Shared query service that loads the linked registration record by appremregid, used in
     * beforeDoOperation and rEntryEntityContainsMainRem.
     */
    private static final AppRemRegQueryService APP_REM_REG_QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);

    /**
     * Page-cache key prefixes with the position row index appended, e.g. "isWriteBack1" plus row 0
     * gives "isWriteBack10". A present key tells the next company (1) or org (2) change on that
     * row that code wrote it, so the change is not cascaded.
     */
    public static final String IS_WRITE_BACK_1 = "isWriteBack1";
    public static final String IS_WRITE_BACK_2 = "isWriteBack2";
    /**
     * Reads activitystatus and fullname of the opened record by its pk; when no record comes back,
     * as for a new bill, neither the status nor the caption is touched. Any status other than "0"
     * forces view mode, but the openfromrec custom param is checked afterwards and then always
     * forces edit mode, overriding that view setting.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 获取页面参数
        BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
        //活动ID和活动状态
        Object pkId = showParameter.getPkId();
        String selectProperties = "activitystatus,fullname";
        DynamicObject dynamicObject = HRBaseServiceHelper.create("soecadm_discdeci").queryOriginalOne(selectProperties, pkId);
        if (dynamicObject != null) {
            //如果是非草稿态，查看态及不允许编辑
            if (!HRStringUtils.equals(dynamicObject.getString("activitystatus"), "0")) {
                showParameter.setStatus(OperationStatus.VIEW);
                if (showParameter.getCustomParam("openfromrec") == null) {
                    // The modify mutex for this pk is released only when the form stays in view
                    // mode; when opened with openfromrec the form ends up in edit mode and the
                    // lock is left alone.
                    MutexHelper.release("soecadm_discdeci", "modify", pkId.toString());
                }
            }
            //查看操作进入表单，设为编辑态
            if(showParameter.getCustomParam("openfromrec") != null){
                showParameter.setStatus(OperationStatus.EDIT);
            }
            // Caption is the localized title joined with the record's fullname by a hyphen.
            showParameter.setCaption(String.join("-", ResManager.loadKDString("讨论决定", "DiscDeciBaseEdit_1", "sihc-soecadm-formplugin"), dynamicObject.getString("fullname")));
        }
    }

    /**
     * 注册监听事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //给个人岗位信息分录中的部分字段添加控件过滤事件
        BasedataEdit aCompany = this.getView().getControl("nacompany");
        // Each lookup field of the position entry sends its before-select event to beforeF7Select
        // in this class, which picks a filter by field name.
        aCompany.addBeforeF7SelectListener(this);

        BasedataEdit aOrg = this.getView().getControl("naorg");
        aOrg.addBeforeF7SelectListener(this);

        BasedataEdit aPosition = this.getView().getControl("naposition");
        aPosition.addBeforeF7SelectListener(this);

        BasedataEdit aStdPosition = this.getView().getControl("nastposition");
        aStdPosition.addBeforeF7SelectListener(this);

        BasedataEdit aJob = this.getView().getControl("najob");
        aJob.addBeforeF7SelectListener(this);

        BasedataEdit aJobLevel = this.getView().getControl("najoblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        // Job level and grade get the same filter listener with batch fill turned off; cadre
        // category below only has batch fill turned off and no filter.
        aJobLevel.setF7BatchFill(false);

        BasedataEdit aJobGrade = this.getView().getControl("najobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        aJobGrade.setF7BatchFill(false);

        //人员类别不批量填充
        BasedataEdit ncadrecategory = (BasedataEdit) this.getView().getControl("ncadrecategory");
        ncadrecategory.setF7BatchFill(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Ensures at least one meeting row exists before binding, so the card entry never opens
        // empty.
        super.beforeBindData(e);
        //创建第一条讨论记录entryentity
        if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.createNewEntryRow("entryentity");
        }
        // 初始化时，会议编号没有赋值到模型里，需要主动赋值下
        CardEntry cardEntry = getEntry();
        // Copies each card row's meettopic into meetnum by row index, so the number mirrors the
        // topic; propertyChanged refreshes the whole view when meettopic changes.
        for (int i = 0; i < cardEntry.getEntryData().getDataEntitys().length; i++) {
            String value = "";
            DynamicObject dataEntity = cardEntry.getEntryData().getDataEntitys()[i];
            String topic = dataEntity.getString("meettopic");
            this.getModel().setValue("meetnum", topic, i);
        }
        // 把初始化赋值设置为非脏数据，界面看起来像从初始化脚本里取出来的数据
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(), new String[]{"meetnum"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //明细行只有一条记录时，清空行移除框不可见
        CardEntry cardEntry = getEntry();
        int length = cardEntry.getEntryData().getDataEntitys().length;
        // With a single meeting row the delete label is hidden so the last row cannot be removed;
        // with two or more rows every row shows it.
        if (length > 0) {
            for (int tag = 0; tag < length; tag++) {
                cardEntry.setChildVisible(length == 1 ? false : true, tag, new String[]{"lbl_delete"});
            }
        }
        //根据在职岗位组织维度类型，隐藏／显示组织、岗位、标准岗位
        String postPattern = (String) this.getModel().getValue("apostpattern");
        // Applies the stored post pattern so only the matching one of job, position and standard
        // position is shown.
        setVisibleByPostPattern(postPattern);

        //根据审批方式，设置个人岗位信息分录字段是否可以编辑
        setAEntryEntityFieldDisEnable();

        //审批方式有值时设为必填
        String appremMethod = (String)this.getModel().getValue("appremmethod");
        // appremmethod is made mandatory only when it already holds a value, so an empty method is
        // never forced on the user.
        ComboEdit appremMethodControl = (ComboEdit) this.getView().getControl("appremmethod");
        if (HRStringUtils.isEmpty(appremMethod)) {
            appremMethodControl.setMustInput(false);
        } else {
            appremMethodControl.setMustInput(true);
        }
        //任免申报单无相应人员时，不显示人员信息
        if (CollectionUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectCollection("naentryentity"))) {
            // With no position rows the personal position panel is hidden.
            this.getView().setVisible(Boolean.FALSE, "flexpanelap12");
        }
        Label label =getControl("activitytitleap");
        // Header label always shows the same localized title used in the caption.
        label.setText(ResManager.loadKDString("讨论决定", "DiscDeciBaseEdit_1", "sihc-soecadm-formplugin"));
    }

    //根据审批方式，设置个人岗位信息分录字段是否可以编辑
    private void setAEntryEntityFieldDisEnable() {
        // For method "0" every row locks appointment type and reason group but keeps position type
        // and main-post flag editable; any other value, empty included, locks all four. Then, only
        // for method "0" and only when the registration has a main-responsibility remove row, row
        // 0 also loses position type and main-post editing. Example: method "0" with three rows
        // leaves rows 1 and 2 editable. The && order means the registration is queried only for
        // method "0".
        String appremMethod = (String) this.getModel().getValue("appremmethod");
        for (int i = 0; i < this.getModel().getEntryEntity("naentryentity").size(); i++) {
            //呈报
            if (HRStringUtils.equals(appremMethod, "0")) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"naappointtype", "naapptreasongroup"});
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"napostype", "isnamainpost"});
            } else {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"napostype", "isnamainpost", "naappointtype", "naapptreasongroup"});
            }
        }
        if (HRStringUtils.equals(appremMethod, "0") && rEntryEntityContainsMainRem()) {
            this.getView().setEnable(Boolean.FALSE, 0, new String[]{"napostype", "isnamainpost"});
        }
    }

    //根据在职岗位组织维度类型，隐藏／显示组织、岗位、标准岗位
    private void setVisibleByPostPattern(String postPattern) {
        // Pattern "0" shows only the standard position, "1" only the position, "2" only the job,
        // and empty hides all three. Company and org are never hidden here, and any other value
        // changes nothing, keeping the earlier visibility.
        if (HRStringUtils.isEmpty(postPattern)) {
            this.getView().setVisible(Boolean.FALSE, "najob", "naposition", "nastposition");
        }
        if (HRStringUtils.equals(postPattern, "0")) {
            this.getView().setVisible(Boolean.TRUE, "nastposition");
            this.getView().setVisible(Boolean.FALSE, "najob", "naposition");
        }
        if (HRStringUtils.equals(postPattern, "1")) {
            this.getView().setVisible(Boolean.TRUE, "naposition");
            this.getView().setVisible(Boolean.FALSE, "najob", "nastposition");
        }
        if (HRStringUtils.equals(postPattern, "2")) {
            this.getView().setVisible(Boolean.TRUE, "najob");
            this.getView().setVisible(Boolean.FALSE, "nastposition", "naposition");
        }
    }

    /**
     * 操作（保存，提交）前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String fromBillFlag = "1";
        // Every operation started from this form carries fromBillView = "1" in its options,
        // whatever its key.
        source.getOption().setVariableValue("fromBillView", fromBillFlag);
        // 保存前的时间校验
        if(HRStringUtils.equals(source.getOperateKey(), "save") || HRStringUtils.equals(source.getOperateKey(), "finish")){
            // checkTime is true when a head-count error was recorded less than 1000 ms ago, and
            // then the save or finish is cancelled. Reading the marker also removes it, so only
            // one operation is cancelled per error.
            if (checkTime()){
                args.setCancel(true);
                return;
            }
            // Rows are copied only when a tracked position field changed since the last save or
            // finish; handlePositionPropertyChanged sets the flag and afterDoOperation clears it.
            // The flag is also passed to the operation options.
            if(HRStringUtils.equals((String)getPageCache().get("perpositionchange"), "change")){
                source.getOption().setVariableValue("perpositionchange", "change");
                DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("naentryentity");
                DynamicObjectCollection perPositionEntity = this.getModel().getEntryEntity("perpositionentity");
                String apostpattern = (String) this.getModel().getValue("apostpattern");
                // Each position row is matched to the perpositionentity row whose instanceid
                // equals its naentityid. That row gets company through cadre category plus the
                // header apostpattern. A row with no match is skipped, and only the first match is
                // updated if several share the id.
                for (DynamicObject aEntryRow : aEntryEntity) {
                    long aEntityId = aEntryRow.getLong("naentityid");
                    perPositionEntity.stream()
                            .filter(row -> aEntityId == row.getLong("instanceid"))
                            .findFirst()
                            .ifPresent(perPositionEntityRow -> {
                                perPositionEntityRow.set("company", aEntryRow.get("nacompany"));
                                perPositionEntityRow.set("adminorg", aEntryRow.get("naorg"));
                                perPositionEntityRow.set("position", aEntryRow.get("naposition"));
                                perPositionEntityRow.set("stposition", aEntryRow.get("nastposition"));
                                perPositionEntityRow.set("job", aEntryRow.get("najob"));
                                perPositionEntityRow.set("joblevel", aEntryRow.get("najoblevel"));
                                perPositionEntityRow.set("jobgrade", aEntryRow.get("najobgrade"));
                                perPositionEntityRow.set("postype", aEntryRow.get("napostype"));
                                perPositionEntityRow.set("ismainpost", aEntryRow.get("isnamainpost"));
                                perPositionEntityRow.set("cadrecategory", aEntryRow.get("ncadrecategory"));
                            	perPositionEntityRow.set("postpattern", apostpattern);
                            });
                }
            }
        }
        if (HRStringUtils.equals(source.getOperateKey(), "finish")) {
            // On finish, finaldecision takes the decision of the meeting row with the latest
            // meettime; rows without a time are ignored, and if none has a time finaldecision is
            // left unchanged. Example: rows at 09:00 and 14:30 on one day give the 14:30 row's
            // decision.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            entryEntity.stream().filter(dy -> Objects.nonNull(dy.getDate("meettime")))
                    .max(Comparator.comparing(dy -> dy.getDate("meettime")))
                    .ifPresent(dy -> this.getModel().setValue("finaldecision", dy.get("decision")));
        }

        //提交时，任免状态为D的记录将活动状态置为2
        if(HRStringUtils.equals(source.getOperateKey(), "finish")){
            // On finish, when the linked registration's appremstatus is "D", activitystatus is set
            // to "2" in the model before the operation runs, so the saved bill carries it.
            DynamicObject appRemRegDy = APP_REM_REG_QUERY_SERVICE.getAppRemReg((Long)(this.getModel().getDataEntity().getLong("appremregid")));
            String appremstatus = appRemRegDy.getString("appremstatus");
            if ("D".equals(appremstatus)) {
                this.getModel().setValue("activitystatus", "2");
            }
        }
    }

    /**
     * 记录校验出错的时间
     */
    private void setErrorTime(){
        // Stores the current epoch milliseconds under errortime after each head-count error;
        // checkTime reads it on the next save or finish.
        Date date = new Date();
        LOG.info("DiscDeciBaseEdit.setErrorTime errorTime is {}", date.getTime());
        getPageCache().put("errortime",String.valueOf(date.getTime()));
    }

    private boolean checkTime(){
        // True only when errortime exists and is under 1000 ms old. Example: error at 500 and save
        // at 1300 gives 800 and cancels; save at 1600 gives 1100 and proceeds. The key is removed
        // whenever present, so a stale marker never blocks a later save.
        String errortimeString = getPageCache().get("errortime");
        if(HRStringUtils.isNotEmpty(errortimeString)){
            getPageCache().remove("errortime");
            long errorTime = Long.parseLong(errortimeString);
            Date date = new Date();
            long time = date.getTime();
            return time - errorTime < 1000;
        }
        return false;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if(operationResult != null){
            // Success and error messages from the operation are passed through
            // OperateResultNumberConvertName for this entity before display.
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_discdeci");
        }
        //点击新增明细行按钮时，新增1条会议明细行在第一行
        if (HRStringUtils.equals(operateKey, "newmeetentry")) {
            // New meeting rows go in at index 0 so the newest meeting is on top; the whole view is
            // then refreshed.
            this.getModel().insertEntryRow("entryentity", 0);
            this.getView().updateView();
        }
        //点击删除明细行按钮时，刷新界面
        if (HRStringUtils.equals(operateKey, "deleteentry")) {
            this.getView().updateView();
        }
        //提交成功后打开消息通知页面
        if(HRStringUtils.equals(operateKey, "finish") && operationResult != null && operationResult.isSuccess()){
            //活动完成后，进入单据只可查看
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            // After a successful finish the form switches to view mode and reloads, then
            // DiscDeciSendMsgCommon opens the notification form for the pks that succeeded.
            this.getView().invokeOperation("refresh");
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            DiscDeciSendMsgCommon.openForm(this.getView(), successPkIds);
        }
        //保存、提交后页面缓存清楚特定数据
        if(HRStringUtils.equals(operateKey, "finish") || HRStringUtils.equals(operateKey, "save")){
            // The position-change flag is cleared after every save or finish, failed ones
            // included, so the next save copies rows only if positions are edited again.
            this.getPageCache().remove("perpositionchange");
        }
    }

    /**
     * 会议分录
     * @return
     */
    private CardEntry getEntry(){
        // Card entry control for the meetings; its data entities are what the meeting-time check
        // and the bind hooks iterate.
        return this.getControl("entryentity");
    }
    /**
     * 校验时间
     * @param timeString 参数时间
     * @return 是否通过校验
     */
    private boolean checkoutErrorTime(String timeString){
        // Used by personNumberChanged: true when the stored timestamp is under 500 ms old. A
        // non-numeric cache value makes Long.parseLong throw NumberFormatException.
        long errorTime = Long.parseLong(timeString);
        Date date = new Date();
        long time = date.getTime();
        return time - errorTime < 500;
    }


    /**
     * 属性变化监听
     *
     * @param e
     */
    @Override
    @ExcludeGeneratedReport
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Row index comes from the first change-set entry only; it is the row that is reset on a
        // meeting-time clash.
        int currentRowIndex = e.getChangeSet()[0].getRowIndex();
        // 应到人数
        if (HRStringUtils.equals(name, "duenum") || HRStringUtils.equals(name, "actualnum") || HRStringUtils.equals(name, "agreenum") || HRStringUtils.equals(name, "disagreenum") || HRStringUtils.equals(name, "deferrednum")) {
            // Head-count fields are handled entirely by personNumberChanged and skip the
            // meeting-time and position handling below.
            personNumberChanged(name,e);
            return;
        }
        // 会议日期逻辑调整为，同一个继续登记不能重复选择同一时间，精确到分
        if(HRStringUtils.equals(name, "meettime")){
            // The new time is cut to the minute and compared with every other card row's cut time;
            // e.g. 10:15:20 and 10:15:45 clash, 10:15 and 10:16 do not. On a clash the current
            // row's time is reset to null and an error is shown.
            Object meetTimeObj = e.getChangeSet()[0].getNewValue();
            if (Objects.nonNull(meetTimeObj)) {
                Date meetTime = getDateInMinute((Date) meetTimeObj);
                List<DynamicObject> entryEntity =  Arrays.asList(getEntry().getEntryData().getDataEntitys());
                for (int i = 0; i < entryEntity.size(); i++) {

                    // 避免当前的和自己比较，没有意义
                    if (i == currentRowIndex) {
                        continue;
                    }
                    Date entryMeetTime = entryEntity.get(i).getDate("meettime");
                    if(entryMeetTime != null && meetTime.equals(getDateInMinute(entryMeetTime)) ){
                        this.getModel().initValue("meettime", null, currentRowIndex);
                        this.getView().updateView("meettime", currentRowIndex);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("会议日期与历史会议日期重复。", "DiscDeciBaseEdit_2", "sihc-soecadm-formplugin"));
                    }
                }

            }
        }
        //会议主题变更会议编号随之变化
        if(HRStringUtils.equals(name, "meettopic")){
            // meetnum is copied from meettopic in beforeBindData, so a topic edit refreshes the
            // whole view.
            this.getView().updateView();
        }
        if (HRStringUtils.equals(name, "apostpattern")) {
            // A new post pattern updates visibility and clears every position row's job, standard
            // position, position, level, grade, company and org, which were chosen under the old
            // pattern. Position type and main-post flag are kept when the registration has a
            // main-responsibility remove row, and cadre category is cleared only for method "1".
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            //根据在职岗位组织维度类型，隐藏／显示组织、岗位、标准岗位
            setVisibleByPostPattern(newValue);
            DynamicObjectCollection aentryentity = this.getModel().getEntryEntity("naentryentity");
            for (int i = 0; i < aentryentity.size(); i++) {
                this.getModel().setValue("najob", null, i);
                this.getModel().setValue("nastposition", null, i);
                this.getModel().setValue("naposition", null, i);
                this.getModel().setValue("najoblevel", null, i);
                this.getModel().setValue("najobgrade", null, i);
                this.getModel().setValue("nacompany", null, i);
                this.getModel().setValue("naorg", null, i);
                // R分录包含业管岗主责任时，不清空岗位类型及主要岗位
                if (!rEntryEntityContainsMainRem()) {
                    this.getModel().setValue("napostype", null, i);
                    this.getModel().setValue("isnamainpost", null, i);
                }
                String appremMethod = (String) this.getModel().getValue("appremmethod");
                if (HRStringUtils.equals(appremMethod, "1")) {
                    this.getModel().setValue("ncadrecategory", null, i);
                }
            }
        }
        // All remaining changes, meeting time, topic and pattern included, also pass through the
        // position handling.
        handlePositionPropertyChanged(e);
    }

    /**
     * Checks one meeting row's counts, keeping due >= actual, actual >= agree + disagree and due
     * >= agree + disagree + deferred. A breaking value is reset to null, an error is shown and
     * setErrorTime records the moment for beforeDoOperation.
     */
    private void personNumberChanged(String name, PropertyChangedArgs e) {
        boolean dueLessActual = false;
        int currentRowIndex = e.getChangeSet()[0].getRowIndex();
        //同一取值短时间内重复触发时，清空当前字段
        Object value = this.getModel().getValue(name,currentRowIndex);
        // The cache key is field name plus new value, e.g. "duenum10". The first change with a key
        // stores a timestamp; the same key again within 500 ms clears the field, removes the key
        // and stops. The timestamp is never refreshed, so only a repeat within 500 ms of the first
        // occurrence is caught.
        String timeString = (String)getPageCache().get(name + value);
        if(HRStringUtils.isNotEmpty(timeString)){
            if(checkoutErrorTime(timeString)){
                this.getModel().initValue(name, null, currentRowIndex);
                this.getView().updateView(name, currentRowIndex);
                getPageCache().remove(name + value);
                return;
            }
        }else{
            Date date = new Date();
            getPageCache().put(name + value, String.valueOf(date.getTime()));
        }

        // These read the meeting entry's current row through getIntValue with null as 0; the
        // event's row index is used only for the field being changed.
        int agreeNum = getIntValue("agreenum");
        int disAgreeNum = getIntValue("disagreenum");
        int deferredNum = getIntValue("deferrednum");

        if (HRStringUtils.equals(name, "duenum")) {
            // 在应到人数删除时，对于实到、同意、不同意等数据不进行检验
            if (this.getModel().getValue("duenum",currentRowIndex) == null) {
                return;
            }
            // Example: due 5 with actual 6 sets dueLessActual and is cleared further down; due 5
            // with agree 3, disagree 2 and deferred 1 sums to 6 and is cleared here.
            int newValue = (int) this.getModel().getValue("duenum", currentRowIndex);
            // 应到人数不小于实到人数

            if (getIntValue("actualnum") > newValue ) {
                dueLessActual = true;
            } else if (Objects.nonNull(this.getModel().getValue("agreenum")) || Objects.nonNull(this.getModel().getValue("disagreenum")) || Objects.nonNull(this.getModel().getValue("deferrednum"))) {
                // 不同意同意弃权不小于应到
                if (newValue < agreeNum + disAgreeNum + deferredNum) {
                    this.getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin"));
                    setErrorTime();
                    return;
                }
            }

        } else if (HRStringUtils.equals(name, "actualnum")) {
            // 在实到人数删除时,同时删除同意人数
            if(this.getModel().getValue("actualnum", currentRowIndex) == null){
                // Clearing actual also clears agree on the same row, and no other check runs.
                this.getModel().initValue("agreenum", null, currentRowIndex);
                this.getView().updateView("agreenum", currentRowIndex);
                return;
            }
            int newValue = (int) this.getModel().getValue("actualnum", currentRowIndex);
            // 实到不大于应到
            int dueNum = getIntValue("duenum");
            // Actual above due is an error only when due is set; an empty due reads as 0 and is
            // ignored.
            if (newValue > dueNum && Objects.nonNull(this.getModel().getValue("duenum"))) {
                dueLessActual = true;
            } else if (Objects.nonNull(this.getModel().getValue("agreenum")) || Objects.nonNull(this.getModel().getValue("disagreenum"))) {
                // 实到不小于同意不同意总和
                if (newValue < agreeNum + disAgreeNum) {
                    // When actual is below agree + disagree, both actual and agree are cleared,
                    // e.g. actual 4 with agree 3 and disagree 2.
                    this.getModel().initValue(name, null, currentRowIndex);
                    this.getModel().initValue("agreenum", null, currentRowIndex);
                    this.getView().updateView("agreenum", currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。", "DiscDeciBaseEdit_4", "sihc-soecadm-formplugin"));
                    setErrorTime();
                    return;
                }
            } else {
                // With no agree or disagree entered yet, agree defaults to the actual count, e.g.
                // actual 8 sets agree 8.
                this.getModel().setValue("agreenum", newValue, currentRowIndex);
            }
        }
        // 对于实到人数不能大于应到人数
        if (dueLessActual && Objects.nonNull(this.getModel().getValue("duenum"))) {
            this.getModel().initValue(name, null, currentRowIndex);
            this.getView().updateView(name, currentRowIndex);
            this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于实到人数。", "DiscDeciBaseEdit_0", "sihc-soecadm-formplugin"));
            setErrorTime();
            return;
        }

        //同意人数校验
        if (HRStringUtils.equals(name, "agreenum")) {
            // 同意人数清空时不需要检验
            if(this.getModel().getValue("agreenum", currentRowIndex) == null){
                return;
            }
            // Agree is checked against actual (agree + disagree) only when actual is set, and
            // against due (agree + disagree + deferred) only when due is set. Example: actual 10,
            // disagree 3, agree 8 gives 11 and clears agree.
            int newValue = (int) this.getModel().getValue("agreenum", currentRowIndex);
            if (this.getModel().getValue("actualnum", currentRowIndex) != null) {

                // 同意人数不大于实到
                int actualNum = getIntValue("actualnum");

                if (actualNum < newValue + disAgreeNum) {
                    this.getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。", "DiscDeciBaseEdit_4", "sihc-soecadm-formplugin"));
                    setErrorTime();
                    return;
                }

            }
            if (this.getModel().getValue("duenum", currentRowIndex) != null) {
                // 同意人数不大于应到
                int dueNum = getIntValue("duenum");
                if (dueNum < newValue + disAgreeNum + deferredNum) {
                    this.getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin"));
                    setErrorTime();
                    return;
                }
            }
        }
        //不同意人数校验
        if (HRStringUtils.equals(name, "disagreenum")) {
            if(this.getModel().getValue("disagreenum", currentRowIndex) == null){
                return;
            }
            // Same two checks as agree with the roles swapped, e.g. due 10, agree 5, deferred 2,
            // disagree 4 gives 11 and clears disagree.
            int newValue = (int) this.getModel().getValue("disagreenum", currentRowIndex);
            if (this.getModel().getValue("actualnum", currentRowIndex) != null) {
                // 不同意人数不大于实到
                int actualNum = getIntValue("actualnum");

                if (actualNum < newValue + agreeNum) {
                    this.getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。", "DiscDeciBaseEdit_4", "sihc-soecadm-formplugin"));
                    setErrorTime();
                    return;
                }

            }
            if (this.getModel().getValue("duenum", currentRowIndex) != null) {
                // 不同意人数不大于应到
                int dueNum = getIntValue("duenum");
                if (dueNum < newValue + agreeNum + deferredNum) {
                    this.getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin"));
                    setErrorTime();
                    return;
                }
            }
        }
        // 弃权人数校验
        if (HRStringUtils.equals(name, "deferrednum")) {


            if(this.getModel().getValue("deferrednum", currentRowIndex) == null){
                return;
            }
            // Deferred is not part of the actual rule, so it is checked against due only, e.g. due
            // 10, agree 6, disagree 2, deferred 3 gives 11 and is cleared.
            int newValue = (int) this.getModel().getValue("deferrednum", currentRowIndex);
            if (this.getModel().getValue("duenum", currentRowIndex) != null) {
                // 弃权人数不大于应到
                int dueNum = getIntValue("duenum");
                if (dueNum < newValue + agreeNum + disAgreeNum) {
                    this.getModel().initValue(name, null, currentRowIndex);
                    this.getView().updateView(name, currentRowIndex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin"));
                    setErrorTime();
                    return;
                }
            }
        }
    }

    @ExcludeGeneratedReport
    private void handlePositionPropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        long appRemRegId = ((Long) this.getModel().getDataEntity().getLong("appremregid")).longValue();
        AppRemRegQueryService appRemRegQueryService = ServiceFactory.getService(AppRemRegQueryService.class);
        // Registration info is loaded on every non-head-count change; without it nothing below
        // runs, neither the change flag nor the cascade.
        DynamicObject appRemRegInfo = appRemRegQueryService.getAppRemRegInfo(appRemRegId);
        if (appRemRegInfo == null) {
            return;
        }
        DynamicObjectCollection iEntryEntity = appRemRegInfo.getDynamicObjectCollection("ientryentity");
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("naentryentity");
        // Row index is the position entry's current row, not the event's change set.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("naentryentity");

        List<String> posPropertiesList = Stream.of("nacompany", "naorg", "naposition", "nastposition", "najob", "najoblevel", "najobgrade", "ncadrecategory", "napostype", "isnamainpost", "naappointtype", "naapptreasongroup").collect(Collectors.toList());
        // A change to any of these twelve position fields sets perpositionchange, which makes
        // beforeDoOperation copy the rows to perpositionentity.
        if(posPropertiesList.stream().anyMatch(key-> HRStringUtils.equals(key, name) )){
            getPageCache().put("perpositionchange", "change");
        }
        // 公司、组织、岗位变化时，级联清空或回写关联字段
        if ("nacompany".equals(name)) {
            // Company: an IS_WRITE_BACK_1 marker means code wrote this value, so the marker is
            // consumed and nothing is cleared. A user edit clears org, position and standard
            // position.
            String isWriteBack1 = (String) this.getView().getPageCache().get(IS_WRITE_BACK_1 + currentRowIndex);
            if(isWriteBack1 != null) {
                this.getView().getPageCache().remove(IS_WRITE_BACK_1 + currentRowIndex);
                return ;
            }
            this.getModel().setValue("naorg", (Object) null, currentRowIndex);
            this.getModel().setValue("naposition", (Object) null, currentRowIndex);
            this.getModel().setValue("nastposition", (Object) null, currentRowIndex);
        } else if ("naorg".equals(name)) {
            // Org: without the IS_WRITE_BACK_2 marker, a user edit, position and standard position
            // are cleared; with it, set by isPositionRepeat, they are kept and the marker is
            // consumed.
            String isWriteBack2 = (String) this.getView().getPageCache().get(IS_WRITE_BACK_2 + currentRowIndex);
            // 反向回写
            if(isWriteBack2 == null){
                this.getModel().setValue("naposition", (Object) null, currentRowIndex);
                this.getModel().setValue("nastposition", (Object) null, currentRowIndex);
            } else {
                this.getView().getPageCache().remove(IS_WRITE_BACK_2 + currentRowIndex);
            }
            // 正向回写
            DynamicObject aCompany = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("nacompany");
            // When the pattern is "1" or no company is chosen, the company is filled from the
            // org's company, with IS_WRITE_BACK_1 set first so the company handler does not clear
            // the org again. The marker is set even when the org is empty, so the next company
            // change on that row is not cascaded.
            if ("1".equals(this.getModel().getValue("apostpattern")) || aCompany == null) {
                this.getView().getPageCache().put(IS_WRITE_BACK_1 + currentRowIndex, "1");
                DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("naorg");
                if(aOrg != null){
                    this.getModel().setValue("nacompany", (Object) aOrg.getDynamicObject("company"), currentRowIndex);
                }
            }
            // Duplicate checks for job and standard position are rerun against the new org.
            isJobRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            isStdPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
        } else if ("naposition".equals(name)) {
            // Position: duplicate check and org write-back, then level and grade defaults for the
            // new selection.
            isPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            //设置职级和职等的默认值
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("nastposition".equals(name)) {
            isStdPositionRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            //设置职级和职等的默认值
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if("najob".equals(name)){
            isJobRepeat(aEntryEntity, iEntryEntity, currentRowIndex);
            //设置职级和职等的默认值
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        }
    }

    /**
     * 设置职级和职等默认值
     * @param currentRowIndex 当前分录行索引
     */
    @ExcludeGeneratedReport
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        //可选范围只有一个时作为默认值
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(getView());
        // Allowed grade and level ids come from JobSelectDomainService for the current view. A
        // range of exactly one id is filled in, and an empty, null or larger range clears the
        // field. Example: grade range [42] sets 42, [3, 4] clears it.
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(getView());
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            this.getModel().setValue("najobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("najobgrade", null, currentRowIndex);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            this.getModel().setValue("najoblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("najoblevel", null, currentRowIndex);
        }
    }

    @ExcludeGeneratedReport
    private long getHisDyBoId(DynamicObject dynamicObject){
        // Returns the boid property value when the object's type has one, else id, so objects with
        // different ids but the same boid compare equal. A null boid makes the unboxing cast throw
        // NullPointerException.
        DynamicProperty boIdProperty = dynamicObject.getDynamicObjectType().getProperty("boid");
        if (boIdProperty == null) {
            return dynamicObject.getLong("id");
        }
        return (long) boIdProperty.getValue(dynamicObject);
    }

    /**
     * 判断一个岗位是否已经存在
     * @param aEntryEntity  任免信息登记-个人岗位信息分录
     * @param iEntryEntity 任免申报单-无
     * @param currentRowIndex 当前分录行索引
     */
    @ExcludeGeneratedReport
    private void isPositionRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity,
                                  int currentRowIndex) {
        // Empty position: both write-back markers are set before org and then company are cleared,
        // so those handlers treat the clears as write-backs.
        DynamicObject aPosition = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("naposition");
        //岗位为空，不进行校验，清空所属组织和公司
        if(aPosition == null) {
            this.getView().getPageCache().put(IS_WRITE_BACK_2 + currentRowIndex, "1");
            this.getModel().setValue("naorg", (Object) null, currentRowIndex);
            this.getView().getPageCache().put(IS_WRITE_BACK_1 + currentRowIndex, "1");
            this.getModel().setValue("nacompany", (Object) null, currentRowIndex);
            return ;
        }

        // Counts rows holding the same position id, the current row included; from the second
        // match on, the error is shown and the current row's position is cleared. The org
        // write-back below uses the position read at the start, so it runs even after a duplicate
        // is cleared.
        int count = 0;
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aPositionEx = entry.getDynamicObject("naposition");
            if (aPositionEx != null &&
                    aPosition.getLong("id") == aPositionEx.getLong("id")) {
                count++;
                if(count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的岗位，请重新选择。",
                            "AppointEntryPlugin_3", "sihc-soecadm-formplugin"));
                    this.getModel().setValue("naposition", null, currentRowIndex);
                }
            }
        }
        // 回写org
        this.getView().getPageCache().put(IS_WRITE_BACK_2 + currentRowIndex, "1");
        this.getModel().setValue("naorg", (Object) aPosition.getDynamicObject("adminorg"), currentRowIndex);
    }

    /**
     * 判断一个职位是否已经存在
     * @param aEntryEntity  任免信息登记-个人岗位信息分录
     * @param iEntryEntity 任免申报单-无
     * @param currentRowIndex 当前分录行索引
     */
    @ExcludeGeneratedReport
    private void isJobRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity,
                                  int currentRowIndex) {
        // Runs only under pattern "2" and when the row has both job and org. Rows match on the
        // boid of both, e.g. rows 0 and 2 with the same org and job: editing row 2 counts two and
        // clears row 2's job.
        String aPostPattern = (String) this.getModel().getValue("apostpattern");
        // 不是职位维度，不进行校验
        if(!"2".equals(aPostPattern)) {
            return;
        }
        DynamicObject aJob = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("najob");
        DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("naorg");
        //职位或所属组织为空，不进行校验
        if(aJob == null || aOrg == null) {
            return ;
        }

        int count = 0;
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aOrgEx = entry.getDynamicObject("naorg");
            DynamicObject aJobEx = entry.getDynamicObject("najob");
            if (aJobEx != null && aOrgEx != null &&
                    getHisDyBoId(aOrg) == getHisDyBoId(aOrgEx) &&
                    getHisDyBoId(aJob) == getHisDyBoId(aJobEx)) {
                count++;
                if(count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的职位，请重新选择。",
                            "AppointEntryPlugin_5", "sihc-soecadm-formplugin"));
                    this.getModel().setValue("najob", null, currentRowIndex);
                }
            }
        }
    }
    /**
     * 判断一个标准岗位是否已经存在
     * @param aEntryEntity  任免信息登记-个人岗位信息分录
     * @param iEntryEntity 任免申报单-无
     * @param currentRowIndex 当前分录行索引
     */
    @ExcludeGeneratedReport
    private void isStdPositionRepeat(DynamicObjectCollection aEntryEntity, DynamicObjectCollection iEntryEntity,
                                  int currentRowIndex) {
        // Unlike the job check, this runs under any pattern; rows match on the boid of both org
        // and standard position, and a second match clears the current row's standard position.
        DynamicObject aStdPosition = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("nastposition");
        DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("naorg");
        //标准岗位或所属组织为空，不进行校验
        if(aStdPosition == null || aOrg == null) {
            return ;
        }

        int count = 0;
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aOrgEx = entry.getDynamicObject("naorg");
            DynamicObject aStdPositionEx = entry.getDynamicObject("nastposition");
            if (aStdPositionEx != null && aOrgEx != null &&
                    getHisDyBoId(aOrg) == getHisDyBoId(aOrgEx) &&
                    getHisDyBoId(aStdPosition) == getHisDyBoId(aStdPositionEx)) {
                count++;
                if(count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的标准岗位，请重新选择。",
                            "AppointEntryPlugin_7", "sihc-soecadm-formplugin"));
                    this.getModel().setValue("nastposition", null, currentRowIndex);
                }
            }
        }
    }

    /**
     * 获取分钟级别的时间
     * @param date
     * @return
     */
    public static Date getDateInMinute(Date date) {
        // Formats to minute precision and parses back, dropping seconds and milliseconds in the
        // JVM default zone, e.g. 10:15:42.123 becomes 10:15:00.000. A new formatter per call keeps
        // this static method free of shared state, and on a parse failure the input date is
        // returned unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_YEAR_TO_MINUIT);
        try {
            date = dateFormat.parse(dateFormat.format(date));
        } catch (ParseException ex) {
            LOG.error("getDateInMinute", ex);
        }
        return date;
    }

    /**
     * 获取会议分录当前行的整数字段值
     *
     * @param property 属性
     * @return int
     */
    @ExcludeGeneratedReport
    private int getIntValue(String property) {
        // Reads the meeting entry's current row, whatever row the triggering event named.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object value = this.getModel().getValue(property, currentRowIndex);
        return getIntValue(value);
    }

    @ExcludeGeneratedReport
    private int getIntValue(Object valueObj) {
        // Null counts as 0; any value that is not an Integer throws ClassCastException on the
        // cast.
        if (Objects.isNull(valueObj)) {
            return 0;
        }
        return (int) valueObj;
    }

    @ExcludeGeneratedReport
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("naentryentity");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("naentryentity");
        // Company lookup hides the struct project, keeps only admin orgs allowed by
        // AuthorityDomainService and restricts adminorgtypestd to two fixed values.
        if ("nacompany".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            QFilter typeFilter = new QFilter("orgtype.adminorgtypestd", "in", new Long[] {1010L, 1020L});

            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            beforeF7SelectEvent.addCustomQFilter(typeFilter);
        }
        else if ("naorg".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);

            // Org lookup uses the same permission filter and, when a company is chosen, limits
            // orgs to that company's boid.
            DynamicObject aCompany = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("nacompany");
            if (aCompany != null) {
                QFilter filter = new QFilter("company" , "=", this.getHisDyBoId(aCompany));
                beforeF7SelectEvent.addCustomQFilter(filter);
            }

        }
        else if ("nastposition".equals(name)) {
            // Standard positions are limited to the ids PersonDomainService returns for the org's
            // boid; without an org no filter is added.
            DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("naorg");
            if (aOrg != null) {
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(this.getHisDyBoId(aOrg));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
        }
        else if ("naposition".equals(name)) {
            // Positions are filtered by permission on their adminorg field, with no link to the
            // chosen org.
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        }
        else if("najob".equals(name)){
            // Job, level and grade lookups are fully delegated to the domain services, which build
            // their ranges from the view.
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        }else if("najoblevel".equals(name)){
            JobSelectDomainService.handleJobLevelF7SelectEvt(getView(), beforeF7SelectEvent);
        }else if("najobgrade".equals(name)){
            JobSelectDomainService.handleJobGradeF7SelectEvt(getView(), beforeF7SelectEvent);
        }
    }

    /**
     * 判断R分录是否包含业管岗主责任的情况
     * @return true 包含，false 不包含
     */
    private boolean rEntryEntityContainsMainRem() {
        // Loads the registration by appremregid on each call and returns true at the first
        // rentryentity row with isremjob and isrmainpost both "1"; a missing collection gives
        // false.
        DynamicObject appRemRegDy = (DynamicObject) APP_REM_REG_QUERY_SERVICE.getAppRemReg((Long)(this.getModel().getDataEntity().getLong("appremregid")));
        DynamicObjectCollection rentryentity = appRemRegDy.getDynamicObjectCollection("rentryentity");
        boolean containsMainRem = false;
        if (rentryentity != null) {
            for (DynamicObject entry : rentryentity) {
                String isrmainpost = entry.getString("isrmainpost");
                String isremjob = entry.getString("isremjob");
                //R岗位为业管岗且为主责任
                if ("1".equals(isremjob) && "1".equals(isrmainpost)) {
                    containsMainRem = true;
                    break;
                }
            }
        }
        return containsMainRem;
    }
}
