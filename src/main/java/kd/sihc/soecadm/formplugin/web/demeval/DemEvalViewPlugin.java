/*
 * Embeds the read-only preview form "soeem_evaltaskpreview" in the "flex_taskview" container when
 * new data is created. The task id and content entry id come from the "soecadm_evaltaskview" app
 * cache under keys suffixed with the global session id, and any custom event refreshes the page.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * DemEvalViewPlugin
 * 测评任务查看视图插件
 */
public class DemEvalViewPlugin extends AbstractFormPlugin {

    /**
     * Reacts to every custom event the same way, without checking its key or data.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        //刷新当前页面
        getView().invokeOperation("refresh");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soeem_evaltaskpreview");

        IAppCache iAppCache = AppCache.get("soecadm_evaltaskview");
        // Each key is its name plus the current global session id, so only values cached under the
        // same session are found.
        Long taskId = iAppCache.get("evalTaskId"
            .concat(RequestContext.get().getGlobalSessionId()), Long.class);
        Long contentId = iAppCache.get("contententryentityid"
            .concat(RequestContext.get().getGlobalSessionId()), Long.class);

        formShowParameter.setCustomParam("evalTaskId", taskId);
        formShowParameter.setCustomParam("contententryentityid", contentId);
        formShowParameter.getOpenStyle().setTargetKey("flex_taskview");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(formShowParameter);
    }

}
