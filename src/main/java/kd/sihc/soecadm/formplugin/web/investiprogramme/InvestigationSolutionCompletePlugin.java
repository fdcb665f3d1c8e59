/*
 * Completes an investigation plan in a pop-up form and hands the result back to the view that
 * opened it. Before binding, a single plan id passed by the caller decides which method option
 * fields are hidden, checked or locked. Before each operation the status check is skipped,
 * attachments are checked, and the checked option fields are written into the plan's option
 * string. After a successful operation, the form's data entity and attachment list are serialized
 * into option variables, and the same operation key is run on the parent view.
 */
package kd.sihc.soecadm.formplugin.web.investiprogramme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soebs.common.util.OperateResultRecordLog;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;

/**
 * @Description 选择考察方案列表-完善考察方案
 */
public class InvestigationSolutionCompletePlugin extends HRDynamicFormBasePlugin implements InvestigationSolutionFormCommon, AttachmentCheck, OperateResultRecordLog {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The ids arrive as a custom show parameter. Option setup runs only when exactly one id
        // was passed, so with several plans the option fields keep their default state.
        List<Long> successLongPkIds = (List<Long>) formShowParameter.getCustomParam("successPkIds");
        if (successLongPkIds.size() == 1) {
            setInvMethodOptSelect(this.getView(), successLongPkIds.get(0));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        AbstractOperate abstractOperate = (AbstractOperate) args.getSource();
        String operateKey = abstractOperate.getOperateKey();
        // 跳过状态校验
        abstractOperate.getOption().setVariableValue("skip_status_validate", "1");
        boolean upload = attachmentUploadCheck(this.getView(), args);
        // 检查出错就不向下执行
        if (upload) {
            return;
        }
        if ("donothing_complete".equals(operateKey)) {
            abstractOperate.getOption().setVariableValue("op_is_pop", "1");
        }
        // 填充考察方案选项值
        setInvMethodOptionValue(dataEntity);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        AbstractOperate abstractOperate = (AbstractOperate) args.getSource();
        // Failures are logged before the success check, so a failed result is recorded even though
        // nothing is passed to the parent.
        recordFailLog(args, abstractOperate, getView());
        if (args.getOperationResult().isSuccess()) {
            // 获取附件数据集合
            AttachmentPanel attachmentpanelap = this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentpanelap.getAttachmentData();
            DynamicObject dataEntity = this.getModel().getDataEntity();

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("pop_data_entity", DataEntitySerializer.serializerToString(dataEntity));
            operateOption.setVariableValue("pop_attachment_data", SerializationUtils.toJsonString(attachmentData));
            operateOption.setVariableValue("op_is_pop", "1");

            // The parent runs the same operation key and gets the entity and attachments as
            // strings in these variables. op_is_pop is set to 1 here, just as beforeDoOperation
            // sets it for donothing_complete.
            this.getView().getParentView().invokeOperation(operateKey, operateOption);
        }
    }

    

}
