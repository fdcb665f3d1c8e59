/*
 * Drives the edit form of a batch dispatch bill: it fills the appointment/removal entry and the
 * suspension entry from waiting records, shows a document preview in an embedded template form,
 * and after save, submit or OA sync stores a PDF and a generated Word file in the
 * "attachmentpanelapn" panel. The form lifecycle events set defaults and toggle buttons and panels
 * by operation status and by the bill's status fields. The page cache links the steps:
 * showDispPreview stores the preview page id, the template parameter map and a "disptxt_tag" flag.
 * beforeDoOperation and confirmCallBack read these to ask before a stale preview is submitted.
 * generateTemplateMap builds the parameter map used by the preview, the staleness check and the
 * Word export, and an extension point may replace that map.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soebs.common.WordDownParam;
import kd.sdk.sihc.soecadm.extpoint.ITempManageService;
import kd.sdk.sihc.soecadm.extpoint.impl.TempManageServiceImpl;
import kd.sihc.soebs.business.application.service.attachment.BosAttachmentService;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.domain.tempmanage.DispatchWordService;
import kd.sihc.soebs.business.domain.word.bo.DownLoadResultBO;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.business.domain.word.impl.DownLoadWordDomainServiceImpl;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.common.constants.TempManageConstants;
import kd.sihc.soebs.common.enums.BizScenarioEnum;
import kd.sihc.soebs.common.enums.DownLoadResultEnum;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.disp.AttachmentApplicationService;
import kd.sihc.soecadm.business.application.service.disp.DispActivityBillApplicationService;
import kd.sihc.soecadm.business.application.service.disp.DispBatchApplicationService;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.queryservice.disp.DispSuSpendQueryService;
import kd.sihc.soecadm.business.queryservice.disp.WaitDispQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Also acts as its own F7 listener so it can narrow the template lookup. Form events, operations,
 * dialog callbacks and the embedded preview page all meet in this one plugin.
 */
