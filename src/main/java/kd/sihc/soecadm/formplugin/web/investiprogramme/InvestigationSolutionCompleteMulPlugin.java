/*
 * Modal form opened from the list to complete several investigation solutions at once, using the
 * ids passed in "successPkIds". While binding, it loads those solutions, sorts them by modifytime
 * with the newest first, and fetches the activity node configuration for each solution. It then
 * hides method fields that no solution has a workflow for, disables method fields row by row, and
 * writes one entry row per solution in the same sorted order. Before each operation it sets
 * skip_status_validate and checks attachments. On success it forwards the same operation key to
 * the parent view, along with the serialized entity, the attachment JSON and op_is_pop.
 */
package kd.sihc.soecadm.formplugin.web.investiprogramme;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soebs.common.util.OperateResultRecordLog;
import kd.sihc.soecadm.business.application.service.activity.ActivityNodeConf;
import kd.sihc.soecadm.business.application.service.activity.ActivityPlugRemoveService;
import kd.sihc.soecadm.business.queryservice.InvestigationSolutionQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.inv.InvMethodActivityConfig;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;

import org.apache.commons.collections4.MapUtils;

/**
 * 多选考察方案完成插件
 */
public class InvestigationSolutionCompleteMulPlugin extends HRDynamicFormBasePlugin implements AttachmentCheck, OperateResultRecordLog {
    private static final InvestigationSolutionQueryService invSolutionQueryService =
            ServiceFactory.getService(InvestigationSolutionQueryService.class);
    private static final ActivityPlugRemoveService plugRemoveService = ServiceFactory.getService(ActivityPlugRemoveService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //考察方案id
        List<Long> successLongPkIds = (List<Long>) formShowParameter.getCustomParam("successPkIds");
        setNameLabel(successLongPkIds);
    }

    /**
     * The override is empty and does not call super, so the parent class's afterBindData logic
     * does not run for this form.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * 设置单据编号单据名称
     */
    private void setNameLabel(List<Long> successLongPkIds) {
        DynamicObject[] invSolutionObjs = invSolutionQueryService.listInvestigationSolutionObjs(successLongPkIds);

        //按修改时间倒排序
        DynamicObject[] sortInvSolutionObjs = Arrays.stream(invSolutionObjs)
                .sorted(Comparator.comparing((DynamicObject obj) -> obj.getDate("modifytime")).reversed())
                .toArray(DynamicObject[]::new);

        Map<Long, String> invMap = InvMethodActivityConfig.getInvMethodActivityMap();

        List<Long> activityIds = InvMethodActivityConfig.getInvActivityList();
        // The result maps each solution id to a map from activity id to its node configuration.
        Map<Long, Map<Long, ActivityNodeConf>> activityGroupIns = plugRemoveService.getActivityGroupIns(Arrays.asList(sortInvSolutionObjs), activityIds);
        // Whole columns are hidden first, and then individual rows are disabled.
        hiddenNoExistActivityMethod(sortInvSolutionObjs, activityGroupIns);

        disableActivityMethod(sortInvSolutionObjs, invMap, activityGroupIns);

        setEntryReviewObjectValue(sortInvSolutionObjs);
    }

    /**
     * 如果某些考察方式活动没定义节点就隐藏
     * 如果某些考察方式活动不是工作流运行节点或是必点节点，该行对应字段不可编辑
     */
    private void disableActivityMethod(DynamicObject[] sortInvSolutionObjs, Map<Long, String> invMap,
                                       Map<Long, Map<Long, ActivityNodeConf>> activityGroupIns) {
        for (int i = 0; i < sortInvSolutionObjs.length; i++) {
            DynamicObject curLineObj = sortInvSolutionObjs[i];
            long curLineId = curLineObj.getLong("id");
            for (Map.Entry<Long, String> entry : invMap.entrySet()) {
                Long activityId = entry.getKey();
                Map<Long, ActivityNodeConf> activityConfig = activityGroupIns.get(curLineId);
                String fieldKey = entry.getValue();
                // A solution with no configuration at all is skipped, which leaves its fields
                // visible and enabled.
                if (MapUtils.isEmpty(activityConfig)) {
                    continue;
                }
                ActivityNodeConf activityNodeConf = activityConfig.get(activityId);
                if (activityNodeConf == null) {
                    // A missing node hides the field for the whole form, not just this row.
                    getView().setVisible(Boolean.FALSE, fieldKey);
                } else {
                    // A field stays editable only for a workflow run node that is not mandatory;
                    // for example, a run node marked mandatory, or any node that is not a run
                    // node, has row i disabled.
                    if (activityNodeConf.isWfRunNode() && !activityNodeConf.isMust()) {
                        continue;
                    }
                    getView().setEnable(Boolean.FALSE, i, fieldKey);
                }
            }
        }
    }

