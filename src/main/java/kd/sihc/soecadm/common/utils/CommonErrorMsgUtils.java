package kd.sihc.soecadm.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 通用的操作提示信息
 */
public class CommonErrorMsgUtils {

    public static String getFailMsg(String operateName) {
        return ResManager.loadKDString("%s失败", "CommonErrorMsgUtils_0", "sihc-soecadm-common", operateName);
    }

    /** The title of a partly done operation: how many of the bills the operation did. */
    public static String getPartSuccessMsg(int totalCount, String operateName, int successCount) {
        return ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张。", "CommonErrorMsgUtils_1",
            "sihc-soecadm-common", totalCount, operateName, successCount, totalCount - successCount);
    }
}
