/*
 * Hosts a tab container whose tabs embed dispatch lists: the waiting-person list and one of two
 * batch lists. Before data binding it activates the waiting tab and shows only the batch tab that
 * matches the "outmsgoa" configuration. Each tab selection reads the "appremregid" and "org"
 * custom params given to this form and turns them into filter params for the embedded list.
 * showDispListPage opens each list once per form id and user and caches its page id in the page
 * cache. Later selections of the same tab refresh the cached page instead of opening a new one.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.queryservice.disp.WaitDispQueryService;

public class DispEdit extends HRDataBaseEdit implements TabSelectListener {

    /**
     * Static, so the services are looked up once when the class loads and are shared by every
     * instance of this plugin.
     */
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);
    private static final WaitDispQueryService waitDispQueryService = ServiceFactory.getService(WaitDispQueryService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The listener must be added here so that tabSelected runs; "tabap" is the same tab
        // container that beforeBindData activates.
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // appremregid is used only when it is a Long, while org may come as an Integer or a Long
        // and is widened to Long before it is passed on.
        Object customParam = getView().getFormShowParameter().getCustomParam("appremregid");
        Object orgCustomParam = getView().getFormShowParameter().getCustomParam("org");
        if ("soecadm_waitdisp".equals(tabKey)) {
            // The waiting tab needs both a Long registration id and an org. Without either, the
            // list opens with no preset filter (no id list).
            if (Objects.isNull(customParam) || !(customParam instanceof Long) || Objects.isNull(orgCustomParam)) {
                showDispListPage(tabKey, null, null);
            } else {
                // Example: appremregid 1001L with org Integer 5 opens or refreshes the waiting
                // list with appremper [1001] and org 5L.
                showDispListPage(tabKey, Collections.singletonList((Long) customParam), orgCustomParam instanceof Integer ? ((Integer) orgCustomParam).longValue() : (Long) orgCustomParam);
            }
        } else if ("soecadm_dispbatchnooa".equals(tabKey) || "soecadm_dispbatchoa".equals(tabKey)) {
            if (Objects.isNull(customParam) || !(customParam instanceof Long)) {
                showDispListPage(tabKey, null, null);
            } else {
                List<Long> batchIds = Lists.newArrayListWithCapacity(1);
                // Batch tabs filter by the dispatch batch ids linked to the registration, not by
                // the registration id itself. If none are found, the empty list is passed on and
                // the batch list shows no batch.
                DynamicObject[] objects = waitDispQueryService.queryByAppRemRegId((Long) customParam);
                if (objects != null && objects.length > 0) {
                    batchIds = Arrays.stream(objects).map(obj -> obj.getLong("dispbatchid")).collect(Collectors.toList());
                }
                // Unlike the waiting tab, a missing org or an org of another type just leaves org
                // null, so the batch list gets no org param.
                Long org = null;
                if (orgCustomParam instanceof Integer) {
                    org = ((Integer) orgCustomParam).longValue();
                } else if (orgCustomParam instanceof Long) {
                    org = (Long) orgCustomParam;
                }
                showDispListPage(tabKey, batchIds, org);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getView().getControl("tabap");
        tab.activeTab("soecadm_waitdisp");
        // true shows the OA batch tab and hides the non-OA one, and false does the reverse, so
        // only one batch tab is visible.
        Boolean paramVal = (Boolean) outParamConfigService.getConfigParamVal("outmsgoa");
        this.getView().setVisible(paramVal, "soecadm_dispbatchoa");
        this.getView().setVisible(!paramVal, "soecadm_dispbatchnooa");
    }


    /**
     * 打开页签中的列表
     *
     * @param formId   表单id
     * @param paramsId paramsId
     * @param orgId    orgId
     */
    private void showDispListPage(String formId, List<Long> paramsId, Long orgId) {
        // The cache key is the form id followed by the current user id, e.g. "soecadm_waitdisp"
        // and user 42 give "soecadm_waitdisp42". A non-empty entry means this list was already
        // opened in its tab on this page.
        String pageId = getPageCache().get(formId + RequestContext.get().getCurrUserId());
        // 是否来自跟踪明细
        Boolean isTrackDetails = (Boolean) getView().getFormShowParameter().getCustomParam("isTrackDetails");
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView view = this.getView().getView(pageId);
            // A null id list or a null org leaves the custom params already on the existing list
            // unchanged.
            if (paramsId != null) {
                view.getFormShowParameter().setCustomParam("appremper", paramsId);
            }
            if (null != orgId) {
                view.getFormShowParameter().setCustomParam("org", orgId);
            }
            // Refresh makes the existing list reload with the updated custom params, and
            // sendFormAction pushes that child view's pending actions to the client.
            view.invokeOperation("refresh");
            this.getView().sendFormAction(view);
        } else {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(formId);
            // The target key is the form id, so the list renders inside the tab whose key equals
            // that id; this is why each tab key is also a list form id.
            listShowParameter.getOpenStyle().setTargetKey(formId);
            if (paramsId != null) {
                listShowParameter.setCustomParam("appremper", paramsId);
            }
            if (null != orgId) {
                listShowParameter.setCustomParam("org", orgId);
            }
            // isTrackDetails is passed only when the list is first opened; the refresh branch does
            // not update it.
            listShowParameter.setCustomParam("isTrackDetails", isTrackDetails);
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The page id is cached before showForm so that the next selection of this tab takes
            // the refresh branch.
            getPageCache().put(formId + RequestContext.get().getCurrUserId(), listShowParameter.getPageId());
            this.getView().showForm(listShowParameter);
        }
    }
}
