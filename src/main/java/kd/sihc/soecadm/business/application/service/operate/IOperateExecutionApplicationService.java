package kd.sihc.soecadm.business.application.service.operate;

import kd.bos.form.events.AfterDoOperationEventArgs;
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

    /**
     * 公示批次（单据、列表、预览、录入结果页面）操作成功后的处理
     *
     * @param args 操作后事件
     * @param view 页面
     */
    void pubBatOperationExecution(AfterDoOperationEventArgs args, IFormView view);

    /**
     * 待公示人员详情页面操作成功后的处理
     *
     * @param args 操作后事件
     * @param view 页面
     */
    void pubPerOperationExecution(AfterDoOperationEventArgs args, IFormView view);
}
