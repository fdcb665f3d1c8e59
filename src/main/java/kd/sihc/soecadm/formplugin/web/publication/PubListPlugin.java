/*
 * Embeds a list form inside each tab of the "tabap" container when that tab is selected, choosing
 * the list form from FORM_MAP by tab key. Each embedded list gets this form's "appremregid", "org"
 * and "isTrackDetails" custom parameters. The child page id is cached under the tab key plus the
 * current user id. Later selections of the same tab therefore refresh the existing list instead of
 * opening another one. A new form opens only when no page id is cached for that key.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;

public class PubListPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Maps each tab key to the list form shown inside it; a tab key missing from the map leads to
     * a null bill form id in openForm.
     */
    private static final Map<String,String> FORM_MAP = new HashMap<>();
    static {
        FORM_MAP.put("tab_pubper","soecadm_pubper");
        FORM_MAP.put("tab_pending","soecadm_pubbat_pending");
        FORM_MAP.put("tab_proc","soecadm_pubbat_proc");
        FORM_MAP.put("tab_cfm","soecadm_pubbat_cfm");
        FORM_MAP.put("tab_aldyinp","soecadm_pubbat_aldyinp");
        FORM_MAP.put("tab_aldycompl","soecadm_pubbat_aldycompl");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets tab clicks reach tabSelected, which turns every selection into an
        // openForm call.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        Tab tab = this.getControl("tabap");
        // New data always starts on the "tab_pubper" tab, the one mapped to the "soecadm_pubper"
        // list.
        tab.activeTab("tab_pubper");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String subTabKey = tabSelectEvent.getTabKey();
        openForm(subTabKey);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("任前公示列表","PubListPlugin_0","sihc-soecadm-formplugin"));
    }

    private void openForm(String subTabKey){
        // The cache key joins tab key and user id, e.g. "tab_pending" with user 100 gives
        // "tab_pending100"; a non-empty value means the list was already opened.
        String pageId = getPageCache().get(subTabKey + RequestContext.get().getCurrUserId());
        if(StringUtils.isNotEmpty(pageId)){
            // If no view exists for the cached page id, nothing is refreshed and no new form is
            // opened.
            Optional.ofNullable(getView().getView(pageId)).ifPresent(view ->{
                view.invokeOperation("refresh");
                // Sending the child view's actions pushes the refresh result to the client.
                getView().sendFormAction(view);
            });
        } else {
            Object appRemRegId = getView().getFormShowParameter().getCustomParam("appremregid");
            Object orgId = getView().getFormShowParameter().getCustomParam("org");
            Boolean isTrackDetails = (Boolean)getView().getFormShowParameter().getCustomParam("isTrackDetails");
            ListShowParameter showParameter = new ListShowParameter();
            OpenStyle appFileTaskOpenStyle = showParameter.getOpenStyle();
            // The target key equals the tab key, so the list renders inside the tab of the same
            // name.
            showParameter.getOpenStyle().setTargetKey(subTabKey);
            showParameter.setBillFormId(FORM_MAP.get(subTabKey));
            showParameter.setCustomParam("appremregid",appRemRegId);
            showParameter.setCustomParam("org",orgId);
            showParameter.setCustomParam("isTrackDetails",isTrackDetails);
            Optional.ofNullable(appFileTaskOpenStyle).ifPresent(style-> style.setShowType(ShowType.InContainer));
            // The page id is cached before showForm so the next selection of this tab takes the
            // refresh branch.
            getPageCache().put(subTabKey + RequestContext.get().getCurrUserId(),showParameter.getPageId());
            getView().showForm(showParameter);
        }
    }
}
