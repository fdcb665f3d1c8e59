/*
 * Backs a form that records one meeting's discussion result and appends it as a new row on a
 * stored soecadm_discdeci record, whose id arrives as the custom show parameter under PARAM_ID.
 * Edits to the head counts and the meeting time are checked as they change. A rejected edit clears
 * its field, shows an error and stamps the time in the page cache, and a save or finish that comes
 * within 500 ms of that stamp is cancelled. After a successful save or finish, the panel's
 * attachments are stored and the record is reloaded. The new row is put first, the final decision
 * is taken from the latest meeting, and the operation runs on the record, with its result handed
 * back to the parent view.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import com.google.common.collect.ImmutableMap;

import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.common.constants.DiscDeciConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;

/**
 * Implements UploadListener so the attachment panel reports removals to afterRemove;
 * AttachmentCheck supplies the attachmentUploadCheck used before save and finish.
 */
public class DiscDeciInputSingleEdit extends HRCoreBaseBillEdit implements DiscDeciConstants, AttachmentCheck, UploadListener {

    /**
     * Key of the custom show parameter holding the record id; getId parses it, and every record
     * load, attachment query and removal goes through that id.
     */
    public static final String PARAM_ID = "singe_id";
    private static final Log LOG = LogFactory.getLog(DiscDeciInputSingleEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes the panel call afterRemove on this plugin when the user deletes a
        // file.
        AttachmentPanel attachPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        attachPanel.addUploadListener(this);
    }

