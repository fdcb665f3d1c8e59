/*
 * Builds a two-level tab page in which group tabs come from the track configuration service, each
 * group has activity tabs, and choosing an activity embeds that activity's list or form in the
 * "activitelist" container. beforeBindData hides all twenty tab controls and then calls
 * setActivityGroups, which caches the groups as JSON under "cacheTrailData", shows one tab per
 * group and selects the first. Selecting a group restyles the group tabs and calls setActivitys,
 * which reads that cache, caches the group's activities under "cacheActivitysData" and selects the
 * first activity. Selecting an activity restyles the activity tabs and calls showList. The page
 * cache carries the data between click requests, so group clicks need setActivityGroups to have
 * run first, and activity clicks need setActivitys to have run first.
 */
package kd.sihc.soecadm.formplugin.web.AppRemTrail;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.domain.appremtrack.service.AppRemTrackConfigService;

public class AppRemTrailFormPlugin extends AbstractFormPlugin {
    /**
     * Style payloads are sent unchanged as "cstyles" control metadata. The two "Select" fields
     * style the chosen tab, and the other two style every tab in the same family.
     */
    private String activeSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    private String activeStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    private String groupSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbiAgY29sb3I6I2ZmZiAhaW1wb3J0YW50O1xufVxuJCBpe1xuICBjb2xvcjojZmZmICFpbXBvcnRhbnQ7XG59In0=";
    private String groupStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbiAgY29sb3I6I2ZmZiAhaW1wb3J0YW50O1xufVxuJDpob3ZlciBpe1xuICBjb2xvcjojZmZmICFpbXBvcnRhbnQ7XG59In0=";

    /**
     * 补充：主单和预单表单名称对应关系(根据功能参数配置动态加载相应单据列表页面)
     */
    private static final Map<String, String> FORM_MAP = new HashMap<>();

    static {
        // Maps a form id to an alternative form id, which showList opens instead when the
        // motion-management configuration is not "0".
        FORM_MAP.put("soecadm_motion", "soecadm_motionpre");
        FORM_MAP.put("soecadm_demrec", "soecadm_demrecpre");
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // There are exactly ten group controls and ten activity controls, so at most ten groups,
        // and at most ten activities per group, can be shown and clicked.
        addClickListeners(new String[]{
                "flexgroup0","flexgroup1","flexgroup2","flexgroup3","flexgroup4",
                "flexgroup5","flexgroup6","flexgroup7","flexgroup8","flexgroup9",
                "flexactive0","flexactive1","flexactive2","flexactive3","flexactive4",
                "flexactive5","flexactive6","flexactive7","flexactive8","flexactive9",
        });
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Every tab starts hidden, and setActivityGroups then reveals only as many group tabs as
        // there are groups.
        getView().setVisible(Boolean.FALSE,new String[]{
                "flexgroup0","flexgroup1","flexgroup2","flexgroup3","flexgroup4",
                "flexgroup5","flexgroup6","flexgroup7","flexgroup8","flexgroup9"});
        getView().setVisible(Boolean.FALSE,new String[]{
                "flexactive0","flexactive1","flexactive2","flexactive3","flexactive4",
                "flexactive5","flexactive6","flexactive7","flexactive8","flexactive9"});
        setActivityGroups(AppRemTrackConfigService.getInstance().getStructuralTrackObj());
    }

