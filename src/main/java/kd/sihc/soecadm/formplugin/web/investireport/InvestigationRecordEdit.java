/*
 * Drives the editor of an investigation record bill: it decides whether the bill opens read-only
 * or editable, and it mirrors per-method verification sub-records into the form. Before and after
 * binding, a runtime activity configuration decides which check types are selected. Selected types
 * get their fields and attachments loaded from the sub-check service, and unselected types are
 * hidden and cleared. Evaluator counts (internal plus external, at most 500) are checked both on
 * edits and before save, save_rec, finish_invrecord_edit and newextentry. After a successful save
 * or finish, the fields and attachments of each permitted check type are written back to its
 * sub-record. The page cache carries permission results and one-shot flags between these events.
 */
package kd.sihc.soecadm.formplugin.web.investireport;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.application.service.attachment.BosAttachmentService;
import kd.sihc.soecadm.business.application.service.activity.ActivityPlugRemoveService;
import kd.sihc.soecadm.business.application.service.activity.RuntimeActivityConf;
import kd.sihc.soecadm.business.application.service.subcheck.form.SubCheckCommonApplicationService;
import kd.sihc.soecadm.business.domain.investireport.service.InvRecordDomainService;
import kd.sihc.soecadm.business.formservice.demeval.DemEvalService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;
import kd.sihc.soecadm.common.enums.inv.InvMethodActivityConfig;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.StringUtils;

/**
 * 考察纪实编辑
 */
public class InvestigationRecordEdit extends HRCoreBaseBillEdit implements UploadListener {

    /**
     * Used only to log failures while rewriting attachment URLs before they are uploaded to a
     * sub-check record.
     */
    private static final Log logger = LogFactory.getLog(InvestigationRecordEdit.class);

    /**
     * Reads and writes the sub-check activity record that belongs to a check type and the bill's
     * appremregid value.
     */
    SubCheckCommonApplicationService subCheckCommonApplicationService =
            ServiceFactory.getService(SubCheckCommonApplicationService.class);

    BosAttachmentService bosAttachmentService = ServiceFactory.getService(BosAttachmentService.class);

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        AttachmentPanel arcVerAttachmentPanel = (AttachmentPanel) this.getView().getControl("arcverattachment");
        AttachmentPanel repVerAttachmentPanel = (AttachmentPanel) this.getView().getControl("repverattachment");
        AttachmentPanel solVerAttachmentPanel = (AttachmentPanel) this.getView().getControl("solverattachment");
        AttachmentPanel comVerAttachmentPanel = (AttachmentPanel) this.getView().getControl("comverattachment");
        arcVerAttachmentPanel.addUploadListener(this);
        repVerAttachmentPanel.addUploadListener(this);
        solVerAttachmentPanel.addUploadListener(this);
        comVerAttachmentPanel.addUploadListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = showParameter.getPkId();
        String selectProperties = "activitystatus,fullname";
        DynamicObject dynamicObject =
                HRBaseServiceHelper.create("soecadm_invrecord").queryOriginalOne(selectProperties, pkId);