    /**
     * Keeps three rules among the head counts: due >= agree + disagree + deferred, actual >= agree
     * + disagree, and due >= actual, with empty counts left out of each sum. An edit that breaks a
     * rule has its field cleared, an error shown and setErrorTime called.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Set only by the duenum and actualnum branches and acted on after all count checks.
        boolean dueLessActual = false;
        if(HRStringUtils.equals(name, "duenum")) {
            // getIntValue(Object) returns the value unchanged, so the Integer casts below rely on
            // the field holding an Integer.
            Object newValue = this.getIntValue(e.getChangeSet()[0].getNewValue());
            if(this.getModel().getValue("duenum") == null || newValue == null) {
                return;
            }
            // Example: actual 12 with a new due of 10 sets dueLessActual, which later clears
            // duenum.
            if(getIntValue("actualnum") != null && (Integer)getIntValue("actualnum") > (Integer) newValue) {
                dueLessActual = true;
            }
            if(Objects.nonNull(this.getModel().getValue("agreenum")) ||
                    Objects.nonNull(this.getModel().getValue("disagreenum")) ||
                    Objects.nonNull(this.getModel().getValue("deferrednum"))) {
                // Example: agree 6, disagree 3 and deferred 2 sum to 11; a new due of 10 is below
                // that, so duenum is cleared.
                int sum = 0;
                if (Objects.nonNull(this.getModel().getValue("agreenum"))) {
                    sum += (Integer)this.getIntValue("agreenum");
                }
                if (Objects.nonNull(this.getModel().getValue("disagreenum"))) {
                    sum += (Integer)this.getIntValue("disagreenum");
                }
                if (Objects.nonNull(this.getModel().getValue("deferrednum"))) {
                    sum += (Integer)this.getIntValue("deferrednum");
                }
                if ((Integer)newValue < sum) {
                    this.getModel().setValue(name, null);
                    this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。",
                            "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin", new Object[0]));
                    this.setErrorTime();
                }
            }
        }
        if(HRStringUtils.equals(name, "actualnum")) {
            Object newValue = this.getIntValue(e.getChangeSet()[0].getNewValue());
            Object dueNum = this.getIntValue("duenum");
            // Clearing actual also clears agree, since agree can be filled in from actual in the
            // last branch below.
            if(this.getModel().getValue("actualnum") == null || newValue == null) {
                this.getModel().setValue("agreenum", null);
                return;
            }
            // Exceeding due is reported only through dueLessActual; the sum check is skipped for
            // this edit.
            if (Objects.nonNull(this.getModel().getValue("duenum")) && (Integer)newValue > (Integer)dueNum) {
                dueLessActual = true;
            } else if (Objects.nonNull(this.getModel().getValue("agreenum")) || Objects.nonNull(this.getModel().getValue("disagreenum"))) {
                int sum = 0;
                if (Objects.nonNull(this.getModel().getValue("agreenum"))) {
                    sum += (Integer)this.getIntValue("agreenum");
                }
                if (Objects.nonNull(this.getModel().getValue("disagreenum"))) {
                    sum += (Integer)this.getIntValue("disagreenum");
                }
                if ((Integer)newValue < sum) {
                    this.getModel().setValue(name, null);
                    this.getView().showErrorNotification(ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。",
                            "DiscDeciBaseEdit_4", "sihc-soecadm-formplugin", new Object[0]));
                    this.setErrorTime();
                }
            } else {
                // With neither agree nor disagree entered, agree defaults to the actual count,
                // e.g. actual 8 sets agree to 8.
                this.getModel().setValue("agreenum", newValue);
            }
        }
        // A new agree is checked first against actual (agree + disagree) and, only if that passes,
        // against due (agree + disagree + deferred); the early return keeps it to one error per
        // edit.
        if(HRStringUtils.equals(name, "agreenum")) {
            if(this.getModel().getValue("agreenum") == null) {
                return;
            }
            int newValue = (Integer) this.getIntValue(e.getChangeSet()[0].getNewValue());
            int sum;
            if(this.getModel().getValue("actualnum") != null) {
                int actualNum = (Integer) this.getIntValue("actualnum");
                sum = newValue;
                if(this.getModel().getValue("disagreenum") != null) {
                    sum += (Integer) this.getIntValue("disagreenum");
                }
                if(actualNum < sum) {
                    this.getModel().setValue(name, null);
                    this.getView().showErrorNotification(ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。",
                            "DiscDeciBaseEdit_4", "sihc-soecadm-formplugin", new Object[0]));
                    this.setErrorTime();
                    return;
                }
            }
            if(this.getModel().getValue("duenum") != null) {
                int dueNum = (Integer) this.getIntValue("duenum");
                sum = newValue;
                if(this.getModel().getValue("disagreenum") != null) {
                    sum += (Integer) this.getIntValue("disagreenum");
                }
                if(this.getModel().getValue("deferrednum") != null) {
                    sum += (Integer) this.getIntValue("deferrednum");
                }
                if(dueNum < sum) {
                    this.getModel().setValue(name, null);
                    this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。",
                            "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin", new Object[0]));
                    this.setErrorTime();
                }
            }
        }
        // Same two checks as for agree, with agree as the other addend.
        if(HRStringUtils.equals(name, "disagreenum")) {
            if(this.getModel().getValue("disagreenum") == null) {
                return;
            }
            int newValue = (Integer) this.getIntValue(e.getChangeSet()[0].getNewValue());
            int sum;
            if(this.getModel().getValue("actualnum") != null) {
                int actualNum = (Integer) this.getIntValue("actualnum");
                sum = newValue;
                if(this.getModel().getValue("agreenum") != null) {
                    sum += (Integer) this.getIntValue("agreenum");
                }
                if(actualNum < sum) {
                    this.getModel().setValue(name, null);
                    this.getView().showErrorNotification(ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。",
                            "DiscDeciBaseEdit_4", "sihc-soecadm-formplugin", new Object[0]));
                    this.setErrorTime();
                    return;
                }
            }
            if(this.getModel().getValue("duenum") != null) {
                int dueNum = (Integer) this.getIntValue("duenum");
                sum = newValue;
                if(this.getModel().getValue("agreenum") != null) {
                    sum += (Integer) this.getIntValue("agreenum");
                }
                if(this.getModel().getValue("deferrednum") != null) {
                    sum += (Integer) this.getIntValue("deferrednum");
                }
                if(dueNum < sum) {
                    this.getModel().setValue(name, null);
                    this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。",
                            "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin", new Object[0]));
                    this.setErrorTime();
                }
            }
        }
        // Deferred is checked only against due, because the actual rule counts just agree and
        // disagree.
        if(HRStringUtils.equals(name, "deferrednum")) {
            if(this.getModel().getValue("deferrednum") == null) {
                return;
            }
            int newValue = (Integer) this.getIntValue(e.getChangeSet()[0].getNewValue());
            int sum;
            if(this.getModel().getValue("duenum") != null) {
                int dueNum = (Integer) this.getIntValue("duenum");
                sum = newValue;
                if(this.getModel().getValue("agreenum") != null) {
                    sum += (Integer) this.getIntValue("agreenum");
                }
                if(this.getModel().getValue("disagreenum") != null) {
                    sum += (Integer) this.getIntValue("disagreenum");
                }
                if(dueNum < sum) {
                    this.getModel().setValue(name, null);
                    this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。",
                            "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin", new Object[0]));
                    this.setErrorTime();
                }
            }
        }
        // Clears whichever of duenum or actualnum was just edited, since only those branches set
        // the flag.
        if(dueLessActual) {
            this.getModel().setValue(name, null);
            this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于实到人数。", "DiscDeciBaseEdit_0", "sihc-soecadm-formplugin", new Object[0]));
            this.setErrorTime();
        }

        if(HRStringUtils.equals(name, "meettime")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(Objects.isNull(newValue)) {
                return;
            }
            // The new time is cut to the minute and compared to the minute. The comparison is
            // against rows already stored on the record, not against unsaved input.
            Date newMeetTime = DiscDeciBaseEdit.getDateInMinute((Date)newValue);
            DynamicObject discDeciDO = getDiscDeciDO();
            // Rows with no meeting time are skipped; times in the same minute, e.g. 09:30:10 and a
            // stored 09:30:50, count as a repeat.
            if(discDeciDO.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(dy -> dy.getDate("meettime") != null && newMeetTime.equals(DiscDeciBaseEdit.getDateInMinute(dy.getDate("meettime"))))) {
                this.getModel().setValue("meettime", null);
                this.getView().showErrorNotification(ResManager.loadKDString("会议日期与历史会议日期重复。", "DiscDeciBaseEdit_2", "sihc-soecadm-formplugin", new Object[0]));
                this.setErrorTime();
            }
        }
    }

    /**
     * Stamps the moment of a rejected edit under errortime in the page cache; checkoutErrorTime
     * reads it and removes it.
     */
    private void setErrorTime() {
        Date date = new Date();
        this.getPageCache().put("errortime", String.valueOf(date.getTime()));
    }

