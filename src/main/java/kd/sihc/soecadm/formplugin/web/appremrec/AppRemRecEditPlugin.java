/*
 * Drives a two-level tab menu on a record form. The top-level groups come from
 * AppRemRecTabService.getReportTabs(), and each group holds a list of TabEntity items shown as
 * second-level entries. Selecting a group restyles all ten group panels, shows that group's items,
 * caches them in the page cache under curOneLevel and selects the first item. Selecting an item
 * restyles the ten item panels and embeds a form in activitypagebox. The form chosen depends on
 * the tab number and on whether a matching lit workflow node exists for the record's appremregid.
 * The embedded page id is kept under pageId so that page can be closed before the next one opens.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.dto.TabEntity;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.domain.appremrec.service.AppRemRecTabService;
import kd.sihc.soecadm.business.domain.disp.service.DispBatchDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.StringUtils;

/**
 * Per-view state is kept in the page cache rather than in fields: curOneLevel holds the serialized
 * items of the selected group, and pageId holds the last embedded page.
 */
public class AppRemRecEditPlugin extends AbstractFormPlugin {

    /** 任免发文批服务 */
    private final DispBatchDomainService dispBatchDomainService = ServiceFactory.getService(DispBatchDomainService.class);

    /**
     * Encoded style value sent as cstyles to the selected second-level panel; it is passed through
     * as an opaque string.
     */
    private String activeSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ=="; //二级菜单选中
    /**
     * Sent as cstyles to every second-level panel before the selected one is overridden.
     */
    private String activeStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ=="; //二级菜单