        if (dynamicObject != null) {
            // Any activity status other than "0" opens the bill read-only. Unless openfromrec is
            // given, the modify lock taken for this pkId is released, so the bill does not stay
            // locked while only viewed.
            if (!HRStringUtils.equals(dynamicObject.getString("activitystatus"), "0")) {
                showParameter.setStatus(OperationStatus.VIEW);
                if (showParameter.getCustomParam("openfromrec") == null) {
                    MutexHelper.release("soecadm_invrecord", "modify", pkId.toString());
                }
            }

            // 从纪实记录打开时可编辑
            if (showParameter.getCustomParam("openfromrec") != null) {
                // This runs after the status check, so openfromrec always ends in EDIT, even for
                // an activity status other than "0". In that case the modify lock is not released
                // above.
                showParameter.setStatus(OperationStatus.EDIT);
            }

            String fullName = dynamicObject.getString("fullname");
            // The localized pattern takes the record's full name, so fullname "ABC" gives the
            // caption "考察纪实-ABC".
            String caption =
                    String.format(ResManager.loadKDString("考察纪实-%s", "InvestigationRecordEdit_3", "sihc-soecadm-formplugin", new Object[0]),
                            fullName);
            showParameter.setCaption(caption);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setInvMethodOptAndFlexSelect(this.getView());

        Map<Long, String> invMap = InvMethodActivityConfig.getInvMethodActivityMap();
        for (String checkType : invMap.values()) {
            // The cached "true" or "false" string is the baseline that updateSubCheck4Activity
            // compares with after a save or finish, to detect a permission change made while the
            // bill was open. The flex panel of a type is disabled when the permission is missing.
            boolean checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "soecadm", SubCheckAreaEnum.getEntityName(checkType), "4715a0df000000ac");
            getPageCache().put(checkType, String.valueOf(checkPermission));
            this.getView().setEnable(checkPermission, new String[] {checkType + "flex"});
        }

        // The external evaluator panel is shown only when setexternaleval is "1".
        boolean isExtEval = "1".equals(this.getModel().getDataEntity(true).getString("setexternaleval"));
        getView().setVisible(isExtEval, "extevaluatorap");
        // The first call of isHasReadDemEval stores a cache flag and returns false, so initDemEval
        // runs on the first bind only and not on later rebinds such as the refresh after a save.
        if (!isHasReadDemEval()) {
            INV_RECORD_DOMAIN_SERVICE.initDemEval(this.getModel().getDataEntity(true), this.getView());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setInvMethodOptAndFlexSelect(this.getView());

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];