    /**
     * Fills the panel from the attachments stored on the record's attachmentfield, looked up by
     * the id from the show parameter.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<Map<String, Object>> attachments = AttachmentServiceHelper
                .getAttachments("soecadm_discdeci", this.getId(), "attachmentfield");
        AttachmentPanel attachPanel = (AttachmentPanel)this.getControl("attachmentpanelap");
        attachPanel.bindData(attachments);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        // Every operation started from this view carries fromBillView = 1 on its option.
        source.getOption().setVariableValue("fromBillView", "1");
        if (HRStringUtils.equals(source.getOperateKey(), "save") ||
                HRStringUtils.equals(source.getOperateKey(), "finish")) {
            // Cancels a save or finish that comes less than 500 ms after a rejected edit; the
            // stamp is removed either way, so only the first such operation is checked against it.
            if (this.checkoutErrorTime()) {
                args.setCancel(true);
                return;
            }
            this.attachmentUploadCheck(this.getView(), args);
        }
        if (HRStringUtils.equals(source.getOperateKey(), "finish")) {
                String decision = this.getModel().getDataEntity().getString("decision");
            // A decision of "3" blocks finish; the message says the latest meeting was deferred,
            // with the operation name filled into %s.
            if (HRStringUtils.equals(decision, "3")) {
                this.getView().showErrorNotification(ResManager.loadKDString("最近一次会议决议为“缓议”，无法%s。",
                        "DiscDeciFinishValidator_0", "sihc-soecadm-opplugin", new Object[]{source.getOperateName()}));
                args.setCancel(true);
            }
        }
        if(HRStringUtils.equals(source.getOperateKey(), "finish")) {
            // Runs finishcheck on the stored record with data permission checks skipped. On
            // failure, the result, operation name and key go back to the parent, this operation is
            // cancelled and the view closes.
            DynamicObject discDeciDO = getDiscDeciDO();
            OperateOption option = OperateOption.create();
            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            option.setVariableValue("fromBillView", "1");
            OperationResult operationResult = OperationServiceHelper.executeOperate("finishcheck", "soecadm_discdeci", new DynamicObject[]{discDeciDO}, option);
            if(!operationResult.isSuccess()) {
                this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName", source.getOperateName().getLocaleValue(), "operateKey", source.getOperateKey()));
                args.setCancel(true);
                this.getView().close();
            }
        }
    }



    /**
     * Only a successful save or finish goes on to executeOperate, which then writes the new row to
     * the stored record through a second operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        AbstractOperate operate = (AbstractOperate)afterDoOperationEventArgs.getSource();
        if (!HRStringUtils.equals(operateKey, "save") && !HRStringUtils.equals(operateKey, "finish")) {
            return;
        }
        //操作失败则不返回
        if(!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        executeOperate(operate);
    }

    /**
     * Example: a stamp of 1000 with now at 1400 gives 400 < 500, so true; now at 1600 gives false.
     * With no stamp the result is false.
     */
    private boolean checkoutErrorTime() {
        String errortimeString = this.getPageCache().get("errortime");
        if(HRStringUtils.isNotEmpty(errortimeString)) {
            this.getPageCache().remove("errortime");
            long errorTime = Long.parseLong(errortimeString);
            Date date = new Date();
            long time = date.getTime();
            return time - errorTime < 500;
        }
        return false;
    }

