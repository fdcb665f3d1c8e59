/*
 * Turns the "tabap" tab control into a two-tab host, with each tab showing a bill list inside its
 * own container. The plugin listens for tab selection, and new data activates the demevalper tab.
 * Selecting a tab calls openForm. openForm keys the page cache on the tab key plus the current
 * user id. On a cache hit it refreshes the list that is already open; otherwise it opens a new
 * list that receives the caller's appremregid, org and isTrackDetails parameters, and it caches
 * the new page id.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;

public class DemEvalAllBillList extends AbstractFormPlugin implements TabSelectListener {

        private static final String TAB_AP = "tabap";
        private static final String TAB_DEMEVALPER = "tab_demevalper";
        private static final String TAB_DEMEVAL = "tab_demeval";

        /**
         * Maps each tab key to the bill form id that its list shows. A tab key missing from the
         * map gives a null bill form id.
         */
        private static final Map<String, String> FORM_MAP = new HashMap<>();

        static {
            FORM_MAP.put(TAB_DEMEVALPER, "soecadm_demevalper");
            FORM_MAP.put(TAB_DEMEVAL, "soecadm_demeval");
        }

        @Override
        public void registerListener(EventObject e) {
             super.registerListener(e);
             Tab tab = getControl(TAB_AP);
             // Registering here means tabSelected is called for every tab switch on this control.
             tab.addTabSelectListener(this);
        }

        @Override
        public void afterCreateNewData(EventObject evt) {
            super.afterCreateNewData(evt);
            Tab tab = getControl(TAB_AP);
            tab.activeTab(TAB_DEMEVALPER);
        }

        @Override
        public void tabSelected(TabSelectEvent tabSelectEvent) {
            String subTabKey = tabSelectEvent.getTabKey();
            openForm(subTabKey);
        }

        private void openForm(String subTabKey) {
            // 从页面缓存获取已打开的页面id
            String pageId = getPageCache().get(subTabKey + RequestContext.get().getCurrUserId());
            // A non-empty cached id means this user already opened the tab's list on this page. If
            // the view for that id no longer exists, nothing is opened.
            if (StringUtils.isNotEmpty(pageId)) {
                Optional.ofNullable(getView().getView(pageId)).ifPresent(view -> {
                    view.invokeOperation("refresh");
                    // The refresh is queued on the child view, and sendFormAction pushes it to the
                    // client.
                    getView().sendFormAction(view);
                });
            } else {
                Object appRemRegId = getView().getFormShowParameter().getCustomParam("appremregid");
                Object orgId = getView().getFormShowParameter().getCustomParam("org");
                //从跟踪明细跳转的标志位
                Boolean isTrackDetails = (Boolean) getView().getFormShowParameter().getCustomParam("isTrackDetails");
                ListShowParameter showParameter = new ListShowParameter();
                OpenStyle appFileTaskOpenStyle = showParameter.getOpenStyle();
                // The target key is the tab key, so the list is placed inside the matching tab.
                showParameter.getOpenStyle().setTargetKey(subTabKey);
                showParameter.setBillFormId(FORM_MAP.get(subTabKey));
                showParameter.setCustomParam("appremregid",appRemRegId);
                showParameter.setCustomParam("org",orgId);
                showParameter.setCustomParam("isTrackDetails",isTrackDetails);

                Optional.ofNullable(appFileTaskOpenStyle).ifPresent((t) -> {
                    // InContainer makes the list render inside the target tab instead of a new
                    // page.
                    t.setShowType(ShowType.InContainer);
                });
                // 缓存页面id
                getPageCache().put(subTabKey+RequestContext.get().getCurrUserId(), showParameter.getPageId());
                getView().showForm(showParameter);
            }
        }
}
