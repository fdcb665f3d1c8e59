package kd.sihc.soecadm.business.application.service.outaudit;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 离任审计应用服务
 */
public interface IOutAuditApplicationService {

    /**
     * 填写离任审计（多条）：把所选的待处理单据加到分录
     *
     * @param view 填写页面
     * @param outAuditIdList 离任审计id
     */
    void setValueHandle(IFormView view, List<Long> outAuditIdList);

    /**
     * 打开填写离任审计（多条）时的初始值：分录为列表所选的待处理单据，页面不算有改动
     *
     * @param view 填写页面
     * @param outAuditIdList 离任审计id
     */
    void setBatchValueHandle(IFormView view, List<Long> outAuditIdList);
}