    /**
     * Removes the deleted file from the stored record at once, using the uid of the first entry in
     * urls when that entry has one; later entries are not read.
     */
    @Override
    @ExcludeGeneratedReport
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        Object[] urls = evt.getUrls();
        // 获取删除附件的uid
        if (((LinkedHashMap)urls[0]).containsKey("uid")) {
            Object uid = ((LinkedHashMap) urls[0]).get("uid");
            AttachmentServiceHelper.remove("soecadm_discdeci", this.getId(), uid);
        }
    }

    /**
     * Returns 0 when the show parameter is absent; a value that is not a number makes parseLong
     * throw.
     */
    private long getId() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object customParam = showParameter.getCustomParam(PARAM_ID);
        if (customParam == null) {
            return 0L;
        } else {
            return Long.parseLong(String.valueOf(customParam));
        }
    }

    /**
     * Reads the property at the current entryentity row index on this form's model, unlike
     * getIntVal, which reads the plain field.
     */
    private Object getIntValue(String property) {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object value = this.getModel().getValue(property, currentRowIndex);
        return this.getIntValue(value);
    }

    /**
     * Returns its argument as is; callers cast the result to Integer themselves.
     */
    private Object getIntValue(Object valueObj) {
        return valueObj;
    }

    private void executeOperate(AbstractOperate operate) {
        // Attachments are saved before the record is loaded, so their saved objects can be linked
        // to the new row below.
        List<DynamicObject> attachmentInfoList = saveAttachment();
        DynamicObject discDeciDO = this.getDiscDeciDO();
        DynamicObjectCollection entry = discDeciDO.getDynamicObjectCollection("entryentity");
        // Shifts every stored row down one, e.g. seq 1 and 2 become 2 and 3, so the new row takes
        // seq 1 and comes first.
        for (DynamicObject entryRow : entry) {
            int oldSeq = entryRow.getInt("seq");
            entryRow.set("seq", ++oldSeq);
        }
        DynamicObject entryRow = entry.addNew();
        entryRow.set("seq", 1);
        entryRow.set("meettopic", this.getModel().getValue("meettopic"));
        entryRow.set("meettime", this.getModel().getValue("meettime"));
        entryRow.set("meetlocation", this.getModel().getValue("meetlocation"));
        // Counts are copied from the form fields as they stand, empty ones included.
        entryRow.set("duenum", getIntVal("duenum"));
        entryRow.set("actualnum", getIntVal("actualnum"));
        entryRow.set("agreenum", getIntVal("agreenum"));
        entryRow.set("disagreenum", getIntVal("disagreenum"));
        entryRow.set("deferrednum", getIntVal("deferrednum"));
        entryRow.set("decision", this.getModel().getValue("decision"));
        DynamicObjectCollection attachmentField = entryRow.getDynamicObjectCollection("attachmentfield");
        // Each saved attachment is linked to the new row's attachment collection through
        // fbasedataid.
        for (DynamicObject dynamicObject : attachmentInfoList) {
            DynamicObject attach = attachmentField.addNew();
            attach.set("fbasedataid", dynamicObject);
        }
        String operateKey = operate.getOperateKey();
        // A save on this form runs as input_save on the record; finish keeps its own key, and that
        // same key is returned to the parent.
        if(HRStringUtils.equals("save", operateKey)) {
            operateKey = "input_save";
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        option.setVariableValue("fromBillView", "1");
        // finaldecision takes the decision of the row with the latest meeting time, which need not
        // be the new row; rows without a time are ignored, and if no row has one finaldecision
        // keeps its stored value.
        entry.stream()
                .filter(dy -> Objects.nonNull(dy.getDate("meettime")))
                .max(Comparator.comparing(dy -> dy.getDate("meettime")))
                .ifPresent(dy -> discDeciDO.set("finaldecision", dy.get("decision")));
        OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, "soecadm_discdeci", new DynamicObject[]{discDeciDO}, option);
        // The result goes to the parent whether or not the operation succeeded.
        this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName", operate.getOperateName().getLocaleValue(), "operateKey", operateKey));
    }

    /**
     * Reads the field directly, without the entry row index that getIntValue(String) uses.
     */
    private Object getIntVal(String property) {
        return this.getModel().getValue(property);
    }

    /**
     * Each panel entry gets a fresh uid and the record's entity and id; a url containing tempfile
     * is first moved to the file service and replaced by the returned url. All entries are then
     * saved for this page and the saved objects returned.
     */
    private List<DynamicObject> saveAttachment() {
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentDatas = attachmentPanel.getAttachmentData();
        attachmentDatas.forEach(attach -> {
            attach.put("uid", getUid());
            attach.put("entityNum", "soecadm_discdeci");
            attach.put("billPkId", String.valueOf(getId()));
            String tempUrl = String.valueOf(attach.get("url"));
            if(HRStringUtils.isNotEmpty(tempUrl) && tempUrl.contains("tempfile")) {
                String url = AttachmentFieldServiceHelper.saveTempToFileService(tempUrl, getId(), String.valueOf(attach.get("name")));
                attach.put("url", url);
            }
        });
        return AttachmentFieldServiceHelper.saveAttachments("soecadm_discdeci", this.getView().getPageId(), attachmentDatas);
    }

    /**
     * Builds rc-upload-, the current milliseconds, a dash and 1 + n * 10 with n from 0 to 9, e.g.
     * n = 4 gives 41; nextInt(10) is never negative, so abs does not change it.
     */
    @ExcludeGeneratedReport
    private String getUid() {
        StringBuilder uid = new StringBuilder("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        SecureRandom secureRandom = new SecureRandom();
        int index = (int)(1 + Math.abs(secureRandom.nextInt(10)) * 10);
        uid.append(index);
        return uid.toString();
    }

    /**
     * Loads the stored record by getId on every call, so callers see saved data, not this form's
     * unsaved edits.
     */
    private DynamicObject getDiscDeciDO() {
        return HRBaseServiceHelper.create("soecadm_discdeci").queryOne(this.getId());
    }

}