        // 集体民主评议
        if ("demappr".equals(name) && !((boolean) changeData.getNewValue())) {
            // 清空集体民主评议附件
            AttachmentPanel demattachment = (AttachmentPanel) this.getControl("demattachment");
            List<Map<String, Object>> attachmentData = demattachment.getAttachmentData();
            for (Map<String, Object> attachmentDatum : attachmentData) {
                demattachment.remove(attachmentDatum);
            }
            // 清空集体民主评议相关字段
            clearDemValFieldValue();
        } else if ("invconver".equals(name) && !((boolean) changeData.getNewValue())) {
            // 清空考察情况意见书附件
            AttachmentPanel demattachment = (AttachmentPanel) this.getControl("invattachment");
            // The panel key here is invattachment, not "invconver" plus "attachment", which is why
            // removeAttachment cannot be used. The same holds for solopinion and solattachment
            // below.
            List<Map<String, Object>> attachmentData = demattachment.getAttachmentData();
            for (Map<String, Object> attachmentDatum : attachmentData) {
                demattachment.remove(attachmentDatum);
            }
        } else if ("solopinion".equals(name) && !((boolean) changeData.getNewValue())) {
            // 清空任前公示附件
            AttachmentPanel demattachment = (AttachmentPanel) this.getControl("solattachment");
            List<Map<String, Object>> attachmentData = demattachment.getAttachmentData();
            for (Map<String, Object> attachmentDatum : attachmentData) {
                demattachment.remove(attachmentDatum);
            }
        } else if ("arcver".equals(name) && !((boolean) changeData.getNewValue())) {
            // 清空干部报告附件
            removeAttachment(name);
        } else if ("comver".equals(name) && !((boolean) changeData.getNewValue())) {
            // 清空谈话提醒告诫意见附件
            removeAttachment(name);
        } else if ("repver".equals(name) && !((boolean) changeData.getNewValue())) {
            // 清空报告个人有关事项附件
            removeAttachment(name);
        } else if ("solver".equals(name) && !((boolean) changeData.getNewValue())) {
            // 清空解决建议及整改情况说明附件
            removeAttachment(name);
        } else if ("mulpersonfield".equals(name)) {
            // 内部加外部评价者 不能大于500
            DynamicObjectCollection extEvaluatorEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("extevaluatorentity");
            // Example: 450 internal plus 60 external evaluators is 510, which is over 500, so a
            // tip is shown and the field is reset to its old value. That reset raises this event
            // again with the old count.
            MulBasedataDynamicObjectCollection mulPersonField =
                    (MulBasedataDynamicObjectCollection) this.getModel().getValue("mulpersonfield");
            if (mulPersonField.size() + extEvaluatorEntity.size() > 500) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("最多可选择%d个内部加外部评价者。", "DemEvalBillPlugin_4", "sihc-soecadm-formplugin", new Object[0]), 500));
                this.getModel().setValue("mulpersonfield", changeData.getOldValue());
            }
        } else if ("setexternaleval".equals(name)) {
            // 是否设置外部评价为是->否 且外部评价明细中有值
            DynamicObjectCollection extEvaluatorEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("extevaluatorentity");
            // isShouldReturn consumes the one-shot flag, which is set when code itself changes
            // setexternaleval. In that case, or when there are no external rows, only the panel
            // visibility follows the new value and no prompt appears.
            if (this.isShouldReturn("changeSetExternalEval") || CollectionUtils.isEmpty(extEvaluatorEntity)) {
                this.getView().setVisible(changeData.getNewValue().equals("1"), "extevaluatorap");
                return;
            }
            // The answer arrives in confirmCallBack under the id changeSetExternalEval.
            this.getView().showConfirm(
                    ResManager.loadKDString("切换不需要外部评价者后，将清空外部评价者相关信息，是否确认切换？", "DemEvalBillPlugin_7", "sihc-soecadm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeSetExternalEval"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("changeSetExternalEval".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("extevaluatorentity");
                this.getView().setVisible(false, "extevaluatorap");
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // The flag has to be stored before setValue, because setValue raises
                // propertyChanged for setexternaleval. Without the flag, that handler would ask
                // again while rows still exist.
                this.getPageCache().put("changeSetExternalEval", "1");
                this.getModel().setValue("setexternaleval", "1");
                this.getView().setVisible(true, "extevaluatorap");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey) || "save_rec".equals(operateKey) || "finish_invrecord_edit".equals(operateKey)) {
            DynamicObjectCollection extEvaluatorEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("extevaluatorentity");
            if (CollectionUtils.isEmpty(extEvaluatorEntity)) {
                // A plain save passes with no external rows. save_rec and finish require at least
                // one row when setexternaleval is "1".
                if (!"save".equals(operateKey) && "1".equals(this.getModel().getDataEntity(true).getString("setexternaleval"))) {
                    // 设置为需要时判断
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请添加外部评价者。", "DemEvalBillPlugin_11", "sihc-soecadm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            } else {
                // A non-empty result means invalid external evaluators. A one-line message such as
                // "a" goes to a tip, while "a\r\nb" splits into 2 lines and goes to a message box.
                String outPersons = DEMEVAL_SERVICE.checkOutPersons(extEvaluatorEntity);
                if (HRStringUtils.isNotEmpty(outPersons)) {
                    if (outPersons.split("\r\n").length == 1) {
                        this.getView().showTipNotification(outPersons);
                    } else {
                        this.getView()
                                .showMessage(
                                        ResManager.loadKDString("操作失败", "EvalRelateSetOutPlugin_2", "sihc-soecadm-formplugin", new Object[0]),
                                        outPersons, MessageTypes.Default);
                    }
                    args.setCancel(true);
                    return;
                }
            }
            MulBasedataDynamicObjectCollection mulPersonField =
                    (MulBasedataDynamicObjectCollection) this.getModel().getValue("mulpersonfield");
            // Exactly 500 is allowed here, because the total is already final at save time.
            if (mulPersonField.size() + extEvaluatorEntity.size() > 500) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("最多可选择%d个内部加外部评价者。", "DemEvalBillPlugin_4", "sihc-soecadm-formplugin", new Object[0]), 500));
                args.setCancel(true);
            }
        }
        if ("newextentry".equals(operateKey)) {
            // 新增外部评价者时 评价者总数不能超过500
            DynamicObjectCollection extEvaluatorEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("extevaluatorentity");
            MulBasedataDynamicObjectCollection mulPersonField =
                    (MulBasedataDynamicObjectCollection) this.getModel().getValue("mulpersonfield");
            // The check uses >= because a new row adds one: 499 internal plus 1 external is 500,
            // and another row would make 501.
            if (mulPersonField.size() + extEvaluatorEntity.size() >= 500) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("最多可选择%d个内部加外部评价者。", "DemEvalBillPlugin_4", "sihc-soecadm-formplugin", new Object[0]), 500));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (Objects.isNull(operationResult)) {
            return;
        }
        boolean success = operationResult.isSuccess();
        if (success && ("save".equals(opKey) || "save_rec".equals(opKey))) {
            String kdString = ResManager.loadKDString("保存", "InvestigationRecordEdit_1", "sihc-soecadm-formplugin", new Object[0]);
            // For a save, the flag passed on is false and the permission code differs from the one
            // used for finish.
            updateSubCheck4Activity("4715a0df000000ac", kdString, false);
            this.getView().invokeOperation("refresh");
        }

        if (success && "finish_invrecord_edit".equals(opKey)) {
            String kdString = ResManager.loadKDString("完成考察纪实", "InvestigationRecordEdit_2", "sihc-soecadm-formplugin", new Object[0]);
            updateSubCheck4Activity("3FM8VDGOYM80", kdString, true);
            this.getView().invokeOperation("refresh");
            // After finishing, the form switches to view status.
            this.getView().setStatus(OperationStatus.VIEW);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        this.getView().getModel().getDataChanged();
        String changeDesc = this.getView().getModel().getChangeDesc();
        String kdString = ResManager.loadKDString("单据体分录行被删除", "InvestigationRecordEdit_4", "sihc-soecadm-formplugin", new Object[0]);
        if (HRStringUtils.equals(changeDesc, kdString)) {
            getModel().setDataChanged(false);
        }
    }

    private void removeAttachment(String name) {
        // The panel key is the field name plus "attachment", so "arcver" maps to arcverattachment.
        // Every attachment listed in that panel is removed.
        AttachmentPanel demattachment = (AttachmentPanel) this.getControl(name + "attachment");
        List<Map<String, Object>> attachmentData = demattachment.getAttachmentData();
        for (Map<String, Object> attachmentDatum : attachmentData) {
            demattachment.remove(attachmentDatum);
        }
    }

    /**
     * 设置考察方式、flex是否可见
     */
    private void setInvMethodOptAndFlexSelect(IFormView view) {
        // For each configured activity id, the runtime configuration decides the check field's
        // value from isSelect and its visibility from isHidden. The "verify" type is skipped.
        Map<Long, String> invMap = InvMethodActivityConfig.getInvMethodActivityMap();
        List<Long> activityIds = InvMethodActivityConfig.getInvActivityList();
        ActivityPlugRemoveService activityPlugRemoveService =
                ServiceFactory.getService(ActivityPlugRemoveService.class);
        Map<Long, RuntimeActivityConf> runtimeActivityConfMap =
                activityPlugRemoveService.queryRuntimeActivityNodeSuperOne(view.getModel().getDataEntity(true), activityIds);
        for (Long curActivityId : activityIds) {

            RuntimeActivityConf runtimeActivityConf = runtimeActivityConfMap.get(curActivityId);
            String checkType = invMap.get(curActivityId);
            if ("verify".equals(checkType)) {
                continue;
            }
            view.getModel().setValue(checkType, runtimeActivityConf.isSelect());
            view.setVisible(runtimeActivityConf.isHidden(), checkType);
            // 选中时加载子表数据，未选中时隐藏并清空
            if (runtimeActivityConf.isSelect()) {
                // The sub-record is looked up by check type and appremregid. If none exists, the
                // flex panel is shown with the fields left as they were.
                DynamicObject activity = subCheckCommonApplicationService.querySubCheck4ActivityByAppRemRegId(checkType,
                        (Long) this.getModel().getValue("appremregid"));
                view.setVisible(true, checkType + "flex");
                if (!HRObjectUtils.isEmpty(activity)) {
                    this.getModel().setValue(checkType + "verdate", activity.getDate("verdate"));
                    this.getModel().setValue(checkType + "verifier", activity.get("verifier"));
                    this.getModel().setValue(checkType + "conobs", activity.get("conobs"));
                    this.getModel().setValue(checkType + "versitexplan", activity.get("versitexplan"));

                    AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(checkType + "attachment");
                    // Attachments are read from the sub-check form mapped to this check type
                    // (panel attachmentpanelap) and bound to the local panel, so the user sees the
                    // sub-record's files.
                    List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments(
                            SubCheckCommonApplicationService.IMMUTABLE_MAP.get(checkType), activity.getLong("id"), "attachmentpanelap", true);
                    attachmentPanel.bindData(attachmentDatas);
                }
            } else {
                // An unselected type is hidden and its four fields are set to null, so no stale
                // values reach the next save.
                view.setVisible(false, checkType + "flex");
                this.getModel().setValue(checkType + "verdate", null);
                this.getModel().setValue(checkType + "verifier", null);
                this.getModel().setValue(checkType + "conobs", null);
                this.getModel().setValue(checkType + "versitexplan", null);
            }
        }
    }

    /**
     * 修改对应的考察纪实子表的信息
     */
    private void updateSubCheck4Activity(final String permId, final String saveOrFinishString, boolean flag) {
        // Rechecks the given permission for every check type in IMMUTABLE_MAP. For each permitted
        // type, the four fields are written through the sub-check service and the panel's
        // attachments are moved to the returned sub-record. Check types whose permission no longer
        // matches the value cached in beforeBindData are collected, and the user is warned once at
        // the end.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("verentryentity");
        List<String> permNames = Lists.newArrayListWithExpectedSize(entryEntity.size());
        for (Map.Entry<String, String> entry : SubCheckCommonApplicationService.IMMUTABLE_MAP.entrySet()) {
            String checkType = entry.getKey();
            // 无权限 保存直接不传了
            boolean checkPermission =
                    PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm",
                            SubCheckAreaEnum.getEntityName(checkType), permId);
            String oldcheckPermissionFlag = this.getPageCache().get(checkType);
            if (checkPermission) {
                Object verdate = this.getModel().getValue(checkType + "verdate");
                Object verifier = this.getModel().getValue(checkType + "verifier");
                Object conobs = this.getModel().getValue(checkType + "conobs");
                Object versitexplan = this.getModel().getValue(checkType + "versitexplan");
                Long id = subCheckCommonApplicationService.updateSubCheck4Activity(checkType, verdate, verifier, conobs, versitexplan,
                        (Long) this.getModel().getValue("appremregid"), flag);
                // An id of 0 means no sub-record was updated, so no attachments are uploaded. This
                // continue, and the one for an empty panel, also skip the permission comparison at
                // the end of the loop for that type.
                if (id == 0) {
                    continue;
                }
                String formId = entry.getValue();
                AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl(checkType + "attachment");
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                if (attachmentData.isEmpty()) {
                    continue;
                }
                for (Map<String, Object> attachmentDatum : attachmentData) {
                    try {
                        // especially remove the lastModified field
                        attachmentDatum.put("lastModified", null);
                        // Example: "x?path=%252Fa.pdf" is decoded to "x?path=%2Fa.pdf".
                        // getPathfromDownloadUrl then takes "%2Fa.pdf", decodes it to "/a.pdf" and
                        // passes it to dealPath. On failure the error is logged and that entry is
                        // uploaded with its original url.
                        attachmentDatum.put("url", getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(attachmentDatum.get("url")), "UTF-8")));
                    } catch (Exception ex) {
                        logger.error("InvestigationRecordEdit.attachmentData:", ex);
                    }
                }
                AttachmentServiceHelper.upload(formId, id, "attachmentpanelap", attachmentData);
                // 附件入库后清除bos_attachment里面的数据
                HRBaseServiceHelper hrBaseServiceHelper = HRBaseServiceHelper.create("bos_attachment");
                QFilter qFilter = new QFilter("fattachmentpanel", "=", checkType + "attachment");
                qFilter.and("finterid", "=", this.getModel().getDataEntity().getString("id"));
                hrBaseServiceHelper.deleteByFilter(new QFilter[] {qFilter});

            }
            // The comparison uses the string cached for this check type in beforeBindData.
            if (!oldcheckPermissionFlag.equals(String.valueOf(checkPermission))) {
                permNames.add(SubCheckAreaEnum.getName(checkType));
            }
        }
        // 保存时，有权限改变，提示用户
        if (!permNames.isEmpty()) {
            String permName = String.join("、", permNames);
            String format = String.format(
                    ResManager.loadKDString("您的“%s”权限已发生变更，%s后将无法更新该信息，请联系该活动负责人进行处理。", "InvestigationRecordEdit_0",
                            "sihc-soecadm-formplugin", new Object[0]),
                    permName, saveOrFinishString);
            // The message is informational only: it uses the OK option and registers no callback.
            this.getView().showConfirm(format, MessageBoxOptions.OK);
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        String key = evt.getCallbackKey();
        if (key.contains("attachment")) {
            String attachment = key.split("attachment")[0];
            DynamicObject activity =
                    subCheckCommonApplicationService.querySubCheck4ActivityByAppRemRegId(attachment, (Long) this.getModel().getValue("appremregid"));
            if (!HRObjectUtils.isEmpty(activity)) {
                Long id = activity.getLong("id");
                Object[] urls = evt.getUrls();
                if (((LinkedHashMap) urls[0]).containsKey("uid")) {
                    Object uid = ((LinkedHashMap) urls[0]).get("uid");
                    AttachmentServiceHelper.remove(SubCheckCommonApplicationService.IMMUTABLE_MAP.get(attachment), id, uid);
                }
            }
        }
    }

    private String getPathfromDownloadUrl(String url) throws IOException {
        // Takes the text after the first "path=", which is empty if there is none, URL-decodes it
        // and normalises it with dealPath for "attach".
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }

    private boolean isShouldReturn(String cacheFlag) {
        // Acts as a one-shot flag: a non-empty value is removed and true is returned, so only the
        // next check is skipped.
        String cacheFlagNotUpdate = getPageCache().get(cacheFlag);
        if (!HRStringUtils.isEmpty(cacheFlagNotUpdate)) {
            this.getPageCache().remove(cacheFlag);
            return true;
        }
        return false;
    }

    private void clearDemValFieldValue() {
        // The flag is stored before setexternaleval becomes "0", so the resulting propertyChanged
        // hides the panel without asking for confirmation.
        this.getPageCache().put("changeSetExternalEval", "1");
        this.getModel().setValue("mulpersonfield", null);
        this.getModel().setValue("setexternaleval", "0");
        this.getModel().deleteEntryData("extevaluatorentity");
    }

    /**
     * 记录进入单据是否已经读取过集体评议的情况
     */
    private boolean isHasReadDemEval() {
        // The first call on a page stores "1" and returns false. Every later call returns true.
        String cacheRead = this.getPageCache().get("cacheReadDemeval");
        if (HRStringUtils.isEmpty(cacheRead)) {
            this.getPageCache().put("cacheReadDemeval", "1");
            return false;
        }
        return true;
    }

    /**
     * Both services are resolved once, when the class is initialised, and are shared by all
     * instances.
     */
    private static final DemEvalService DEMEVAL_SERVICE = ServiceFactory.getService(DemEvalService.class);
    private static final InvRecordDomainService INV_RECORD_DOMAIN_SERVICE =
            ServiceFactory.getService(InvRecordDomainService.class);
}
