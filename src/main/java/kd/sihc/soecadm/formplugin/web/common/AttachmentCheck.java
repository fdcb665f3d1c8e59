/*
 * Default methods block an action while an attachment upload is in progress on a form. They look
 * in the page cache for an entry keyed "UploadingAtt" plus the page id. If that entry is not
 * blank, they run a cancel callback, show a tip and return true. The two event-argument overloads
 * only adapt their args into that callback by calling setCancel(true).
 */
package kd.sihc.soecadm.formplugin.web.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
title:附件上传中判断接口
*/
public interface AttachmentCheck {

    /**
     * 附件上传中判断接口，用于在按钮点击事件里面判断附件上传状态，true：存在附件上传，操作已被提示中断
     * @param view
     * @param args
     * @return boolean true：存在附件上传，操作已被提示中断，
     */
    default boolean attachmentUploadCheck(IFormView view,BeforeItemClickEvent args){
        // The click event is wrapped in a callback that cancels it, and the check is delegated to
        // the Runnable overload.
        return attachmentUploadCheck(view,() -> args.setCancel(true));
    }

    /**
     * 附件上传中判断接口，用于在按钮操作事件的beforeDoOperation里面判断附件上传状态，true：存在附件上传，操作已被提示中断
     * @param view
     * @param args
     * @return boolean true：存在附件上传，操作已被提示中断
     */
    default boolean attachmentUploadCheck(IFormView view, BeforeDoOperationEventArgs args){
        return attachmentUploadCheck(view, () -> args.setCancel(true));
    }

    /**
     * 附件上传中判断接口，用于在其他操作中拦截，true：存在附件上传，操作已被提示中断
     * @param view
     * @param cancelRun 返回true时自定义后续操作，如中断操作
     * @return boolean true：存在附件上传，操作已被提示中断
     */
    default boolean attachmentUploadCheck(IFormView view, Runnable cancelRun){
        IPageCache cache = (IPageCache)view.getService(IPageCache.class);
        // The key includes the page id, so an upload on one page does not block actions on
        // another.
        String uploadingAttJson = cache.get("UploadingAtt" + view.getPageId());
        if (StringUtils.isNotBlank(uploadingAttJson)) {
            // The cancel runs before the tip is shown. A blank or missing cache value skips both
            // steps and returns false, letting the action continue.
            cancelRun.run();
            view.showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。","AttachmentCheck_0","sihc-soecadm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
}
