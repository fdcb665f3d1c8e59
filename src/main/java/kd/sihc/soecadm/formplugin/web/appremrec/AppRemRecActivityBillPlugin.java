/*
 * Controls the activity page of an appointment record. When the opener marks that an edit page is
 * already open, the page opens read-only with its title panel hidden. The save_rec operation is
 * cancelled when it comes less than half a second after a cached error time. It is also cancelled
 * when the current user lacks the given permission on soecadm_appremrec.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 到岗记录单活动页面单据插件
 */
public class AppRemRecActivityBillPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Any non-null value counts as set, so the marker's content is never read.
        Object alreadyOpenEditPage = formShowParameter.getCustomParam("already_open_edit_page");
        if(alreadyOpenEditPage != null) {
            //打开修改页面的话打开查看页面
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Object alreadyOpenEditPage = this.getView().getFormShowParameter().getCustomParam("already_open_edit_page");
        if(alreadyOpenEditPage != null) {
            //打开修改页面的话隐藏标题面板
            this.getView().setVisible(false,"titlepanelflex");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        //保存操作点击的权限控制
        if("save_rec".equals(operateKey)){
            // The timing check runs first, so a cancel from it skips the permission check and
            // shows no message.
            if (this.checkoutErrorTime()) {
                args.setCancel(true);
                return;
            }
            // The permission is checked for the current user within the soecadm app against
            // soecadm_appremrec, using the permission item id given as a literal.
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", "4715a0df000000ac");
            if(!hasPermission){
                this.getView().showErrorNotification(ResManager.loadKDString("无干部选拔任用工作纪实表的“%s”权限，请联系管理员。", "AppRemRecActivityBillPlugin_0", "sihc-soecadm-formplugin", new Object[]{formOperate.getOperateName()}));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Returns true when the cached errortime, in milliseconds, is less than 500 ms old; for
     * example, a cached 1000 and a current 1400 give 400, so the save is cancelled. The entry is
     * removed when read, so it is checked only once. An empty or absent entry returns false.
     */
    private boolean checkoutErrorTime() {
        String errortimeString = getPageCache().get("errortime");
        if (HRStringUtils.isNotEmpty(errortimeString)) {
            getPageCache().remove("errortime");
            long errortime = Long.parseLong(errortimeString);
            Date now = new Date();
            long time = now.getTime();
            // 距缓存的错误时间不足半秒时取消本次操作
            return time - errortime < 500L;
        }
        return false;
    }
}
