/*
 * Runs the single-record input-registration dialog for one announcement. It loads the announcement
 * whose id the opener passed as a custom parameter and copies its announcer, date, site, content
 * and personnel fields into a new model. It then rebuilds the convened-person rows, adding each
 * employee's position-org relation, and binds the attachment panel to the files stored on the
 * announcement. After a successful save, input_save or finishannounce, it writes the edited values
 * back to the announcement and runs the matching operation on it. It then uploads the panel's
 * files, hands the result to the parent and closes.
 */
package kd.sihc.soecadm.formplugin.web.announce;

import com.google.common.collect.ImmutableMap;

import java.security.SecureRandom;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.util.InterlocutorHelper;
import kd.sihc.soecadm.common.constants.AnnounceConstants;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;
import kd.sihc.soecadm.formplugin.web.common.ConvoPersonComPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 宣布单条输入登记
 */
public class AnnounceInputSinglePlugin extends ConvoPersonComPlugin implements AnnounceConstants, AttachmentCheck, UploadListener {

    /**
     * Key under which the opener passes the announcement primary key. The record, attachment
     * binding, upload and removal all use this id.
     */
    public static final String PARAM_KEY_ID = "id";

    /**
     * Reads the id from the show parameter on every call rather than caching it, so it stays valid
     * for the whole life of the form.
     */
    private Object getId() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        return showParameter.getCustomParam(PARAM_KEY_ID);
    }

    /**
     * Queries the full soecadm_announce record by primary key. Each call is a fresh read, so
     * afterDoOperation writes onto current stored data rather than the state from when the form
     * opened.
     */
    private DynamicObject getAnnounceDO(Object id) {
        return HRBaseServiceHelper.create("soecadm_announce").queryOne(id);
    }

    private DynamicObject getAnnounceDO() {
        return getAnnounceDO(getId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as upload listener is what makes afterRemove fire when a file is
        // deleted from the panel.
        AttachmentPanel attachPanel = this.getControl("attachmentpanelap");
        attachPanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id parameter must point at an existing announcement, because the returned object is
        // dereferenced straight away.
        DynamicObject announceDO = getAnnounceDO();
        this.getModel().setValue("announcertype", announceDO.getString("announcertype"));
        this.getModel().setValue("outerannouncer", announceDO.get("outerannouncer"));
        this.getModel().setValue("innerannouncer", announceDO.get("innerannouncer"));
        this.getModel().setValue("announcedate", announceDO.get("announcedate"));
        this.getModel().setValue("announcesite", announceDO.get("announcesite"));
        this.getModel().setValue("announcecont", announceDO.get("announcecont"));
        this.getModel().setValue("announceper", announceDO.get("announceper"));

        String perCategory = announceDO.getString("percategory");
        // Set only when non-empty, so the model keeps its own category value when the announcement
        // has none.
        if (ObjectUtils.isNotEmpty(perCategory)) {
            this.getModel().setValue("percategory", perCategory);
        }

        DynamicObject announceEntry = this.getModel().getDataEntity(true);
        DynamicObjectCollection singleCollection = announceDO.getDynamicObjectCollection("convopersonentry");
        // Keeps the order of the announcement's entry rows; each row must carry an inconvoperson,
        // whose id is read.
        List<Long> empIdList = singleCollection.stream()
            .map(single -> single.getDynamicObject("inconvoperson").getLong("id"))
            .collect(Collectors.toList());
        // One batch lookup for all employees, mapping employee id to position-org relation id. An
        // employee absent from the map gets null in empposorgrel.
        Map<Long, Long> empposorgrelMapByEmpId = AppRemHRPIService.getEmpposorgrelMapByEmpId(empIdList);

        DynamicObjectCollection intConvoBillColl = announceEntry.getDynamicObjectCollection("convopersonentry");
        int i = 0;
        for (Long empId : empIdList) {
            // A row is appended before setValue targets it by index i; with three employees, rows
            // 0, 1 and 2 are filled in list order.
            intConvoBillColl.addNew();
            this.getModel().setValue("inconvoperson", empId, i);
            this.getModel().setValue("empposorgrel", empposorgrelMapByEmpId.get(empId), i);
            i++;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //附件面板传参
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecadm_announce", this.getId(), "attachmentpanel");
        AttachmentPanel attachPanel = this.getControl("attachmentpanelap");
        attachPanel.bindData(attachments);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Both the registration save and finishing run the attachment check, which can cancel the
        // operation through args.
        if (HRStringUtils.equals(operate.getOperateKey(),"input_save") || HRStringUtils.equals(operate.getOperateKey(),"finishannounce")) {
            this.attachmentUploadCheck(this.getView(),args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();

        // A plain save also triggers the write-back, so all three keys lead to the same path.
        if (HRStringUtils.equals(operateKey, "save") ||
            HRStringUtils.equals(operateKey, "finishannounce") ||
            HRStringUtils.equals(operateKey, "input_save")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A failed form-side operation returns here, leaving the announcement untouched and
            // the dialog open.
            if (!operationResult.isSuccess()) {
                return;
            }

            // Reloads the announcement and overwrites only these four fields. The interlocutor
            // values are set on it by InterlocutorHelper, using this form's data entity.
            DynamicObject announceDO = getAnnounceDO();
            announceDO.set("announceper", getModel().getValue("announceper"));
            announceDO.set("announcesite", getModel().getValue("announcesite"));
            announceDO.set("announcecont", getModel().getValue("announcecont"));
            announceDO.set("announcedate", getModel().getValue("announcedate"));

            InterlocutorHelper.setInterlocutorValue(announceDO, getModel().getDataEntity());

            String executeOperate = operate.getOperateKey();
            // A plain save is run as input_save on the announcement, so both save paths execute
            // the same announcement operation. finishannounce and input_save pass through
            // unchanged.
            if (HRStringUtils.equals("save",executeOperate)) {
                executeOperate = "input_save";
            }

            // 保存宣布信息
            OperationResult result = OperationServiceHelper.executeOperate(executeOperate, "soecadm_announce",
                    new DynamicObject[]{announceDO}, OperateOption.create());
            // Files are uploaded only if the announcement operation succeeds. The dialog still
            // returns and closes on failure, carrying the failed result.
            if (result.isSuccess()) {
                // 保存文件
                AttachmentPanel attachPanel = this.getControl("attachmentpanelap");
                List<Map<String, Object>> attachmentDatas = attachPanel.getAttachmentData();
                // Each attachment gets a fresh uid, the entity and the bill id. A url containing
                // "tempfile" is moved to the file service and replaced by the returned url; any
                // other url is kept.
                attachmentDatas.forEach(attach -> {
                    attach.put("uid", this.getUid());
                    attach.put("entityNum", "soecadm_announce");
                    attach.put("billPkId", String.valueOf(this.getId()));
                    String tempUrl = String.valueOf(attach.get("url"));
                    if (HRStringUtils.isNotEmpty(tempUrl) && tempUrl.contains("tempfile")) {
                        String url = AttachmentFieldServiceHelper.saveTempToFileService(tempUrl, this.getId(), String.valueOf(attach.get("name")));
                        attach.put("url", url);
                    }
                });
                AttachmentServiceHelper.upload("soecadm_announce", this.getId(), "attachmentpanel", attachmentDatas);
            }

            // The parent's close callback reads these three keys. operationResult is the
            // announcement operation's result, while operateKey is the form's original key, so a
            // plain save comes back as "save".
            this.getView().returnDataToParent(ImmutableMap.of("operationResult", result,
                "operateName", operate.getOperateName().getLocaleValue(), "operateKey", operateKey));
            this.getView().close();
        }
    }

    /**
     * 组装uid
     * @return uid
     */
    private String getUid() {
        // Builds a uid of the form "rc-upload-<epoch millis>-<n>".
        StringBuilder uid = new StringBuilder("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        SecureRandom secureRandom = new SecureRandom();
        // nextInt(10) yields 0 to 9, so index is 1 plus ten times that value: one of 1, 11, …, 91.
        // For example, a draw of 4 gives 41.
        int index = (int) (1 + Math.abs(secureRandom.nextInt(10)) * 10);
        uid.append(index);
        return uid.toString();
    }

    /**
     * 点击控件“删除”事件
     * @param evt 表单事件
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        // Only the first removed entry is examined, and stored attachments are removed only when
        // it carries a uid.
        Object[] urls = evt.getUrls();
        if (((LinkedHashMap)urls[0]).containsKey("uid")) {
            Object uid = ((LinkedHashMap)urls[0]).get("uid");
            AttachmentServiceHelper.remove("soecadm_announce", this.getId(), uid);
        }
    }
}
