/*
 * Embeds a child form into each tab of the "tabap" container the first time that tab is selected.
 * Selecting a tab looks up its form id in FORM_MAP and shows that form inside the tab. The page
 * cache, keyed by tab key plus current user id, records that the tab already holds a form, so it
 * is not opened twice. When new data is created, the "tab_param" tab is activated.
 */
package kd.sihc.soecadm.formplugin.web.conf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class AppRemConfEdit extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Maps a tab key to the form id shown inside it. A tab key that is not in this map yields a
     * null form id.
     */
    private static final Map<String, String> FORM_MAP = new HashMap<>();

    static {
        FORM_MAP.put("tab_param", "soebs_sihcconfig");
        FORM_MAP.put("tab_affairs", "soecadm_appremaffirsconf");
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        // 选择页签的key
        final String subTabKey = tabSelectEvent.getTabKey();
        openForm(subTabKey);
    }

    @Override
    public void afterCreateNewData(final EventObject evt) {
        super.afterCreateNewData(evt);
        final Tab tab = this.getControl("tabap");
        tab.activeTab("tab_param");
    }

    private void openForm(final String subTabKey) {
        // The cache key is the tab key followed by the user id; for example, "tab_param" and user
        // 100 give "tab_param100". A non-empty entry means the form was already opened, so
        // selecting the tab again returns here.
        final String pageId = this.getPageCache().get(subTabKey + RequestContext.get().getCurrUserId());
        if (StringUtils.isNotEmpty(pageId)) {
            return;
        }
        // 初始化showParameter
        final BaseShowParameter showParameter = new BaseShowParameter();
        final OpenStyle appFileTaskOpenStyle = showParameter.getOpenStyle();
        // 在页签容器中打开
        showParameter.getOpenStyle().setTargetKey(subTabKey);
        // 设置FormId
        showParameter.setFormId(FORM_MAP.get(subTabKey));
        Optional.ofNullable(appFileTaskOpenStyle).ifPresent(style -> style.setShowType(ShowType.InContainer));
        // The page id is cached before showForm, so later selections of the same tab return early.
        this.getPageCache().put(subTabKey + RequestContext.get().getCurrUserId(), showParameter.getPageId());
        this.getView().showForm(showParameter);
    }
}
