/*
 * Opens a modal reminder form for the selected dismissal decisions. It only includes decisions
 * whose final decision is "1" and whose linked dismissal application is marked as
 * cross-cadre-authority and has no record added yet. openForm loads the decisions and collects
 * their application ids. It then queries those applications through AppRemRegQueryService and
 * pairs each decision with its qualifying application to build DiscDeciInfo entries. The list is
 * serialized to JSON under the custom parameter "info" of the "soecadm_senddismissdmsg" form,
 * where the reminder plugin parses it back.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.PropUtils;

/**
 * 免职决定-发送消息
 *
 **/

public class DiscDeciSendMsgCommon {

    /**
     * 打开发送消息窗口
     */
    @ExcludeGeneratedReport
    public static void openForm(final IFormView formView, final List<Object> discDeciIdList) {
        // A null or empty selection loads nothing and opens no form.
        if (CollectionUtils.isEmpty(discDeciIdList)) {
            return;
        }
        // 免职决定DO
        final DynamicObject[] discDeciDOArr = getDiscDeciDOArr(discDeciIdList);
        // 最终决定为"1"的免职申请单ID
        final List<Long> appRemRegIdList =
            Arrays.stream(discDeciDOArr).filter(dy -> HRStringUtils.equals(dy.getString("finaldecision"), "1"))
                .map(dy -> dy.getLong("appremregid")).collect(Collectors.toList());
        // 免职申请单
        final DynamicObject[] appRemRegInfos =
            ServiceFactory.getService(AppRemRegQueryService.class).getAppRemRegInfos(appRemRegIdList);
        // 跨干部管理权人员且尚未新增记录的申请单
        final List<Long> isAcrPersonnel =
            Arrays.stream(appRemRegInfos).filter(dy -> HRStringUtils.equals(dy.getString("isacrpersonnel"), "1"))
                .filter(dy -> !dy.getBoolean("isaddrecord")).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // If no application qualifies, no form is shown at all; for example, a selection whose
        // decisions all have final decision "0" ends here silently.
        if (!CollectionUtils.isEmpty(isAcrPersonnel)) {
            // 初始化参数
            final List<DiscDeciInfo> discDeciInfos = new ArrayList<>(isAcrPersonnel.size());
            // Each decision is matched to the application it references through appremregid, and
            // an entry is built only when that application is in the qualifying list, so decisions
            // without a qualifying application produce no row.
            for (DynamicObject discDeciDO : discDeciDOArr) {
                for (DynamicObject appRemRegInfo : appRemRegInfos) {
                    long appRemRegId = appRemRegInfo.getLong("id");
                    if (isAcrPersonnel.contains(appRemRegId) && discDeciDO.getLong("appremregid") == appRemRegId) {
                        final DiscDeciInfo discDeciInfo = new DiscDeciInfo();
                        discDeciInfos.add(discDeciInfo);
                        discDeciInfo.setId(discDeciDO.getLong("id"));
                        discDeciInfo.setNumber(discDeciDO.getString("fullnumber"));
                        // 姓名
                        discDeciInfo.setName(discDeciDO.getString("fullname"));
                        // 免职申请单主任职的公司和组织
                        appRemRegInfo.getDynamicObjectCollection("ientryentity").stream()
                            .filter(dy -> HRStringUtils.equals(dy.getString("isimainpost"), "1")).findFirst()
                            .ifPresent(entryRow -> {
                                // Company and organization come from the first entry row flagged
                                // as the main post, read through the property path
                                // PropUtils.getNameDot builds; with no such row both stay unset.
                                discDeciInfo.setCompany(entryRow.getString(PropUtils.getNameDot("icompany")));
                                discDeciInfo.setAdminOrg(entryRow.getString(PropUtils.getNameDot("iorg")));
                            });
                    }
                }
            }

            final FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("soecadm_senddismissdmsg");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The list travels as a JSON string, and the receiving plugin parses it with the same
            // DiscDeciInfo type, so field names must stay in step on both sides.
            showParameter.setCustomParam("info", JSONObject.toJSONString(discDeciInfos));
            formView.showForm(showParameter);
        }
    }

    /**
     * 加载免职决定对象
     */
    private static DynamicObject[] getDiscDeciDOArr(final List<Object> idList) {
        // Loads the full "soecadm_discdeci" objects for the given ids in a single call.
        return HRBaseServiceHelper.create("soecadm_discdeci").loadDynamicObjectArray(idList.toArray(new Object[0]));
    }
}
