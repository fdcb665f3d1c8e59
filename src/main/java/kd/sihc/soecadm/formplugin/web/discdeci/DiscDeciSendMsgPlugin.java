/*
 * Backs the dismissal-reminder form. On creation it fills the "entryentity" grid with one row per
 * DiscDeciInfo received in the "info" custom parameter. After a successful "ok" operation it sends
 * one message-center notice for each grid row. The persons picked in each row's "personfield" are
 * mapped to system users through the hrpi person service. The decisions and their applications are
 * reloaded, so a notice goes out only while the application's isaddrecord flag is false. After
 * sending, the form notifies the parent view, pushes its actions to it and closes itself.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

import org.apache.commons.collections4.MapUtils;

/**
 * 发送免职提醒
 *
 **/

public class DiscDeciSendMsgPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // Reads back the JSON list that DiscDeciSendMsgCommon.openForm put into the "info"
        // parameter.
        final List<DiscDeciInfo> discDeciInfos = getDiscDeciInfos();
        if (!CollectionUtils.isEmpty(discDeciInfos)) {
            // 填充单据体内容
            // 姓名、编码、ID
            final TableValueSetter tableValueSetter = new TableValueSetter();
            // Each addField call appends the next value for that field, so the i-th name, number
            // and id together form row i; the hidden id is what afterDoOperation later uses to
            // find a row's info.
            for (DiscDeciInfo discDeciInfo : discDeciInfos) {
                tableValueSetter.addField("name", discDeciInfo.getName());
                tableValueSetter.addField("number", discDeciInfo.getNumber());
                tableValueSetter.addField("id", discDeciInfo.getId());
            }

            AbstractFormDataModel model = (AbstractFormDataModel)getModel();
            // Creates all rows in one batch instead of one model call per decision.
            model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        }
    }

    private List<DiscDeciInfo> getDiscDeciInfos() {
        final FormShowParameter showParameter = getView().getFormShowParameter();
        final Object info = showParameter.getCustomParam("info");
        // When the form is opened without the "info" parameter, the result is an empty list, so no
        // rows are created and "ok" sends nothing.
        if (Objects.isNull(info)) {
            return Collections.emptyList();
        }
        return JSONObject.parseArray((String)info, DiscDeciInfo.class);
    }


    @SuppressWarnings("all")
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 确定
        if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "ok")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A failed "ok" operation sends no message and leaves the form open.
            if (!operationResult.isSuccess()) {
                return;
            }
            // 根据选中的人员发送免职提醒通知
            final EntryGrid entryGrid = this.getControl("entryentity");
            // 查询人员对应的用户
            final Map<Long, Long> userPersonMap = getUserPersonMap(
                Arrays.stream(entryGrid.getEntryData().getDataEntitys()).map(dy -> dy.getDynamicObjectCollection("personfield"))
                    .flatMap(Collection::stream).map(dy -> dy.getDynamicObject("fbasedataid").getLong("person.id")).collect(Collectors.toList()));
            // All selected person ids across every row were resolved to users in one service call
            // above; here the decisions are reloaded to find their applications.
            final List<DiscDeciInfo> discDeciInfos = getDiscDeciInfos();
            Long[] ids = discDeciInfos.stream().map(DiscDeciInfo::getId).toArray(Long[]::new);
            DynamicObject[] discDecis = HRBaseServiceHelper.create("soecadm_discdeci").loadDynamicObjectArray(ids);
            // idMap maps decision id to application id, and addRecordMap below maps application id
            // to its current isaddrecord flag, read fresh at send time rather than taken from the
            // opening parameters.
            Map<Long, Long> idMap = Arrays.stream(discDecis).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("appremregid")));
            DynamicObject[] appremregs = HRBaseServiceHelper.create("soecadm_appremreg").loadDynamicObjectArray(idMap.values().toArray());
            Map<Long, Boolean> addRecordMap = Arrays.stream(appremregs).collect(Collectors.toMap(dyn -> dyn.getLong("id"),dyn -> dyn.getBoolean("isaddrecord")));
            if (!CollectionUtils.isEmpty(discDeciInfos)) {
                for (DynamicObject entryRow : entryGrid.getEntryData().getDataEntitys()) {
                    // Each grid row is matched to its info through the hidden id column written in
                    // afterCreateNewData; a row with no matching info sends nothing.
                    discDeciInfos.stream().filter(info -> info.getId() == entryRow.getLong("id")).findFirst().ifPresent(info -> {
                        // 发送提醒
                        long id = info.getId();
                        Long appRemRegId = idMap.get(id);
                        Boolean isAddRecord = addRecordMap.get(appRemRegId);
                        if(!isAddRecord){
                            MessageInfo message1 = new MessageInfo();
                            message1.setType("message");
                            message1.setTitle(ResManager.loadKDString("跨干部管理权免职通知", "DiscDeciSendMsgPlugin_3", "sihc-soecadm-formplugin"));
                            message1.setTag(ResManager.loadKDString("通知", "DiscDeciSendMsgPlugin_2", "sihc-soecadm-formplugin"));
                            // Persons with no user in the map, or mapped to 0, are dropped; for
                            // example, persons A→5, B→0 and C unmapped give the user list [5].
                            List<Long> systemUserIdList = entryRow.getDynamicObjectCollection("personfield").stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("person.id")).map(userPersonMap::get).filter(userId -> Objects.nonNull(userId) && userId != 0L).collect(Collectors.toList());
                            message1.setUserIds(systemUserIdList);
                            // The notice is sent in the name of the user performing the operation.
                            message1.setSenderId(RequestContext.get().getCurrUserId());
                            message1.setEntityNumber("soecadm_discdeci");
                            // The template is filled in the order company, organization, name,
                            // number.
                            message1.setContent(String.format(ResManager.loadKDString("可发起%1$s%2$s%3$s（%4$s）的免职登记。", "DiscDeciSendMsgPlugin_1", "sihc-soecadm-formplugin"), info.getCompany(), info.getAdminOrg(),
                                info.getName(), info.getNumber()));
                            MessageCenterServiceHelper.sendMessage(message1);
                        }
                    });
                }
                // The success notification and form-action push happen only when a parent exists,
                // but the form closes in either case.
                IFormView parentView = this.getView().getParentView();
                if (Objects.nonNull(parentView)) {
                    parentView.showSuccessNotification(ResManager.loadKDString("免职提醒发送成功。", "DiscDeciSendMsgPlugin_0", "sihc-soecadm-formplugin"));
                    // Pushes the parent's pending UI changes, such as the notification just shown,
                    // to the client.
                    this.getView().sendFormAction(parentView);
                }
                this.getView().close();
            }
        }
    }

    /**
     * Turns the service reply into a person id → user id map: on success each inner map
     * contributes its "user" value, an empty inner map gives 0 and duplicate keys keep the first.
     * On failure an empty map is returned, so every row's user list ends up empty.
     */
    private Map<Long, Long> getUserPersonMap(List<Long> personIds) {
        Map<String, Object> userRet = getUserByPersonIds(personIds);
        Boolean success = (Boolean) userRet.get("success");
        if (success) {
            Map<Long, Map<String, Long>> data = (Map<Long, Map<String, Long>>) userRet.get("data");
            return data.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entrySet -> {
                Map<String, Long> value = entrySet.getValue();
                if (MapUtils.isNotEmpty(value)) {
                    return value.get("user");
                }
                return 0L;
            }, (k1, k2) -> k1));
        }
        return Collections.emptyMap();
    }

    private Map<String, Object> getUserByPersonIds(List<Long> personIds) {
        // Wraps the person ids under the key "person" and calls getUserIdByPersonInfo of
        // IHRPIPersonService in the "hrpi" app through HRMServiceHelper.invokeBizService.
        Map<String, List<Long>> queryMap = new HashMap<>(4);
        queryMap.put("person", personIds);
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIPersonService",
            "getUserIdByPersonInfo", new Object[] {queryMap});
    }
}
