package kd.sihc.soecadm.business.application.service.operate;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;

/**
 * 列表操作成功后的后续处理
 */
public interface IOperateExecutionApplicationService {

    /**
     * 任职谈话列表：填写任职谈话时打开单条或多条填写页面
     *
     * @param successPkIds 操作成功的单据id
     * @param operate 操作
     * @param view 列表
     */
    void convoOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view);

    /**
     * 离任审计列表：填写离任审计时打开单条或多条填写页面
     *
     * @param successPkIds 操作成功的单据id
     * @param operate 操作
     * @param view 列表
     */
    void outAuditOperationExecution(List<Object> successPkIds, AbstractOperate operate, IFormView view);
}
