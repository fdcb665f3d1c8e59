/*
 * Forwards a data entity and its field keys unchanged to the helper of the same name in the soebs
 * common package, so this module holds only the delegate.
 */
package kd.sihc.soecadm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 表单业务变更标记工具
 */
public class FormBizChangeUtils {

    /**
     * 将给定字段（含分录行上的）标记为未发生业务变更，关闭表单时不因这些字段提示数据已修改
     *
     * @param dataEntity 数据包
     * @param props 字段
     */
    public static void setBizChanged(DynamicObject dataEntity, String[] props) {
        kd.sihc.soebs.common.util.FormBizChangeUtils.setBizChanged(dataEntity, props);
    }
}
