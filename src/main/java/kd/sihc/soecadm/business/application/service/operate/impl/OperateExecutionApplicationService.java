package kd.sihc.soecadm.business.application.service.operate.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.common.enums.convo.ConvoOperateEnum;
import kd.sihc.soecadm.common.enums.outaudit.OutAuditOperateEnum;

public class OperateExecutionApplicationService implements IOperateExecutionApplicationService {

    @Override
    public void convoOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view) {
        if (ConvoOperateEnum.INPUT.getCode().equals(operate.getOperateKey())) {
            openInputPage(view, "soecadm_convo", successPkIds, "convo_id", "soecadm_inpconvo_single",
                "soecadm_inpconvo_multi", "kd.sihc.soecadm.formplugin.web.convo.ConvoListPlugin");
        }
    }

    @Override
    public void outAuditOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view) {
        if (OutAuditOperateEnum.INPUT.getCode().equals(operate.getOperateKey())) {
            openInputPage(view, "soecadm_outaudit", successPkIds, "outaudit_id", "soecadm_outaudit_single",
                "soecadm_outaudit_multi", "kd.sihc.soecadm.formplugin.web.outaudit.OutAuditListPlugin");
        }
    }

    /**
     * 只填写待处理（activitystatus 为 0）的单据：一条时打开单条页面（参数为id），多条时打开多条页面（参数为逗号分隔的id）
     */
    private void openInputPage(IFormView view, String entityNumber, List<Object> billIds, String paramKey,
                               String singleFormId, String multiFormId, String listPlugin) {
        List<Long> pendingIds = java.util.Arrays.stream(new HRBaseServiceHelper(entityNumber).query("id",
                new QFilter[]{new QFilter("id", "in", billIds), new QFilter("activitystatus", "=", "0")}))
            .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        if (pendingIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选单据均不是待处理状态。",
                "OperateExecutionApplicationService_0", "sihc-soecadm-business"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (pendingIds.size() == 1) {
            showParameter.setFormId(singleFormId);
            showParameter.setCustomParam(paramKey, pendingIds.get(0));
        } else {
            showParameter.setFormId(multiFormId);
            showParameter.setCustomParam(paramKey,
                pendingIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        showParameter.setCloseCallBack(new CloseCallBack(listPlugin, showParameter.getFormId()));
        view.showForm(showParameter);
    }
}
