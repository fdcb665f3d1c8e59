package kd.sdk.sihc.soecadm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：输入页面的数据写回单据时，由扩展插件再处理每张单据
 */
public interface InputPageObjectTransferService {

    /**
     * @param inputPageObj 输入页面的数据
     * @param billObj 写回的单据
     */
    default void transfer(DynamicObject inputPageObj, DynamicObject billObj) {
    }
}