    /**
     * 所有考察方案都不存在活动流程的考察方式隐藏
     */
    private void hiddenNoExistActivityMethod(DynamicObject[] sortInvSolutionObjs,
                                             Map<Long, Map<Long, ActivityNodeConf>> activityGroupIns) {
        Map<Long, String> invMap = InvMethodActivityConfig.getInvMethodActivityMap();
        // Every method field starts as a candidate for hiding; the capacity of 5 is only the
        // initial size.
        List<String> noExistInvMethodKey = Lists.newArrayListWithCapacity(5);
        noExistInvMethodKey.addAll(invMap.values());
        for (DynamicObject curLineObj : sortInvSolutionObjs) {
            long curLineId = curLineObj.getLong("id");
            for (Map.Entry<Long, String> entry : invMap.entrySet()) {
                Long activityId = entry.getKey();
                Map<Long, ActivityNodeConf> activityConfig = activityGroupIns.get(curLineId);
                String fieldKey = entry.getValue();
                if (MapUtils.isEmpty(activityConfig)) {
                    continue;
                }
                ActivityNodeConf activityNodeConf = activityConfig.get(activityId);
                // A field is kept once at least one solution has a node for its activity with an
                // existing workflow; otherwise it stays in the hide list.
                if (activityNodeConf != null) {
                    //只要有1个存在活动流程，则不隐藏
                    if (activityNodeConf.isWfExist()) {
                        // remove(Object) drops only the first matching key from the list.
                        noExistInvMethodKey.remove(fieldKey);
                    }
                }
            }
        }
        //为某个活动完全没配置节点的组织不显示
        for (String fieldKey : noExistInvMethodKey) {
            getView().setVisible(Boolean.FALSE, fieldKey);
        }
    }

    /**
     * 给结果弹框的分录赋值
     */
    private void setEntryReviewObjectValue(DynamicObject[] activityObjs) {
        TableValueSetter tableValueSetter = new TableValueSetter();
        // Each pass adds one value per field, so the n-th sorted solution becomes entry row n.
        for (DynamicObject activity : activityObjs) {
            tableValueSetter.addField("fullname", new Object[]{activity.getString("fullname")});
            tableValueSetter.addField("fullnumber", new Object[]{activity.getString("fullnumber")});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All rows are created in one batch call on the concrete model class.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // skip_status_validate is set on every operation, before the attachment check can return
        // early.
        source.getOption().setVariableValue("skip_status_validate", "1");
        //附件数量检查
        boolean upload = attachmentUploadCheck(this.getView(), args);
        // When the attachment check returns true, the method returns before op_is_pop is set.
        if (upload) {
            return;
        }
        if ("donothing_complete".equals(operateKey)) {
            OperateOption option = source.getOption();
            option.setVariableValue("op_is_pop", "1");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Failures are logged before the success check, so failed operations are recorded too.
        recordFailLog(args, operate, getView());
        if (args.getOperationResult().isSuccess()) {
            AttachmentPanel panel = this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = panel.getAttachmentData();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("pop_data_entity", DataEntitySerializer.serializerToString(dataEntity));
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
            // op_is_pop tells the parent list not to reopen a completion form when it handles the
            // forwarded operation.
            operateOption.setVariableValue("op_is_pop", "1");
            this.getView().getParentView().invokeOperation(operateKey, operateOption);
        }
    }
}