    /**
     * Encoded cstyles value marking the selected top-level group panel.
     */
    private String groupSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbiAgY29sb3I6I2ZmZiAhaW1wb3J0YW50O1xufVxuJCBpe1xuICBjb2xvcjojZmZmICFpbXBvcnRhbnQ7XG59In0="; //一级菜单选中
    /**
     * Applied to all ten group panels on each group selection, before the chosen one is overridden
     * with groupSelectStyle.
     */
    private String groupStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbiAgY29sb3I6I2ZmZiAhaW1wb3J0YW50O1xufVxuJDpob3ZlciBpe1xuICBjb2xvcjojZmZmICFpbXBvcnRhbnQ7XG59In0=";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // There are ten fixed panels per level with suffixes 0 to 9; click relies on each key
        // ending in a single digit to recover the index.
        addClickListeners("flexgroup0", "flexgroup1", "flexgroup2", "flexgroup3", "flexgroup4", "flexgroup5",
            "flexgroup6", "flexgroup7", "flexgroup8", "flexgroup9",
            "flexactive0", "flexactive1", "flexactive2", "flexactive3", "flexactive4",
            "flexactive5", "flexactive6", "flexactive7", "flexactive8", "flexactive9");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Hides both content boxes and every panel up front, so only the groups that
        // setActivityGroups reveals become visible.
        getView().setVisible(Boolean.FALSE, "nodatatip", "localpagebox");
        getView().setVisible(Boolean.FALSE, "flexgroup0", "flexgroup1", "flexgroup2", "flexgroup3", "flexgroup4", "flexgroup5",
            "flexgroup6", "flexgroup7", "flexgroup8", "flexgroup9");
        getView().setVisible(Boolean.FALSE, "flexactive0", "flexactive1", "flexactive2", "flexactive3", "flexactive4",
            "flexactive5", "flexactive6", "flexactive7", "flexactive8", "flexactive9");
        // Builds the menu and selects group 0, which in turn selects its first item and embeds a
        // page, so a tab is already open when data binds.
        setActivityGroups(AppRemRecTabService.getReportTabs());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // Only the last character of the key is parsed, so flexactive7 gives index 7 and
        // flexgroup2 gives index 2.
        if (key.contains("flexgroup")) {
            int index = Integer.parseInt(key.substring(key.length() - 1, key.length()));
            clickGroupOrder(index);
        } else if (key.contains("flexactive")) {
            int index = Integer.parseInt(key.substring(key.length() - 1, key.length()));
            clickActiveOrder(index);
        }
    }

    /**
     * 设置活动页签菜单
     *
     * @param trailData 业务数据
     */
    private void setActivityGroups(List<Map<String, Object>> trailData) {
        // A null tab list leaves every group hidden and opens no page.
        if (Objects.isNull(trailData)) {
            return;
        }
        for (int i = 0; i < trailData.size(); i++) {
            getView().setVisible(Boolean.TRUE, "flexgroup" + i);
            // Only the last group hides its divider and spacer; with 3 tabs, just flexdivide2 and
            // flexseat2 are hidden.
            if (i + 1 == trailData.size()) {
                getView().setVisible(Boolean.FALSE, "flexdivide" + i, "flexseat" + i);
            }

            // When trackname is null, the label keeps its design-time text.
            Object name = trailData.get(i).get("trackname");
            //隐藏分割线
            getView().setVisible(Boolean.FALSE, "groupvectorap" + i);
            if (Objects.nonNull(name)) {
                Label lblUp = getControl("grouplabelap" + i);
                lblUp.setText((String) name);
            }
        }
        clickGroupOrder(0);
    }

    /**
     * 选中第一层菜单
     *
     * @param order 顺序
     */
    private void clickGroupOrder(int order) {
        // Resets all ten group panels to the plain style, then overrides the chosen one, so only
        // one group shows as selected.
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", groupSelectStyle);
        style.put("cstyles", groupStyle);
        for (int i = 0; i < 10; i++) {
            getView().updateControlMetadata("flexgroup" + i, style);
        }
        getView().updateControlMetadata("flexgroup" + order, selectedStyle);
        setActivitys(order);
    }

    private void setActivitys(int order) {
        // Reloads the tab list instead of reusing the one from setActivityGroups, and reads the
        // activityentry list of the chosen group as TabEntity objects.
        List<Map<String, Object>> trailData = AppRemRecTabService.getReportTabs();
        List<TabEntity> activitys = (List<TabEntity>) trailData.get(order).get("activityentry");
        getView().setVisible(Boolean.FALSE, "flexactive0", "flexactive1", "flexactive2", "flexactive3", "flexactive4",
            "flexactive5", "flexactive6", "flexactive7", "flexactive8", "flexactive9");
        if (Objects.nonNull(activitys)) {
            // Serialized to Base64 so that clickActiveOrder, run on a later click, can read back
            // the items of the current group.
            getView().getPageCache().put("curOneLevel", SerializationUtils.serializeToBase64(activitys));
            for (int i = 0; i < activitys.size(); i++) {
                getView().setVisible(Boolean.TRUE, "flexactive" + i);
                Label lblUp = getControl("activelabel" + i);
                lblUp.setText(activitys.get(i).getTabName());
            }
            // The second-level strip is hidden when the group has exactly one item, since that
            // item is selected automatically on the next line.
            getView().setVisible(activitys.size() != 1, "activetab");
            clickActiveOrder(0);
        }
    }

    /**
     * 选中二级菜单
     *
     * @param order 顺序
     */
    private void clickActiveOrder(int order) {
        // Reads the item list cached by setActivitys for the currently selected group.
        List<TabEntity> activitys =
            (List<TabEntity>) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get("curOneLevel"));
        // With 3 cached items, orders 0 to 2 pass; order 3 or higher returns without restyling or
        // opening a page.
        if (activitys.size() - 1 < order) {
            return;
        }

        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", activeSelectStyle);
        style.put("cstyles", activeStyle);
        for (int i = 0; i < 10; i++) {
            getView().updateControlMetadata("flexactive" + i, style);
        }
        getView().updateControlMetadata("flexactive" + order, selectedStyle);

        TabEntity curTab = activitys.get(order);
        openActivePage(curTab);
    }

    /**
     * 打开活动页面
     *
     * @param curTab 业务数据
     */
    private void openActivePage(TabEntity curTab) {
        // Closes the previously embedded page, if its id was recorded and the view still exists,
        // before another page is shown in the same container.
        String pageId = getPageCache().get("pageId");
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView view = getView().getView(pageId);
            if (Objects.nonNull(view)) {
                view.close();
            }
        }

        Long appremregid = (Long) getModel().getValue("appremregid");
        String pageNum = curTab.getActivityPage();

        // tabone_other shows localpagebox and skips the workflow node check entirely.
        if (HRStringUtils.equals("tabone_other", curTab.getNumber())) {
            getView().setVisible(Boolean.FALSE, "nodatatip", "activitypagebox");
            getView().setVisible(Boolean.TRUE, "localpagebox");
            showNoDataPage();
        } else {
            // A null result means no lit workflow node matched the tab's activity id, so flex_nohj
            // is shown instead of flex_nodata.
            Map<String, Object> activityMap = getIsLightActivity(curTab.getActivityId());
            if (activityMap == null) {
                getView().setVisible(Boolean.FALSE, "activitypagebox", "localpagebox");
                getView().setVisible(Boolean.TRUE, "nodatatip");
                getView().setVisible(Boolean.FALSE, "flex_nodata");
                getView().setVisible(Boolean.TRUE, "flex_nohj");
                showNoDataPage();
            } else {
                // activityStatus is compared through its string form, so both the number 1 and the
                // text "1" match; any other value shows the no-data tip with flex_nodata.
                if (HRStringUtils.equals("1", String.valueOf(activityMap.get("activityStatus")))) {
                    getView().setVisible(Boolean.FALSE, "nodatatip", "localpagebox");
                    getView().setVisible(Boolean.TRUE, "activitypagebox");
                    if (HRStringUtils.equals("tabtwo_displist", curTab.getNumber())) {//发文批
                        openDispbatchPage(appremregid, pageNum);
                    } else if (HRStringUtils.equals("tabtwo_publist", curTab.getNumber())) {//公示批过程环节打开自定义页面
                        openPubPage(appremregid, pageNum);
                    } else {
                        openOtherPage(appremregid, pageNum);
                    }
                } else {
                    getView().setVisible(Boolean.FALSE, "activitypagebox", "localpagebox");
                    getView().setVisible(Boolean.TRUE, "nodatatip");
                    getView().setVisible(Boolean.TRUE, "flex_nodata");
                    getView().setVisible(Boolean.FALSE, "flex_nohj");
                    showNoDataPage();
                }
            }
        }
    }

    /**
     * Embeds the soecadm_nodata form in activitypagebox; its page id is not stored under pageId.
     */
    private void showNoDataPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_nodata");
        formShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setHasRight(true);
        getView().showForm(formShowParameter);
    }

    @ExcludeGeneratedReport
    private void openOtherPage(Long appremregid, String pageNum) {
        // Looks up the form metadata by number to get the parent form's number, then queries that
        // entity for the row linked to this record, and opens pageNum on that row's key.
        HRBaseServiceHelper formServiceHelper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject formDyn = formServiceHelper.queryOne("parentid", new QFilter("number", "=", pageNum));
        String parentName = formDyn.getString("parentid.number");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(parentName);
        DynamicObject activeDyn =
            serviceHelper.queryOne("id", new QFilter[]{new QFilter("appremregid", "=", appremregid)});

        BillShowParameter activeShowParameter = new BillShowParameter();
        activeShowParameter.setFormId(pageNum);
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(activeDyn.getPkValue());
        // openfromrec and already_open_edit_page pass context to the embedded form;
        // already_open_edit_page is copied from this form's own show parameters.
        activeShowParameter.setCustomParam("openfromrec", "soecadm_appremrec");
        activeShowParameter.setHasRight(true);
        activeShowParameter.setCustomParam("already_open_edit_page",
            getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        this.getView().showForm(activeShowParameter);
        // Recorded so openActivePage can close this page on the next tab change.
        getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    @ExcludeGeneratedReport
    private void openDispbatchPage(Long appremregid, String pageNum) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_waitdisp");
        serviceHelper.queryOne("dispbatchid",
            new QFilter[]{new QFilter("appremregid", "=", appremregid)});
        // Only the first batch id returned is used: its outmsgoa flag picks one of the two
        // dispatch form ids, and the same id is the primary key.
        List<Long> dispbatchids = dispBatchDomainService.queryDispBatchIdsByAppRemRegIds(Lists.newArrayList(appremregid));

        BillShowParameter activeShowParameter = new BillShowParameter();
        DynamicObject dispDyn = dispBatchDomainService.queryDispBatchByIds(Lists.newArrayList(dispbatchids.get(0)))[0];
        activeShowParameter.setFormId(dispDyn.getBoolean("outmsgoa") ? "soecadm_rec_dispoa" : "soecadm_rec_dispnooa");
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(dispbatchids.get(0));
        activeShowParameter.setCustomParam("openfromrec", "soecadm_appremrec");
        activeShowParameter.setCustomParam("already_open_edit_page",
            getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        this.getView().showForm(activeShowParameter);
        getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    @ExcludeGeneratedReport
    private void openPubPage(Long appremregid, String pageNum) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_pubper");
        // Opens the pubbatid batch from the soecadm_pubper row linked to the record, and passes
        // that row's own key as pubperid and the record id as appremregid.
        DynamicObject activeDyn = serviceHelper.queryOne("pubbatid",
            new QFilter[]{new QFilter("appremregid", "=", appremregid)});

        BillShowParameter activeShowParameter = new BillShowParameter();
        activeShowParameter.setFormId(pageNum);
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(activeDyn.getLong("pubbatid"));
        activeShowParameter.setCustomParam("pubperid", activeDyn.getPkValue());
        activeShowParameter.setCustomParam("openfromrec", "soecadm_appremrec");
        activeShowParameter.setCustomParam("appremregid", appremregid);
        activeShowParameter.setCustomParam("already_open_edit_page",
            getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        this.getView().showForm(activeShowParameter);
        getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    /**
     * Returns the first lit node across all workflow instances of the record's app infos, or null
     * if none is found. A node is lit when it is a process node, isInNodeAfter is set,
     * isExampleExist and delStatus are "1", and its activityId equals the given id.
     */
    private Map<String, Object> getIsLightActivity(Long activityId) {
        Long appremregid = (Long) getModel().getValue("appremregid");
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        DynamicObject[] appRemInfos = service.getAppInfos(appremregid);
        if (!ArrayUtils.isEmpty(appRemInfos)) {
            List<List<Map<String, Object>>> flowData = new ArrayList<>(10);
            for (DynamicObject obj : appRemInfos) {
                // The service is fetched anew on each pass of the loop over app infos.
                final WorkFlowExternalService workFlowExternalService =
                    ServiceFactory.getService(WorkFlowExternalService.class);
                // Results whose success flag is false contribute no nodes to the search.
                Map<String, Object> queRunActResult = workFlowExternalService.queryRuntimeActivityNode(obj);
                if ((Boolean) queRunActResult.get("success")) {
                    List<Map<String, Object>> data = (List<Map<String, Object>>) queRunActResult.get("data");
                    flowData.add(data);
                }
            }
            // Instances are searched in the order their app infos were returned, so an earlier
            // instance wins when several hold a lit node for the same activity.
            for (List<Map<String, Object>> flowInstance : flowData) {
                for (Map<String, Object> nodeMap : flowInstance) {
                    // 点亮
                    if ("1".equals(nodeMap.get("isProcessNode"))
                        && Objects.nonNull(nodeMap.get("isInNodeAfter"))
                        && "1".equals(nodeMap.get("isExampleExist"))
                        && "1".equals(nodeMap.get("delStatus"))
                        && Long.valueOf(String.valueOf(nodeMap.get("activityId"))).equals(activityId)) {
                        // activityId is compared by its string form parsed to Long, so a stored
                        // Integer 42 or String "42" both match activityId 42L.
                        return nodeMap;
                    }
                }
            }
        }
        // Also reached when the record has no app infos or no query succeeded.
        return null;
    }
}
