/*
 * Edit plugin for a disable-reason popup. Before any operation it cancels the operation when
 * "disablereason" is longer than 255 characters. After an operation it serializes the whole data
 * entity and hands it to the parent view by invoking "donothing_discard" there, with op_is_pop set
 * to "1" and the serialized entity under pop_data_entity.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 停用原因
 */
public class DisableReasonEdit extends HRDataBaseEdit {

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 输入长度超出界限校验
        if (getModel().getDataEntity() != null) {
            String value = getModel().getDataEntity().getString("disablereason");
            // Blank values always pass; a 256-character reason is cancelled with an error, while
            // one of 255 characters passes.
            if (!StringUtils.isBlank(value) && value.length() > 255) {
                getView().showErrorNotification(ResManager.loadKDString("字段\"原因说明\"输入长度超出限定范围[0-255]。",
                    "DisableReasonEdit_0", "sihc-soecadm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 将界面信息传给前一个界面
     * @param afterDoOperationEventArgs 参数
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("op_is_pop", "1");
        operateOption.setVariableValue("pop_data_entity", DataEntitySerializer.serializerToString(getModel().getDataEntity()));
        // The parent receives the popup's data only through these option variables, since no other
        // value is returned to it.
        getView().getParentView().invokeOperation("donothing_discard", operateOption);
        // Flushes the parent's changes from that operation to the client.
        getView().sendFormAction(getView().getParentView());
    }

}