public class DispBatchEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(DispBatchEdit.class);
    /**
     * Each service is looked up once when the class loads and is then shared by every form
     * instance using this plugin.
     */
    private static final WaitDispQueryService waitDispQueryService =
            ServiceFactory.getService(WaitDispQueryService.class);
    private static final DispBatchQueryService dispBatchQueryService =
            ServiceFactory.getService(DispBatchQueryService.class);
    private static final DispSuSpendQueryService dispSuSpendQueryService =
            ServiceFactory.getService(DispSuSpendQueryService.class);

    private static final AttachmentApplicationService attachmentApplicationService =
            ServiceFactory.getService(AttachmentApplicationService.class);

    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);

    private static final DispActivityBillApplicationService dispActivityBillApplicationService =
            ServiceFactory.getService(DispActivityBillApplicationService.class);
    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService = ServiceFactory.getService(HrcsBizDataPermissionService.class);

    private static final TempManageQueryService tempManageQueryService = ServiceFactory.getService(TempManageQueryService.class);

    private static final DispatchWordService dispatchWordService =
            ServiceFactory.getService(DispatchWordService.class);
    private static final DownLoadWordDomainServiceImpl downLoadWordDomainService =
            ServiceFactory.getService(DownLoadWordDomainServiceImpl.class);
    private static final BosAttachmentService bosAttachmentService =
            ServiceFactory.getService(BosAttachmentService.class);

    /**
     * The field has the same simple name as its type, so inside this class an expression using
     * that name resolves to the field and not to the class.
     */
    private static final DispBatchApplicationService DispBatchApplicationService =
            ServiceFactory.getService(DispBatchApplicationService.class);

    /**
     * Maps a postpattern code to the entry property that holds the post: "0" to stposition, "1" to
     * position, "2" to job. generateTemplateMap appends ".name" to read the post name, so pattern
     * "1" reads "position.name". changePositionName relies on the same three codes.
     */
    private static final ImmutableMap<String, String> IMMUTABLE_MAP = ImmutableMap.of("0",
            "stposition", "1",
            "position", "2",
            "job");

    /**
     * SimpleDateFormat keeps mutable state and this instance is static and shared by all forms, so
     * every use below is wrapped in a synchronized block on it.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Property names passed to FormBizChangeUtils.setBizChanged when the form closes. Many of them
     * are written by this plugin itself: status flags, the preview text, personnames, the template
     * view copy, and the values copied into entry rows.
     */
    private static final String [] UN_CHANGED_PROPS= {"dispbillstatus","oabillstatus","outmsgexam","outmsgoa","disptxt",
            "disptxt_tag","personnames","isexistsworkflow","company","adminorg","joblevel","jobgrade","appremmethod",
            "postpattern","position","job","dispbattemplateview","cadrecategory","isaddrecord"};

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only the presence of the "openfromrec" custom parameter matters, not its value; when it
        // is present the bill opens in EDIT whatever status the caller asked for.
        super.preOpenForm(e);
        BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
        if(showParameter.getCustomParam("openfromrec") != null){
            showParameter.setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void registerListener(EventObject object) {
        super.registerListener(object);
        // The toolbar may be missing from the layout, so the item listener is attached only when
        // the control exists.
        Toolbar button = this.getView().getControl("advcontoolbarap");
        if(Objects.nonNull(button)){
            button.addItemClickListener(this);
        }
        // Clicks on the "createdispfile" label reach click(), and the template lookup's F7 events
        // reach beforeF7Select.
        this.addClickListeners( "createdispfile" );
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("dispbattemplate");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject object){
        super.afterCreateNewData(object);
        // The organization comes from the opener's custom parameters, and billno is taken from the
        // code rule for soecadm_dispbatch evaluated on the new data entity.
        this.getModel().setValue("org",
                this.getView().getFormShowParameter().getCustomParam("org"));
        this.getModel().setValue("billno",
                CodeRuleServiceHelper.getNumber("soecadm_dispbatch", this.getModel().getDataEntity(),
                        null));

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The opener passes the selected waiting-record ids under "waitdisp"; the cast is
        // unchecked, so the list is expected to hold Long values.
        List<Long> waitDispIds = (List<Long>) customParams
                .get("waitdisp");

        // 将 待拟任免人员 生成对应分录 拟任免人员
        this.generateDispBatchApprem(waitDispIds);
        // The suspension entry is loaded only when the model already carries a non-zero id;
        // afterBindData performs the same load.
        Object id = this.getModel().getValue("id");
        if (!Objects.isNull(id) && (Long) id != 0) {
            DynamicObject[] objects = dispSuSpendQueryService.queryDispSuSpend((Long) id);
            // 将待发文人员的停职人员生成到停职人员信息分录
            this.generateDispSuSpendApprem(objects);
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //新增时给发文涉及的两个字段实现回填。
        if (OperationStatus.ADDNEW.equals(status) ) {
            // The two output flags are seeded from the output parameter configuration.
            // beforeDoOperation reads the configuration again when a bill with billstatus "A" is
            // submitted.
            this.setModelVal("outmsgexam",outParamConfigService.getConfigParamValByType("outmsgexam"));
            this.setModelVal("outmsgoa",outParamConfigService.getConfigParamValByType("outmsgoa"));
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Three branches by form status decide which toolbar items and panels show. The statements
        // after the branches run for every status and override the attachment panel, effective
        // date and approval panel visibility.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String dispBillStatus = this.getModelValStr("dispbillstatus");
        Boolean outMsgExam = (Boolean) this.getModelVal("outmsgexam");
        Boolean outMsgOa = (Boolean) this.getModelVal("outmsgoa");
        String billStatus = this.getModelValStr("billstatus");
         if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setFormTitle(new LocaleString(
                    ResManager.loadKDString( "新增拟稿发文申请单",
                            "WaitDispBillList_0", "sihc-soecadm-formplugin" )));
            // In ADDNEW the preview area and the regenerate label appear only when a template is
            // already chosen. The attachment panels are hidden, and only save and submit remain.
            boolean isNull = Objects.isNull(this.getModelVal("dispbattemplate"));
            this.getView().setVisible(!isNull, "dispatchpreviewfileflex");
            this.getView().setVisible(Boolean.FALSE, "advconap");
            this.getView().setVisible(Boolean.FALSE, "ndispatchattatchmentflex",
                    "dispatchattatchmentflex");
            this.getView().setVisible(Boolean.FALSE, "bar_discard",
                    "bar_del", "bar_viewflowchart",
                    "completedisp","syncoa");
            this.getView().setVisible(Boolean.TRUE, "bar_save",
                    "bar_submit");
            this.getView().setVisible(Boolean.TRUE, "advcontoolbarap");
            FieldEdit control = this.getControl("dispbattemplateview");
            control.setMustInput(false);
            this.getView().setVisible(!Objects.isNull(this.getModelVal("dispbattemplate")), "createdispfile");
        } else if (OperationStatus.VIEW.equals(status)) {
            // In VIEW every action button is hidden first and then re-shown selectively.
            // completedisp shows only when dispbillstatus and billstatus are both "C", and discard
            // shows only when both are "B".
            this.getView().setVisible(Boolean.FALSE, "bar_discard",
                    "bar_del", "bar_viewflowchart",
                    "bar_save",
                    "bar_submit","unsubmit",
                    "completedisp");
             if("C".equals(dispBillStatus) && "C".equals(billStatus)){
                 this.getView().setVisible(Boolean.TRUE, "completedisp");
             }else if("B".equals(dispBillStatus) && "B".equals(billStatus)){
                 this.getView().setVisible(Boolean.TRUE,  "bar_discard");
             }

             // The flowchart button shows only when outmsgexam is true and outmsgoa is false.
             this.getView().setVisible(outMsgExam && (!outMsgOa) , "bar_viewflowchart");
            this.getView().setVisible(Boolean.FALSE, "dispatchpreviewflex");
            this.getView().setVisible(Boolean.TRUE, "dispbattemplateview");

             // dispbattemplateview mirrors dispbattemplate for display. It is mandatory in VIEW
             // and optional in ADDNEW and EDIT.
             this.getModel().setValue("dispbattemplateview", this.getModelVal("dispbattemplate"));

             this.getView().setEnable(Boolean.FALSE, "advconap",
                    "attachmentpanelapn", "attachmentpanelap",
                    "appointanddismissalflex");
            this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
            this.getView().setVisible(Boolean.TRUE, "ndispatchattatchmentflex");
            FieldEdit control = this.getControl("dispbattemplateview");
            control.setMustInput(true);
        } else if (OperationStatus.EDIT.equals(status)) {
            // In EDIT, save and submit show and the other actions are hidden. syncoa follows
            // outmsgoa, and delete or discard are then enabled by dispbillstatus and billstatus.
            this.getView().setVisible(Boolean.TRUE, "bar_save",
                    "bar_submit");
            this.getView().setVisible(Boolean.FALSE, "unsubmit","completedisp","bar_discard",
                    "bar_del", "bar_viewflowchart");
            this.getView().setVisible(outMsgOa, "syncoa");
            // 已保存状态显示删除
            if ("A".equals(dispBillStatus)) {
                this.getView().setVisible(Boolean.TRUE, "bar_del");
            } else if ("B".equals(dispBillStatus) && "G".equals(billStatus)){
                //已提交且提交失败状态显示作废
                this.getView().setVisible(Boolean.TRUE, "bar_discard");
                //退回状态显示查看审批
                this.getView().setVisible(outMsgExam, "bar_viewflowchart");
            }
            // The preview container is always visible in EDIT, but a preview is rendered only when
            // a template is set. The true flag lets generateTemplateMap include the stored rich
            // text.
            this.getView().setVisible(Boolean.TRUE, "dispatchpreviewfileflex");
            this.getView().setVisible(Boolean.FALSE, "ndispatchattatchmentflex","dispatchattatchmentflex");
            if (!Objects.isNull(this.getModelVal("dispbattemplate"))) {
                 this.showDispPreview(Boolean.TRUE);
             }
            // The advanced toolbar is hidden when billstatus is "G".
            this.getView().setVisible(!billStatus.equals("G"), "advcontoolbarap");
            this.getView().setEnable(Boolean.TRUE, "appointanddismissalflex");
            FieldEdit control = this.getControl("dispbattemplateview");
            control.setMustInput(false);
             // When OA sync is on and oabillstatus is anything other than "A", save is hidden.
             String oaBillStatus = this.getModel().getDataEntity().getString("oabillstatus");
             if(outMsgOa && (!"A".equals(oaBillStatus))){
                 this.getView().setVisible(Boolean.FALSE, "bar_save");
             }
             // 重新生成
             this.getView().setVisible(!Objects.isNull(this.getModelVal("dispbattemplate")), "createdispfile");
        }
        // 附件面板只有发文状态为已发文时才展示
        this.getView().setVisible("D".equals(dispBillStatus),
                "dispatchattatchmentflex");
        //当前生效日期 只有发文状态为已发文 状态显示
        this.getView().setVisible("D".equals(dispBillStatus),"actuallyeffectdate");

        // The approval panel follows outmsgexam for every status, after the branch-specific
        // settings.
        this.getView().setVisible(outMsgExam, "approvalflex");
        setTimeLable();
    }

    @Override
    public void afterBindData(EventObject object) {
        super.afterBindData(object);
         // The suspension rows are read from the query service by bill id and appended through
         // generateDispSuSpendApprem. This is skipped when the id is null or zero.
         Object id = this.getModel().getValue("id");
         if (!Objects.isNull(id) && (Long) id != 0) {
             DynamicObject[] objects = dispSuSpendQueryService.queryDispSuSpend((Long) id);
             // 将待发文人员的停职人员生成到停职人员信息分录
             this.generateDispSuSpendApprem(objects);
         }

         // 停职人员分录没有数据时，不显示停职人员信息面板
         DynamicObjectCollection entryEntity =
                 this.getModel().getEntryEntity("dispbatchsuspend");
         // The suspension panel shows only when dispbillstatus is "D", the entry has at least one
         // row, and the first row's apprempersu is non-zero. An empty entry short-circuits before
         // get(0) is reached.
         this.getView().setVisible("D".equals(this.getModelValStr("dispbillstatus")) && !entryEntity.isEmpty()
                 && entryEntity.get( 0 ).getLong( "apprempersu_id" ) != 0, "advconap" );
        // The view field is synced and the dirty flag is then cleared, so these programmatic
        // writes do not count as user edits.
        this.getModel().setValue("dispbattemplateview", this.getModelVal("dispbattemplate"));
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String name = changedArgs.getProperty().getName();
        // Changing the template always re-renders the preview. When the template is cleared, the
        // cached preview page id and disptxt_tag are emptied first, and showDispPreview then
        // renders with template id 0.
        if("dispbattemplate".equals(name)){
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            Object newValue = changedArgs.getChangeSet()[0].getNewValue();
            if(Objects.isNull(newValue)){
                this.getPageCache().remove("soebs_tempreview");
                this.getModel().setValue("disptxt_tag","");
                this.getView().setVisible(Boolean.FALSE,"createdispfile");
            }else {
                this.getView().setVisible(Boolean.TRUE,"createdispfile");
            }
            // generateFlag is false only in ADDNEW. In other statuses the map may carry the stored
            // rich text, if the saved bill already has a template.
            this.showDispPreview(!OperationStatus.ADDNEW.equals(status));
            this.getModel().setValue("dispbattemplateview", this.getModelVal("dispbattemplate"));
        }
        //当拟发文日期发生变化时，将拟发文日期赋值给生效时间的计划生效时间
        if ("dispbatchdate".equals(name) && !Objects.isNull(this.getModelVal("dispbatchdate"))) {
            Date dispBatchDate = (Date) this.getModelVal("dispbatchdate");
            DynamicObject entity = this.getModel().getDataEntity(true);
            DynamicObjectCollection appremDynamicCollection = entity.getDynamicObjectCollection("dispbatchapprem");
            if (!appremDynamicCollection.isEmpty()){
                IntStream.range(0, appremDynamicCollection.size()).forEachOrdered(idx ->
                        this.getModel().setValue("planeffectdate", dispBatchDate, idx));
            }
        }


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the template lookup is changed: any filter on "admorg" already in the list filter
        // is removed, and the filter from queryTplByAppAdminOrg is set instead.
        if("dispbattemplate".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.removeIf(next -> "admorg".equals(next.getProperty()));
            showParameter.getListFilterParameter().setFilter(tempManageQueryService.queryTplByAppAdminOrg());
        }
    }

    /**
     * 点击“重新生成”时刷新发文预览
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only Label sources are handled. The "createdispfile" label re-renders the preview with
        // generateFlag false, so the map carries no stored rich text, and then copies the editor
        // text into disptxt_tag.
        if(evt.getSource() instanceof Label) {
            Label source = (Label) evt.getSource();
            String key = source.getKey();
            if("createdispfile".equals(key)){
                this.showDispPreview(Boolean.FALSE);
                this.getModel().setValue("disptxt_tag", this.getDispRichText());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // The operation key selects which of the independent checks below apply; several may apply
        // to one operation, and any of them may cancel it.
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String itemKey = operate.getOperateKey();
        DynamicObjectCollection authEntry = this.getModel().getEntryEntity("dispbatchapprem");
        // 拟任免人才进行数据校验，数据校验时时分录为空，无法拿到行政组织字段，prop为空，数据校验时报错，这里做一个判空
        if (authEntry.isEmpty() || authEntry.stream().anyMatch(entry -> HRObjectUtils.isEmpty(entry.getDynamicObject("adminorg")))) {
            // The data permission check is skipped through an operation option when the
            // appointment entry is empty or any row lacks an adminorg.
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
        // 是否已确认按未刷新的发文内容提交
        String dispTxt = this.getView().getPageCache().get("disptxt_tag");
        // showDispPreview writes "false" into the cache flag, and confirmCallBack writes "true"
        // only after the user confirms. The check therefore runs for submit and syncoa only while
        // a preview exists that has not been confirmed.
        if (StringUtils.isNotEmpty(dispTxt) && !Boolean.parseBoolean(dispTxt) &&
                ("submit".equals(itemKey) || "syncoa".equals(itemKey) )) {
            // The map cached by the last preview with a template is compared against a map rebuilt
            // from the current form. compareMaps skips richtext, so only header fields and
            // appointment rows decide.
            Map<String, Object> customParams =  JSONObject.parseObject(this.getView().getPageCache().get("dispatchpreviewflex"));
            Object modelVal = this.getModelVal("dispbattemplate");
            Map<String, Object> objectMap = null;
            if(Objects.isNull(modelVal)) {
                objectMap = this.generateTemplateMap(0L, false);
            }else {
                objectMap = this.generateTemplateMap(((DynamicObject) modelVal).getLong("id"), false);
            }
            boolean unchanged = compareMaps(customParams, objectMap);
            // A difference, for example a title edited after the preview was drawn, cancels the
            // operation and asks the user. On Yes, confirmCallBack sets the flag and invokes the
            // operation again.
            if(!unchanged) {
                this.getView().showConfirm(ResManager.loadKDString("检测到基本信息/任免信息发生变化，若不点击发文模板的“刷新”按钮，则无法生成最新的拟稿发文信息，确定提交吗？", "DispBatchEdit_7", "sihc-soecadm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disptxt_tag"));
                evt.setCancel(true);
            }
        }
        if ("addperson".equals(itemKey)) {
            DynamicObjectCollection entryEntity =
                    this.getModel().getEntryEntity("dispbatchapprem");
            // The row count includes rows whose appremper is null, because the mapped list keeps
            // null elements.
            List<DynamicObject> collect =
                    entryEntity.stream().map(t -> t.getDynamicObject("appremper"))
                            .collect(Collectors.toList());
            // 分录中已有人员数量
            int size = collect.size();
            // At 200 or more rows a tip is shown and no picker opens. With 199 rows the picker
            // still opens, and the picker itself does not limit how many records can be added.
            if(size >= 200) {
                // 分录中已有人员可选人数已达到最大可选数量，不再执行操作。
                this.getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "OperateExecutionApplicationService_0", "sihc-soecadm-business", 200));
            }else{
                this.openWaitDispForm(entryEntity);
            }
        }
        if ("maininfo".equals(itemKey)) {
            EntryGrid entryGrid =
                    this.getView().getControl("dispbatchapprem");
            int[] selectRows = entryGrid.getSelectRows();
            if(ArrayUtils.isEmpty(selectRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InpConvoMultiPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            DynamicObjectCollection entryEntity =
                    this.getModel().getEntryEntity("dispbatchapprem");

            // Only selected rows with an empty rpositionname are collected. Rows that already have
            // an rpositionname are left out of the maintenance dialog.
            List<Long> waitDispIds =
                    Arrays.stream(selectRows).filter(selectRow->
                                    StringUtils.isEmpty(entryEntity.get(selectRow).getString("rpositionname")))
                            .mapToObj(selectRow->entryEntity.get(selectRow).getLong("waitdisp"))
                            .collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(selectRows.length)));
            if(!waitDispIds.isEmpty()) {
                // A copy is filtered: the entry itself keeps its unselected rows.
                DynamicObjectCollection selected = new DynamicObjectCollection(entryEntity.getDynamicObjectType(), null, entryEntity);
                // Rows are kept by waitdisp id, so the dialog receives every entry row whose
                // waiting record was selected.
                selected.removeIf(t -> !waitDispIds.contains(t.getLong("waitdisp")));
                this.showMainInfoView(selected);
            } else if(selectRows.length > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“拟任职”的待发文人员进行信息维护。", "DispBatchEdit_6", "sihc-soecadm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
        if ("deleteentry".equals(itemKey)) {
            EntryGrid entryGrid =
                    this.getView().getControl("dispbatchapprem");
            int[] selectRows = entryGrid.getSelectRows();

            DynamicObjectCollection entryEntity =
                    this.getModel().getEntryEntity("dispbatchapprem");
            List<DynamicObject> collect =
                    entryEntity.stream().map(t -> t.getDynamicObject("appremper"))
                            .collect(Collectors.toList());
            int size = collect.size();
            // Deleting is cancelled when the selection covers every row. With three rows,
            // selecting three is blocked, while selecting two proceeds.
            if(selectRows.length == size) {
                // 至少保留一行数据。
                this.getView().showTipNotification(  ResManager.loadKDString("请至少保留一行数据。", "DelConvoApplicationService_0", "sihc-soecadm-formplugin", new Object[0]));


                evt.setCancel(true);
            }
        }
        if ("save".equals(itemKey) || "submit".equals(itemKey) || "syncoa".equals(itemKey)) {
            // Before save, submit or syncoa, the view field is resynced and personnames is rebuilt
            // from the row names.
            this.getModel().setValue("dispbattemplateview", this.getModelVal("dispbattemplate"));
            DynamicObjectCollection entryEntity =
                    this.getModel().getEntryEntity("dispbatchapprem");
            // The names go into a HashSet, so duplicates collapse and the joined order is not
            // fixed. Rows named A, B, A give "A,B" or "B,A".
            Set<String> collect =
                    entryEntity.stream().map(t -> t.getString("appremper.name"))
                            .filter(StringUtils::isNotEmpty)
                            .collect(Collectors.toSet());
            this.getModel().setValue("personnames", String.join(",", collect));
            // getDispRichText returns an empty string rather than null when no preview page is
            // cached. An empty result therefore still overwrites disptxt_tag, and only a null
            // editor text skips the write.
            if (!Objects.isNull(this.getModelVal("dispbattemplate")) && (!Objects.isNull(this.getDispRichText()))) {
                this.getModel().setValue("disptxt_tag", this.getDispRichText());
            }
        }
        String billStatus = this.getModelValStr("billstatus");
        //三个发文的配置参数重新回填
        if ("A".equals(billStatus) && "submit".equals(itemKey)) {
            this.setModelVal("outmsgexam", outParamConfigService.getConfigParamValByType("outmsgexam"));
            this.setModelVal("isexistsworkflow", outParamConfigService.getConfigParamValByType("outmsgexam"));
            this.setModelVal("outmsgoa",outParamConfigService.getConfigParamValByType("outmsgoa"));
        }

        // Discarding a bill with billstatus "G" opens the discard reason dialog, but the operation
        // itself is not cancelled here.
        if("discard".equals(itemKey) && "G".equals(billStatus)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soecadm_disablereason");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
        // 数据库状态校验
        AbstractOperate absOperate = (AbstractOperate) evt.getSource();
        OperateOption option = absOperate.getOption();
        // dbStatusCheck only acts on completedisp and cancels the event itself when it fails.
        boolean dbRunFlag = dbStatusCheck(itemKey, evt);
        // 校验通过查看是否是二跳页面在出去操作
        if(dbRunFlag && "completedisp".equals(itemKey) && !option.containsVariable("op_is_pop")){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soecadm_completedisp");
            formShowParameter.setCustomParam("paramDispBatchId",getModel().getValue("id"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_completedisp"));
            // 调用 showForm 显示 完成发文弹窗
            this.getView().showForm(formShowParameter);
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Everything below runs only when the operation result exists and reports success.
        if (operationResult != null && operationResult.isSuccess()) {

            // 保存、提交、同步oa按钮操作成功后需要将发文生成的pdf插入到附件面板
            if("save".equals(operateKey) || "submit".equals(operateKey)|| "syncoa".equals(operateKey)){

                // With a template, the stored rich text becomes a PDF in "attachmentpanelapn" and
                // a Word file is regenerated. Without a template, both stored files are removed.
                Object template = this.getModelVal("dispbattemplate");
                String entityId = this.getView().getEntityId();
                String pkId =this.getModel().getDataEntity().getPkValue().toString();

                // 富文本生成pdf上传到attachmentpanelapn

                if(!Objects.isNull(template)){
                    String dispTxt = this.getModelValStr("disptxt_tag");
                    // 从当前日期中提取年、月、日
                    LocalDate currentDate = LocalDate.now();
                    // 定义日期的输出格式
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                    String dateString = currentDate.format(formatter);
                    //业务日期 拟发文批次标题 拟发文批次编号中-后的数字
                    String billNo=this.getModelValStr("billno");
                    // num is the part after the last "-" in billno, so "P-0012" gives "0012". With
                    // no "-", lastIndexOf returns -1 and the whole bill number is used.
                    String num = billNo.substring(  billNo.lastIndexOf( "-" ) + 1 );
                    Object modelVal = this.getModelVal("dispbatchtitle");
                    String dispTitle = "";
                    if(!Objects.isNull(modelVal) && modelVal instanceof OrmLocaleValue){
                        OrmLocaleValue ormLocaleValue= (OrmLocaleValue) modelVal;
                        dispTitle = ormLocaleValue.getLocaleValue();
                    }
                    // The name follows the pattern title-yyyyMMdd-num.pdf, and an empty title
                    // yields a leading "-". uploadWordFile builds its .docx name from the same
                    // parts.
                    String fileName = String.join("-",dispTitle, dateString, num)+".pdf";
                    attachmentApplicationService.uploadFile(dispTxt, fileName,entityId ,pkId ,"attachmentpanelapn");

                    //删除具体word附件，不影响pdf
                    AttachmentServiceHelper.remove(entityId, pkId,"word"+pkId);

                    //向面板上设置word附件
                    try {
                        this.uploadWordFile(entityId, pkId, dateString, billNo, num, dispTitle);
                    }catch (Exception exp){
                        LOG.error("word create fail ",exp);
                        this.getView().showTipNotification(ResManager.loadKDString("Word生成失败，如需下载Word文件，请联系管理员。", "DispBatchEdit_WORD1", "sihc-soecadm-formplugin", new Object[0]));
                    }
                }else {
                    // 无发文模板时删除pdf及word附件
                    AttachmentServiceHelper.remove(entityId, pkId,pkId);
                    AttachmentServiceHelper.remove(entityId, pkId,"word"+pkId);
                }
            }
            // 作废 操作成功，需要弹出作废原因
            if ("customdiscard".equals(operateKey)) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (!successPkIds.isEmpty()) {
                    operationResult.setShowMessage(false);
                    // 调用 showForm 显示 作废原因
                    this.showDiscardRsnForm();
                }
            }
            // 不处理，主要是刷新界面
            if ("donothing_discard".equals(operateKey) && operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            // 删除 操作成功需要关闭页面，自带相应
            if ("delete".equals(operateKey) && operationResult.isSuccess()) {
                IFormView rootView = this.getView()
                        .getView(this.getView().getFormShowParameter().getRootPageId());
                if (rootView != null) {
                    rootView.showSuccessNotification(ResManager.loadKDString("删除成功。", "DispBatchEdit_3", "sihc-soecadm-formplugin", new Object[0]));
                    this.getView().sendFormAction(rootView);
                }
                this.getView().close();
            }
            if (operationResult.isSuccess() && ("unsubmit".equals(operateKey)
                    || "save".equals(operateKey)
                    || "submit".equals(operateKey)
                    || "customdiscard".equals(operateKey)
                    || "completedisp".equals(operateKey))
                    || "syncoa".equals(operateKey)) {
                // The form status is recomputed from the saved bill after the state-changing
                // operations.
                this.openFormSwitchStatus(operateKey);
            }
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // The properties in UN_CHANGED_PROPS are passed to FormBizChangeUtils.setBizChanged on the
        // data entity before the page closes.
        event.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // The waiting-record picker returns a ListSelectedRowCollection. Its primary keys are cast
        // to Long and appended as new appointment rows; existing rows are kept.
        if(!Objects.isNull(returnData) && returnData instanceof ListSelectedRowCollection && "soecadm_waitdisp".equals(actionId)){
            Object[] idValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            List<Long> ids = Arrays.stream(idValues).map(obj -> (Long) obj).collect(Collectors.toList());
            // 将 待拟任免人员 生成对应分录 拟任免人员
            this.generateDispBatchApprem(ids);
        }
        // The main info dialog returns the edited rows, and each row is written back through
        // changePositionName, matched by waitdisp.
        if(!Objects.isNull(returnData) && "soecadm_dispmaininfoview".equals(actionId) && returnData instanceof DynamicObjectCollection){
            ((DynamicObjectCollection)returnData).forEach(this::changePositionName);
        }
        // Closing the completion dialog always refreshes the page, whatever it returned.
        if ("soecadm_completedisp".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes stores "true", so the repeated operation passes the staleness check, and re-runs
        // syncoa when outmsgoa is set or submit otherwise. Any other answer stores "false". The
        // flag stays "true" until showDispPreview resets it.
        if ("disptxt_tag".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().getPageCache().put("disptxt_tag", String.valueOf(true));
                this.getView().invokeOperation((Boolean) this.getModelVal("outmsgoa") ? "syncoa" : "submit");
            }else {
                this.getView().getPageCache().put("disptxt_tag", String.valueOf(false));
            }
        }

    }

    /**
     * 数据库状态校验
     */
    @ExcludeGeneratedReport
    private boolean dbStatusCheck(String itemKey, BeforeDoOperationEventArgs evt) {
        // Only completedisp is checked; every other key returns true with no database read.
        boolean dbRunFlag = true;
        if ("completedisp".equals(itemKey)) {
            // The bill is reloaded from the database to compare its stored dispbillstatus with the
            // one on the page. If no stored bill is found, the check passes.
            DynamicObject dbBatchObj =
                    dispBatchQueryService.queryDispBatchById(this.getModel().getDataEntity().getLong("id"));
            if (dbBatchObj != null) {
                String dbStatus = dbBatchObj.getString("dispbillstatus");
                String curPageStatus = this.getModel().getDataEntity().getString("dispbillstatus");
                // 数据库状态与页面状态不一致且数据库状态不为C时，不允许操作
                if (!HRStringUtils.equals(dbStatus, curPageStatus)
                        && !dbStatus.equals("C")) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("仅拟稿发文状态为待发文的单据允许%s。", "DispBatchEdit_4", "sihc-soecadm-formplugin", new Object[0]),
                            ((AbstractOperate) evt.getSource()).getOperateName()));
                    dbRunFlag = false;
                    evt.setCancel(true);
                }
            }
        }
        return dbRunFlag;
    }

    /**
     * 打开 待发文人员 列表页面，需要查询条件过滤掉 操作明细 已存在的数据
     */
    @ExcludeGeneratedReport
    private void openWaitDispForm(DynamicObjectCollection entryEntity) {
        // Ids of waiting records already in the entry are collected so the picker can hide them.
        List<Long> excludeParam =
                ((List<Long>) entryEntity.stream().map(t -> t.getLong("waitdisp"))
                        .collect(Collectors.toList()));
        // The first row's isacrpersonnel decides the filter, so the entry must have at least one
        // row. A "1" admits only records flagged "1", and any other value admits only records not
        // flagged "1", which keeps the entry uniform.
        String isAcrPersonnel = entryEntity.get(0).getString("isacrpersonnel");
        QFilter qFilter = new QFilter("activitystatus", "=", "0").and("org", "=",
                getModel().getDataEntity().getLong("org.id"));
        if (isAcrPersonnel.equals("1")) {
            qFilter.and("isacrpersonnel", "=", "1");
        } else {
            qFilter.and("isacrpersonnel", "!=", "1");
        }
        // 公共待选人员方法
        QFilter userAdminOrgsF74View = hrcsBizDataPermissionService.getUserAdminOrgsF74View("soecadm_waitdisp","adminorg");
        LOG.info("returnQFilter getUserAdminOrgsF74View is{} ",userAdminOrgsF74View);
        // 附加行政组织为空数据能查出
        qFilter.and(userAdminOrgsF74View.or(new QFilter("adminorg", "=", 0L)));
        // 排除已选数据
        QFilter qFilterExclude=  new QFilter("id", "not in", excludeParam);
        // The "not in" condition is added only when there are ids to exclude.
        if (!excludeParam.isEmpty()) {
            qFilter.and(qFilterExclude);
        }

        int f7Style = 2;
        // A multi-select list picker is created, and its form id is then switched to
        // soebs_listf7maxselectn with the filter and caption kept.
        ListShowParameter showParameter =
                ShowFormHelper.createShowListForm("soecadm_waitdisp", true, f7Style);
        LOG.info("returnQFilter getDataRule qFilter is{} ",qFilter);
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.setCaption(ResManager.loadKDString("待发文人员", "WaitDispBillList_4", "sihc-soecadm-formplugin", new Object[0]));
        showParameter.setFormId("soebs_listf7maxselectn");
        showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_waitdisp"));
        this.getView().showForm(showParameter);
    }

    /**
     * The rows travel Base64-serialized in a custom parameter. The dialog's returned
     * DynamicObjectCollection is handled in closedCallBack under the same action id.
     */
    private void showMainInfoView(DynamicObjectCollection waitDisps) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_dispmaininfoview");
        formShowParameter.setCustomParam("waitdisp", SerializationUtils.serializeToBase64(waitDisps));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_dispmaininfoview"));
        this.getView().showForm(formShowParameter);

    }

    /**
     * 生成作废原因界面
     */
    @ExcludeGeneratedReport
    private void showDiscardRsnForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_disablereason");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 将待发文人员生成到任免人员信息分录
     */
    private void generateDispBatchApprem(List<Long> waitDispIds) {
        // Rows are created in one batch between beginInit and endInit, and the grid is then
        // refreshed explicitly with updateView.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();

        // 往分录中添加 拟任免人才信息
        TableValueSetter tableValueSetter = new TableValueSetter();

        // The order of addField calls fixes the column order of each row array built below. A new
        // field must be added here, and the mapping below must cover it.
        tableValueSetter.addField("appremper");
        tableValueSetter.addField("isacrpersonnel");
        tableValueSetter.addField("apositionname");
        tableValueSetter.addField("rpositionname");
        tableValueSetter.addField("postype");
        tableValueSetter.addField("ismainpost");
        tableValueSetter.addField("waitdisp");
        tableValueSetter.addField("appremid");
        tableValueSetter.addField("appremregid");
        tableValueSetter.addField("planeffectdate");
        tableValueSetter.addField("adminorg");
        tableValueSetter.addField("joblevel");
        tableValueSetter.addField("jobgrade");
        tableValueSetter.addField("appremmethod");
        tableValueSetter.addField("cadrecategory");
        tableValueSetter.addField("company");

        tableValueSetter.addField("postpattern");
        tableValueSetter.addField("position");
        tableValueSetter.addField("job");
        tableValueSetter.addField("stposition");
        tableValueSetter.addField("isaddrecord");

        // Each waiting record becomes one appended row, in the order the query returns them.
        DynamicObject[] waitDispResult = waitDispQueryService.queryByIds(waitDispIds);
        List<String> fields = tableValueSetter.getFields();

        Arrays.stream(waitDispResult)
                .map(dy -> fields.stream().map(field -> {
                            // waitdisp takes the source record's own id and planeffectdate takes
                            // the header dispatch date. Every other column comes from the
                            // same-named source field through getValue, which converts basedata to
                            // its id.
                            if ("waitdisp".equals(field)) {
                                return dy.get("id");
                            }  else if("planeffectdate".equals(field)) {
                                return this.getModelVal("dispbatchdate");
                            }
                            return this.getValue(dy, field);
                        }).toArray()).forEachOrdered(tableValueSetter::addRow);

        model.batchCreateNewEntryRow("dispbatchapprem", tableValueSetter);
        model.endInit();
        this.getView().updateView("dispbatchapprem");
    }

    private Map<String, Object> generateTemplateMap(Long templateId, Boolean generateFlag) {
      //调取发文模板信息
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        String status = this.getModelValStr("billstatus");
        // isedit is "1" when billstatus is "A" or "G" and "0" otherwise.
        map.put("isedit","A".equals(status) || "G".equals(status) ? "1": "0");
        map.put("parusescene", TempManageConstants.OUTMESSAGE_KEY);
        // partemmanage carries the template id, which is 0 when called without a template.
        map.put("partemmanage", templateId);
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        Object templeteId = null;
        // templeteId comes from the stored bill, not the form. richtext is added only when
        // generateFlag is true and the saved bill already has a template, so a template chosen on
        // an unsaved bill gets no stored text.
        if(!Objects.isNull(pkValue) && pkValue instanceof Long) {
            DynamicObject infoBatchById = dispBatchQueryService.queryDispBaseInfoBatchById((Long) pkValue);
            templeteId = HRObjectUtils.isEmpty(infoBatchById) ? null : infoBatchById.get("dispbattemplate");
        }
        if(generateFlag && !HRObjectUtils.isEmpty(templeteId)) {
            String str = this.getModelValStr("disptxt_tag");
            map.put("richtext", str);
        }
        // The header fields are read as locale strings and the date as yyyy-MM-dd. A null locale
        // value would fail inside getModelLocaleString, because it calls isEmpty on the cast
        // value.
        map.put("dispbatchnumber",this.getModelLocaleString("dispbatchnumber"));
        map.put("dispbatchtitle",this.getModelLocaleString("dispbatchtitle"));
        map.put("dispbatchorg",this.getModelLocaleString("dispbatchorg"));
        map.put("dispbatchdate",this.getModelDateString());
        //任免信息
        DynamicObjectCollection entryEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("dispbatchapprem");
        List<Map<String, String>> appremInfo = Lists.newArrayListWithCapacity(entryEntity.size());
        int index = 0;
        // A copy of the rows is scanned once for names shared by different person numbers before
        // any row is mapped.
        List<DynamicObject> collect = new ArrayList<>(entryEntity);
        List<String> repeatAppRemPer = getRepeatAppRemPer(collect);
        for (DynamicObject obj : collect) {
            Map<String, String> param = Maps.newHashMapWithExpectedSize(11);
            String fullName = obj.getString("appremper.name");
            String fullNumber = obj.getString("appremper.person.number");
            // 重名且工号不同的人员，姓名后拼接工号
            if (repeatAppRemPer.contains(fullName)){
                fullName = fullName + fullNumber;
                fullNumber = "";
            }
            param.put("fullname", fullName);
            param.put("fullnumber", fullNumber);
            //拟任职岗或拟免职岗
            String aPositionName = obj.getString("apositionname");
            Long posTypeId = obj.getLong("postype.id");
            param.put("postype",String.valueOf((posTypeId)));
            String postPattern = obj.getString("postpattern");
            // An empty apositionname marks a removal row (appremtype "2", keys prefixed r);
            // otherwise it is an appointment (appremtype "1", keys prefixed a). A missing post
            // pattern gives "" for removals and null for appointments, and filterNullValues drops
            // the null when maps are compared.
            if (HRStringUtils.isEmpty(aPositionName)){
                // 拟免岗位
                param.put("appremtype", "2");// 免职
                param.put("rcompany", obj.getString("company.name"));//所在单位
                param.put("rorg", obj.getString("adminorg.name"));//所在部门
                param.put("rposition", StringUtils.isEmpty(postPattern) ? "" : obj.getString(IMMUTABLE_MAP.get(postPattern) + ".name"));//所在职位
            } else {
                // 拟任岗位
                param.put("postype",String.valueOf(0L == posTypeId ? AppRemAffairsConstants.POSTYPE_FULLTIME_ID : posTypeId));
                param.put("appremtype", "1");//拟任职
                param.put("acompany", obj.getString("company.name"));//所在单位
                param.put("aorg", obj.getString("adminorg.name"));//所在部门
                param.put("aposition", StringUtils.isEmpty(postPattern) ? null : obj.getString(IMMUTABLE_MAP.get(postPattern) + ".name"));//所在职位
            }
            param.put("cadrecategory",this.getDispbatchAppremValueName(obj,"cadrecategory"));
            param.put("joblevel",this.getDispbatchAppremValueName(obj,"joblevel"));
            param.put("jobgrade",this.getDispbatchAppremValueName(obj,"jobgrade"));
            // A probation of 6 becomes "6" followed by the localized months suffix; a null
            // probation gives "".
            if(!Objects.isNull(obj.get("probtionperiod"))) {
                param.put("probationaryperiod", obj.get("probtionperiod") +
                        ResManager.loadKDString("个月", "DispBatchEdit_8", "sihc-soecadm-formplugin", new Object[0]));
            }else {
                param.put("probationaryperiod", "");
            }
            // The date is read from entryEntity by index, which stays aligned because collect is a
            // copy in the same order.
            Date date = entryEntity.get(index).getDate("planeffectdate");
            if (date != null) {
                synchronized (SIMPLE_DATE_FORMAT) {
                    param.put("acteffdate", SIMPLE_DATE_FORMAT.format(date));
                }
            }
            appremInfo.add(param);
            index++;
        }
        map.put("appreminfo",appremInfo);
        // The extension point may supply its own ITempManageService. Its changeBizParam receives
        // the built map and the data entity.
        HRPluginProxy<ITempManageService> proxy = HRPlugInProxyFactory.create(new TempManageServiceImpl(), ITempManageService.class, "kd.sdk.sihc.soecadm.extpoint.ITempManageService", null);
        Map<String, Object> finalBizParam = map;
        List<Map<String, Object>> lists = proxy.callReplaceIfPresent(service -> {
            ITempManageService plugin = service;
            if (plugin != null) {
                Map<String, Object> maps = plugin.changeBizParam(finalBizParam, this.getModel().getDataEntity(true));
                return maps;
            } else {
                return null;
            }
        });
        // 实现了二开 则重新赋值
        if (!lists.isEmpty() && !lists.get( 0 ).isEmpty()) {
            map = lists.get( 0 );
        }
        return map;
    }

    private String getDispbatchAppremValueName(DynamicObject obj,String paramName) {
        // Returns "" when the row is null or the basedata property is empty, and the basedata name
        // otherwise.
        if(Objects.isNull(obj) || HRObjectUtils.isEmpty(obj.getDynamicObject(paramName))) {
            return "";
        }else {
            return obj.getDynamicObject(paramName).getString("name");
        }
    }



    /**
     * 将待发文人员的停职人员生成到停职人员信息分录
     */
    private void generateDispSuSpendApprem(DynamicObject[] objects) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter();

        // Each entry field name ends in "su". The row-building step below depends on that suffix
        // to find the source field.
        tableValueSetter.addField("apprempersu");
        tableValueSetter.addField("ismainpostsu");
        tableValueSetter.addField("companysu");
        tableValueSetter.addField("departmentsu");
        tableValueSetter.addField("positionsu");
        tableValueSetter.addField("stpositionsu");
        tableValueSetter.addField("jobsu");
        tableValueSetter.addField("postpatternsu");
        tableValueSetter.addField("joblevelsu");
        tableValueSetter.addField("jobgradesu");
        tableValueSetter.addField("cadrecategorysu");

        List<String> fields = tableValueSetter.getFields();

        // 分录字段名去掉后缀“su”即为源字段名
        Arrays.stream(objects).forEachOrdered(dy -> {
            // Dropping the last two characters maps an entry field to its source field, so
            // "companysu" reads "company" and "jobgradesu" reads "jobgrade".
            tableValueSetter.addRow(fields.stream().map(field -> this.getValue(dy,field.substring(0,field.length()-2))).toArray());
        });
        model.batchCreateNewEntryRow("dispbatchsuspend", tableValueSetter);
        model.endInit();
        this.getView().updateView("dispbatchsuspend");
    }

    /**
     * Both branches open soebs_tempreview inside "dispatchpreviewfileflex", store its page id, and
     * reset the disptxt_tag flag to "false".
     */
    private void showDispPreview(Boolean generateFlag) {
        Object template = this.getModelVal("dispbattemplate");
        if(Objects.isNull(template)) {
            this.getView().setVisible(Boolean.TRUE,"dispatchpreviewfileflex");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soebs_tempreview");
            this.getView().getPageCache().put("disptxt_tag", String.valueOf(false));
            // Without a template the map uses id 0 and generateFlag true, and it is not cached
            // under "dispatchpreviewflex".
            formShowParameter.setCustomParams(generateTemplateMap(0L, true));
            formShowParameter.getOpenStyle().setTargetKey("dispatchpreviewfileflex");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            this.getView().getPageCache().put("soebs_tempreview", formShowParameter.getPageId());
            this.getView().showForm(formShowParameter);
        }else {
            this.getView().setVisible(Boolean.TRUE,"dispatchpreviewfileflex");
            //调取发文模板信息
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soebs_tempreview");
            this.getView().getPageCache().put("disptxt_tag", String.valueOf(false));
            Map<String, Object> map = generateTemplateMap(((DynamicObject) template).getLong("id"), generateFlag);
            formShowParameter.setCustomParams(map);
            // Only this branch caches the map as JSON, and beforeDoOperation compares against that
            // cached copy later.
            this.getView().getPageCache().put("dispatchpreviewflex", JSONObject.toJSONString(map));
            formShowParameter.getOpenStyle().setTargetKey("dispatchpreviewfileflex");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            this.getView().getPageCache().put("soebs_tempreview", formShowParameter.getPageId());
            this.getView().showForm(formShowParameter);
        }
    }

    private void openFormSwitchStatus(String operationKey) {
        DynamicObject batch = this.getModel().getDataEntity();
        boolean flag = batch.getBoolean("outmsgexam");
        boolean oa = batch.getBoolean("outmsgoa");
        String billStatus = batch.getString("billstatus");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String dispBillStatus = batch.getString("dispbillstatus");
        // Without OA and with approval, the bill stays editable while billstatus is "A" or "G".
        // Without either, it stays editable only while dispbillstatus is "A". With OA, it becomes
        // read-only once dispbillstatus is "F" or "D".
        if (!oa) {
            if (flag) {
                if ("A".equals(billStatus) || "G".equals(billStatus)) {
                    parameter.setStatus(OperationStatus.EDIT);
                } else {
                    parameter.setStatus(OperationStatus.VIEW);
                }
            } else if("A".equals(dispBillStatus)){
                parameter.setStatus(OperationStatus.EDIT);
            } else {
                parameter.setStatus(OperationStatus.VIEW);
            }
        } else {
            parameter.setStatus("F".equals(dispBillStatus) || "D".equals(dispBillStatus) ? OperationStatus.VIEW : OperationStatus.EDIT);
        }
        // The refresh runs only for the listed operations, and the changed show parameter is then
        // cached on the view.
        if ("unsubmit".equals(operationKey)
                || "save".equals(operationKey)
                || "submit".equals(operationKey)
                || "customdiscard".equals(operationKey)
                || "completedisp".equals(operationKey)
                || "syncoa".equals(operationKey)){
            this.getView().invokeOperation("refresh");
        }
        this.getView().cacheFormShowParameter();
    }

    private String getModelLocaleString(String propName) {
        // The value is cast to OrmLocaleValue and must be non-null. An empty locale value returns
        // "", otherwise the current locale's text is returned.
        OrmLocaleValue localeString = (OrmLocaleValue)this.getModelVal(propName);
        if (!localeString.isEmpty()) {
            return localeString.getLocaleValue();
        }
        return "";
    }

    private String getModelDateString() {
         // A null dispatch date gives "", otherwise the date is formatted as yyyy-MM-dd under the
         // shared format's lock.
         Date val = (Date) this.getModelVal("dispbatchdate");
         if(Objects.isNull(val)) {
             return "";
         }
         synchronized (SIMPLE_DATE_FORMAT) {
             return SIMPLE_DATE_FORMAT.format(val);
         }
    }

    private String getDispRichText() {
        // The preview page id comes from the page cache. The entity id check ensures the editor is
        // read only from a soebs_tempreview page, and any other case returns "".
        String pageId = this.getPageCache().get("soebs_tempreview");
        if (StringUtils.isNotBlank(pageId)) {
            IFormView view = this.getView().getView(pageId);
            if ("soebs_tempreview".equals(view.getEntityId())) {
                RichTextEditor richTextEditor = (RichTextEditor)this.getView().getView(pageId).getControl("emailrichtext");
                LOG.info("getDispRichText context is {}",richTextEditor.getText());
                return richTextEditor.getText();
            }
        }
        return "";
    }

    private Object getValue(DynamicObject dy,String field ) {
        // A basedata value is replaced by its id, so "company" yields the value of "company.id";
        // plain values pass through unchanged.
        if(dy.get(field) instanceof DynamicObject){
            return dy.get(field+".id");
        }else {
            return dy.get(field);
        }
    }
    private void changePositionName(DynamicObject returnDatum) {
        StringBuilder builder =new StringBuilder();
        // The position text is produced by the application service from the returned row.
        dispActivityBillApplicationService.generatePositionName(builder,returnDatum);
        String aPositionName = builder.toString();
        long waitDispId = returnDatum.getLong("waitdisp");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dispbatchapprem");
        entryEntity.forEach(obj->{
            long waitDispIdOfApprem = obj.getLong("waitdisp");
            if (waitDispId == waitDispIdOfApprem) {
                // seq is 1-based while setValue takes a 0-based row index, so seq 3 writes row 2.
                int seq = obj.getInt("seq") - 1;
                this.getModel().setValue("apositionname", aPositionName, seq);
                this.getModel().setValue("postype",returnDatum.get("postype"),seq);
                this.getModel().setValue("ismainpost", returnDatum.getString("ismainpost"),seq);
                this.getModel().setValue("company",returnDatum.getDynamicObject("company"), seq);
                this.getModel().setValue("adminorg", returnDatum.getDynamicObject("adminorg"),seq);
                String postpattern = returnDatum.getString("postpattern");
                this.getModel().setValue("postpattern",postpattern,seq);
                // Only the property for the returned post pattern is written: "1" position, "2"
                // job, "0" stposition. The other two keep their earlier values.
                if("1".equals(postpattern)) {
                    this.getModel().setValue("position",returnDatum.getDynamicObject("position"),seq);
                }else if("2".equals(postpattern)){
                    this.getModel().setValue("job",returnDatum.getDynamicObject("job"),seq);
                }else if("0".equals(postpattern)){
                    this.getModel().setValue("stposition",returnDatum.getDynamicObject("stposition"),seq);
                }
                this.getModel().setValue("joblevel",returnDatum.getDynamicObject("joblevel"), seq);
                this.getModel().setValue("jobgrade",returnDatum.getDynamicObject("jobgrade"),seq);
                this.getModel().setValue("cadrecategory",returnDatum.getDynamicObject("cadrecategory"),seq);
            }

        });
    }

    private boolean compareMaps(Map<String, Object> map1, Map<String, Object> map2) {
        // Only keys present in map1, the cached preview map, are checked, so keys that exist only
        // in the rebuilt map are ignored.
        for (Map.Entry<String, Object> entry : map1.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ("richtext".equals(key)) {
                continue;
            }
            if ("appreminfo".equals(key)) {
                List<Map<String, String>> value1 = (List)value;
                List<Map<String, String>> value2 = (List)map2.get(key);
                if(!compareLists(value1, value2)) {
                    return false;
                }
                continue;
            }
            // Values match when equal or when their strings match. A cached JSON Integer 12 and a
            // rebuilt Long 12 both give "12", so a template id survives the JSON round trip.
            if (!map2.containsKey(key) ||
                    (!map2.get(key).equals(value) && !map2.get(key).toString().equals(value.toString()))) {
                return false;
            }
        }
        return true;
    }


    private boolean compareLists(List<Map<String, String>> list1, List<Map<String, String>> list2) {
        // Two null lists are equal, while exactly one null list is a difference.
        if (list1 == null && list2 == null) {
            return true;
        }
        if (list1 == null || list2 == null) {
            return false;
        }
        // 过滤掉null值
       List<Map<String, String>> flist1 = filterNullValues(list1);
       List<Map<String, String>> flist2 = filterNullValues(list2);

       // Rows are compared pairwise by index after null values are dropped, so the same rows in a
       // different order count as changed.
       if (flist1.size() != flist2.size()) {
            return false;
        }
        return IntStream.range(0, flist1.size())
                .allMatch(i -> mapEquals(flist1.get(i), flist2.get(i)));
    }

    private List<Map<String, String>> filterNullValues(List<Map<String, String>> list) {
        // 过滤掉null值
        List< Map<String, String>> filteredList = Lists.newArrayListWithCapacity(10);
        // Each row map is rebuilt without null-valued entries. A map of {"aposition": null}
        // therefore equals one that lacks the key.
        list.forEach(map ->{
            Map< String, String> filteredMap = map.entrySet().stream()
                    .filter(entry -> entry.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            Map.Entry::getValue,
                            (a, b) -> b,
                            () ->Maps.newHashMapWithExpectedSize(16 ) ));
            filteredList.add(filteredMap);
        });
        return filteredList;
    }

    private boolean mapEquals(Map< String, String> map1, Map< String, String> map2) {
        // 比较 map
        return map1.keySet().equals(map2.keySet()) &&
                map1.entrySet().stream()
                        .allMatch(entry -> entry.getValue().equals(map2.get(entry.getKey())));
    }

    private void setTimeLable() {
        // Creation and modification times are formatted for soecadm_dispbatch by
        // HRInteDateTimeUtil and shown in the two labels.
        Date createTime = (Date) getModel().getValue("createtime");
        Label createtimelabel = getView().getControl("createtimelabel");
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_dispbatch", "createtime", createTime));

        Date modifyTime = (Date) getModel().getValue("modifytime");
        Label modifylabel = getView().getControl("modifytimelabel");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_dispbatch", "modifytime", modifyTime));
    }

    private List<String>  getRepeatAppRemPer(List<DynamicObject> waitDispList){
        // A null or empty list yields an immutable empty list.
        if (ObjectUtils.isEmpty(waitDispList)) {
            return Collections.emptyList();
        }

        List<String>  resList = new ArrayList<>(waitDispList.size());
        /*
          人员姓名与人员工号对应的map
         */
        Map<String,String> fullNameMap = new HashMap<>(waitDispList.size());
        // Rows without a person number are skipped. The first number seen for each name is
        // recorded, and a later row with the same name but another number adds the name.
        for (DynamicObject waitDisp : waitDispList) {
            String fullName = waitDisp.getString("appremper.name");
            String fullNumber = waitDisp.getString("appremper.person.number");
            if (ObjectUtils.isEmpty(fullNumber)) {
                continue;
            }
            // Rows (A,001), (A,001), (B,002), (A,003) give ["A"]. With three different numbers for
            // one name, the name is added twice, which does not affect the contains test.
            if (fullNameMap.containsKey(fullName)){
                //如果工号和姓名都相同则认为是同一个人
                if (!fullNameMap.get(fullName).equals(fullNumber)) {
                    resList.add(fullName);
                }
                continue;
            }
            fullNameMap.put(fullName,fullNumber);
        }
        return resList;
    }

    private void uploadWordFile(String entityId,String pkId,String dateString,String billNo ,String num,String dispTitle ){
        long templateId=((DynamicObject) this.getModelVal("dispbattemplate")).getLong("id");
        LOG.info("word create param {}",templateId);
        // The left part of the pair is the Word template id passed to DownLoadWordBO. The right
        // part lists the template's placeholder keys.
        Pair<Long, List<String>> queryTpl =
                downLoadWordDomainService.queryTpl(BizScenarioEnum.ISSUE_DOCUMENT, templateId);
        // When no Word template is found, only a warning is logged and the user is not notified.
        if (queryTpl == null) {
            LOG.warn("word create fail,queryTpl is null, param{}", templateId);
            return ;
        }
        //获取word模板所需的数据
        Map<String, Object> objectMap = generateTemplateMap(templateId, false);
        List<WordDownParam> wordDownParams = dispatchWordService.generateWordNeedMap(objectMap);
        if (wordDownParams.isEmpty()) {
            LOG.error("word create fail,wordDownParams is empty");
            this.getView().showTipNotification(ResManager.loadKDString("Word生成失败，如需下载Word文件，请联系管理员。", "DispBatchEdit_WORD1", "sihc-soecadm-formplugin", new Object[0]));
            return;
        }
        //这边定制化处理有特定格式的参数，其余按默认样式展示
        List<String> right = queryTpl.getRight();
        // Four placeholder keys (number, title, signing unit, signing date) get an extra parameter
        // with a fixed font and size, and type "1". Every other key is skipped here.
        for (String key:right){
            WordDownParam wordDownParam=new WordDownParam();
            if ("发文文号".equals(key)){
                String value = getModelLocaleString("dispbatchnumber");
                wordDownParam.setValue(value);
                wordDownParam.setFontSize(16);
                wordDownParam.setFontFamily("仿宋");
            }else if ("发文标题".equals(key)){
                wordDownParam.setValue(dispTitle);
                wordDownParam.setFontSize(22);
                wordDownParam.setFontFamily("宋体");
                wordDownParam.setBold(true);
            }else if ("落款单位".equals(key)){
                String value = getModelLocaleString("dispbatchorg");
                wordDownParam.setValue(value);
                wordDownParam.setFontSize(16);
                wordDownParam.setFontFamily("仿宋");
            }else if ("落款日期".equals(key)){
                String value = (this.getModelDateString());
                wordDownParam.setValue(value);
                wordDownParam.setFontSize(16);
                wordDownParam.setFontFamily("仿宋");
            }else{
                continue;
            }
            wordDownParam.setKey(key);
            wordDownParam.setType("1");
            wordDownParams.add(wordDownParam);
            LOG.info("downLoadWordDomainService.downLoadFile param{}",wordDownParam.toString());
        }

        String wordFileName = String.join("-",dispTitle, dateString, num)+".docx";
        //调接口生成word
        DownLoadWordBO downLoadWordBO = new DownLoadWordBO(queryTpl.getLeft(),
                wordFileName,(Long) this.getModel().getDataEntity().getPkValue(), billNo,wordDownParams);
        downLoadWordBO.setBizScenario(BizScenarioEnum.ISSUE_DOCUMENT);
        LOG.info("downLoadWordDomainService.downLoadFile param{}",downLoadWordBO.toString());
        List<Map<String, Object>> loadFile= downLoadWordDomainService.downLoadFile(Collections.singletonList(downLoadWordBO));
        //将word关联到附件面板，需要保存附件面板了，不用操作保存
        if (!loadFile.isEmpty() && loadFile.get(0).containsKey("data")) {
            Map<String, Object> result = loadFile.get(0);
            int code = (int) result.get("code");
            String errMsg = (String) result.get("errMsg");
            if (DownLoadResultEnum.SUCCESS.getCode() == code) {
                DownLoadResultBO data = (DownLoadResultBO) result.get("data");
                String filePath=data.getFilePath();
                int fileSize = data.getFileSize();
                // A successful call with an empty path or a zero size still counts as a failure
                // and attaches nothing.
                if (StringUtils.isEmpty(filePath) || fileSize==0){
                    this.getView().showTipNotification(ResManager.loadKDString("Word生成失败，如需下载Word文件，请联系管理员。", "DispBatchEdit_WORD1", "sihc-soecadm-formplugin", new Object[0]));
                    return;
                }
                // The generated .docx is recorded in "attachmentpanelapn" under the localized
                // dispatch file label.
                bosAttachmentService.saveAttachmentInfo(filePath, entityId, pkId,
                        wordFileName, String.valueOf(fileSize),"attachmentpanelapn",  ResManager.loadKDString("拟稿发文文件", "DispBatchEdit_0", "sihc-soecadm-formplugin", new Object[0]),1);
            }else {
                LOG.error(" downLoadWordDomainService.downLoadFile fail code {}", code);
                LOG.error(" downLoadWordDomainService.downLoadFile fail errMsg {}", errMsg);
                this.getView().showTipNotification(ResManager.loadKDString("Word生成失败，如需下载Word文件，请联系管理员。", "DispBatchEdit_WORD1", "sihc-soecadm-formplugin", new Object[0]));
            }
        }
    }

}
