package kd.sihc.soecadm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 表单业务变更标记工具
 */
public class FormBizChangeUtils {

    /**
     * 将给定字段标记为未发生业务变更，关闭表单时不因这些字段提示数据已修改
     *
     * @param dataEntity 数据包
     * @param props 字段
     */
    public static void setBizChanged(DynamicObject dataEntity, String[] props) {
        for (String prop : props) {
            IDataEntityProperty property = dataEntity.getDataEntityType().getProperty(prop);
            if (property != null) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }
    }
}