    @Override
    public void afterCreateNewData(EventObject evt) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        if(key.contains("flexgroup")){
            // The index is the key's last character, for example "flexgroup3" gives 3, so this
            // relies on the single-digit suffixes 0–9.
            int index = Integer.parseInt(key.substring(key.length()-1,key.length()));
            clickGroupOrder(index);
        }else if(key.contains("flexactive")){
            int index = Integer.parseInt(key.substring(key.length()-1,key.length()));
            clickActiveOrder(index);
        }
    }

    /**
     *  设置活动组数据
     */
    private void setActivityGroups(List<Map<String,Object>> trailData){
        // With null or empty data every group stays hidden, nothing is cached and no page is embedded.
        if(Objects.isNull(trailData) || trailData.isEmpty()){
            return;
        }
        // The groups are stored as a JSON string so that later click requests can read them back
        // in setActivitys.
        getView().getPageCache().put("cacheTrailData", JSONObject.toJSONString(trailData));
        for (int index = 0; index < trailData.size(); index++) {
            getView().setVisible(Boolean.TRUE,new String[]{"flexgroup"+index});
            // The last group hides its trailing divider and spacer, for example with 3 groups,
            // index 2 hides "flexdivide2" and "flexseat2".
            if ((index+1)==trailData.size()) {
                getView().setVisible(Boolean.FALSE,new String[]{"flexdivide"+index,"flexseat"+index});
            }
            Object name = trailData.get(index).get("trackname");
            getView().setVisible(Boolean.FALSE,new String[]{"groupvectorap"+index});
            if (Objects.nonNull(name)) {
                Label lblUp = (Label)this.getControl("grouplabelap"+index);
                lblUp.setText((String)name);
            }
        }
        // Selecting the first group cascades through setActivitys to selecting that group's first
        // activity.
        clickGroupOrder(0);
    }

    private void setActivitys(int order){
        // The order comes from a visible group tab, and only indexes below the cached list size
        // are ever made visible.
        List<Map<String,Object>> trailData = JSONObject.parseObject(getView().getPageCache().get("cacheTrailData"), List.class);
        List<Map<String,String>> activitys = (List)trailData.get(order).get("activityentry");
        getView().setVisible(Boolean.FALSE,new String[]{
                "flexactive0","flexactive1","flexactive2","flexactive3","flexactive4",
                "flexactive5","flexactive6","flexactive7","flexactive8","flexactive9"});
        // When "activityentry" is null or empty, the activity tabs stay hidden, no activity is selected and
        // the embedded page is left as it was.
        if(Objects.nonNull(activitys) && !activitys.isEmpty()){
            // The cache is overwritten on each group switch, so activity clicks always resolve
            // against the currently selected group.
            getView().getPageCache().put("cacheActivitysData", JSONObject.toJSONString(activitys));
            for (int index = 0; index < activitys.size(); index++) {
                getView().setVisible(Boolean.TRUE,new String[]{"flexactive"+index});
                Label lblUp = (Label)this.getControl("activelabel"+index);
                lblUp.setText(activitys.get(index).get("activityname"));
            }
            // The activity tab strip is hidden when the group has exactly one activity, for
            // example a size of 1 gives false, and it is shown for two or more.
            getView().setVisible(activitys.size()!=1,new String[]{"activetab"});
            clickActiveOrder(0);
        }
    }

    private void clickGroupOrder(int order) {
        // All ten tabs are reset to the normal style first, and the chosen one is set afterwards
        // so that its selected style wins.
        Map<String, Object> selectedStyle = new HashMap(3);
        Map<String, Object> style = new HashMap(3);
        selectedStyle.put("cstyles", this.groupSelectStyle);
        style.put("cstyles", this.groupStyle);
        for (int i = 0; i < 10; ++i) {
            getView().updateControlMetadata("flexgroup"+i, style);
        }
        getView().updateControlMetadata("flexgroup"+order, selectedStyle);
        setActivitys(order);
    }

    private void clickActiveOrder(int order){
        // The placeholder page is embedded first, so it remains visible when showList finds no
        // form metadata or meets an unhandled model type.
        showNoDataPage();
        Map<String, Object> selectedStyle = new HashMap(3);
        Map<String, Object> style = new HashMap(3);
        selectedStyle.put("cstyles", this.activeSelectStyle);
        style.put("cstyles", this.activeStyle);
        for (int i = 0; i < 10; ++i) {
            getView().updateControlMetadata("flexactive"+i, style);
        }
        getView().updateControlMetadata("flexactive"+order, selectedStyle);
        // This reads the activities cached by the most recent setActivitys call, and order indexes
        // that list.
        List<Map<String,String>> activitys = JSONObject.parseObject(getView().getPageCache().get("cacheActivitysData"), List.class);
        showList(activitys.get(order).get("activityident"));
    }

    /**
     * Looks up the form's model type by number. Bill and query-list models open as a list, a
     * dynamic form opens as a form, and any other type leaves the placeholder in place.
     */
    private void showList(String pageName){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject formDyn = serviceHelper.queryOne("modeltype",new QFilter("number", "=",pageName));
        if(Objects.isNull(formDyn)){
            return;
        }
        String modelType = formDyn.getString("modeltype");
        if(HRStringUtils.equals("BillFormModel",modelType) || HRStringUtils.equals("QueryListModel",modelType)){
            ListShowParameter parameter = new ListShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("activitelist");
            // Any result other than "0", including null, lets a mapped form id apply, for example
            // "soecadm_motion" then opens "soecadm_motionpre". Unmapped ids open as given.
            String motionManageType = (String) DispatchServiceHelper.invokeBizService("sihc", "soebs", "IParamConfigService", "getMotionManageConfig");
            //异动采用两单模式且是异动，则需要动态调整即将打开的单据
            if(!"0".equals(motionManageType) && FORM_MAP.containsKey(pageName)){
                parameter.setBillFormId(FORM_MAP.get(pageName));
            }else {
                parameter.setBillFormId(pageName);
            }
            // Both branches pass "isTrackDetails" so the embedded page can tell it is opened from
            // this tracking view.
            parameter.setCustomParam("isTrackDetails", true);
            getView().showForm(parameter);
        }else if(HRStringUtils.equals("DynamicFormModel",modelType)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("activitelist");
            formShowParameter.setFormId(pageName);
            formShowParameter.setCustomParam("isTrackDetails", true);
            getView().showForm(formShowParameter);
        }
    }

    private void showNoDataPage(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("activitelist");
        formShowParameter.setFormId("soecadm_nodata");
        getView().showForm(formShowParameter);
    }


}
