package kd.sihc.soecadm.business.application.service.convo;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 任职谈话应用服务
 */
public interface IConvoApplicationService {

    /**
     * 填写任职谈话（多人）：把所选的待谈话单据加到分录
     *
     * @param view 填写页面
     * @param convoIdList 任职谈话id
     */
    void setValueHandle(IFormView view, List<Long> convoIdList);
}
