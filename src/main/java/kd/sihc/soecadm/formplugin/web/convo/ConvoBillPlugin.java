package kd.sihc.soecadm.formplugin.web.convo;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.sihc.soecadm.business.queryservice.convo.IConvoQueryService;
import kd.sihc.soecadm.business.queryservice.convo.impl.ConvoQueryService;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

/**
 * <p> 功能描述 任职谈话Plugin
 */
public class ConvoBillPlugin extends ConvoPersonComPlugin {

    private static final IConvoQueryService convoQueryService = new ConvoQueryService();

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        DynamicObject convo = convoQueryService.getConvoById((Long) pkId);
        // When no record is found, status and caption are left as the caller set them.
        if (convo != null) {
            // Any status other than "0" opens the bill read-only and, unless "openfromrec" is given,
            // releases the "modify" lock on this record.
            String activityStatus = convo.getString("activitystatus");
            // 非待办
            if (!"0".equals(activityStatus)) {
                // 设置为查看态
                formShowParameter.setStatus(OperationStatus.VIEW);
                // 清除锁
                if (formShowParameter.getCustomParam("openfromrec") == null) {
                    MutexHelper.release("soecadm_convo", "modify", pkId.toString());
                }
            }
            //带有openfromrec参数时以编辑态打开
            if (formShowParameter.getCustomParam("openfromrec") != null) {
                // This check runs after the status check, so openfromrec reopens the bill for
                // editing even when the talk is no longer pending; its lock is then kept above.
                formShowParameter.setStatus(OperationStatus.EDIT);
            }
            //设置单据标题
            formShowParameter.setCaption(ResManager.loadKDString("任职谈话-%s", "ConvoBillPlugin_0",
                    "sihc-soecadm-formplugin", new Object[]{convo.getString("fullname")}));
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Label label = this.getControl("activitytitleap");
        label.setText(ResManager.loadKDString("任职谈话", "ConvoBillPlugin_1",
                "sihc-soecadm-formplugin", new Object[0]));
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any successful operation whose key contains "compl" switches the page to view status and
        // reloads it, so the completed talk is shown read-only.
        if (operateKey.contains("compl") && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().invokeOperation("refresh");
        }
    }
}
