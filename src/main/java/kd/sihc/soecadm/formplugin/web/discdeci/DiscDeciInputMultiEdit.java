/*
 * Records one meeting's discussion-decision result against several soecadm_discdeci records at
 * once. The record ids come from the multi_id custom parameter or from the soecadm_discdecif7 list
 * opened after newentry, and updateEntry turns them into grid rows. propertyChanged cross-checks
 * the header counts (due, actual) against each row's agree, disagree and deferred votes; on a
 * failure it clears the field and stamps "errortime" in the page cache, which beforeDoOperation
 * reads to cancel a save or finish arriving within 500 ms. After a successful save or finish,
 * executeOperate reloads each record, adds a history row built from the form, links the uploaded
 * attachments, sets finaldecision, runs the operation on the records and returns the result to the
 * parent view.
 */
package kd.sihc.soecadm.formplugin.web.discdeci;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService;
import kd.sihc.soecadm.common.constants.DiscDeciConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;
import kd.sihc.soecadm.formplugin.web.common.AttachmentCheck;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Edit plugin for the multi-record input form; it keeps no fields of its own, so all state sits in
 * the model, the page cache and the attachment panel.
 */
public class DiscDeciInputMultiEdit extends HRCoreBaseBillEdit implements DiscDeciConstants, AttachmentCheck {

    /**
     * Custom parameter key; afterCreateNewData parses its value as a JSON array of
     * soecadm_discdeci ids.
     */
    public static final String PARAM_ID = "multi_id";
    private static final Log LOG = LogFactory.getLog(DiscDeciInputMultiEdit.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers this plugin as click listener of btnok, so beforeClick receives that button's
        // clicks.
        Button btnok = this.getControl("btnok");
        btnok.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        evt.getSource();
    }

    /**
     * With no multi_id parameter the grid stays empty until rows are added through newentry and
     * the list callback.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object id = showParameter.getCustomParam(PARAM_ID);
        if (Objects.nonNull(id)) {
            // The id value is rendered with String.valueOf and parsed by fastjson, so it must be a
            // JSON array text such as [101,102]; getDiscDeciDOArr then keeps only records whose
            // activitystatus is 0.
            JSONArray jsonArray = JSONObject.parseArray(String.valueOf(id));
            DynamicObject[] dynamicObjects = this.getDiscDeciDOArr(jsonArray.toJavaList(Object.class));
            this.updateEntry(dynamicObjects);
        }
    }

    /**
     * Each branch handles one field name. A rejection sets the changed value back to null, shows a
     * message and calls setErrorTime; the null checks at the start of each branch let that cleared
     * value through without running the checks again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Shared by the duenum and actualnum branches and handled after both, so a due count below
        // the actual count is reported once with its own message instead of the per-row messages.
        boolean dueLessActual = false;
        if (HRStringUtils.equals(name, "duenum")) {
            List<String> errorList = new ArrayList<>(8);
            // getIntValue(Object) returns its argument unchanged, so the (int) casts below rely on
            // the field already holding an Integer.
            Object newValue = this.getIntValue(e.getChangeSet()[0].getNewValue());
            if (this.getModel().getValue("duenum") == null || newValue == null) {
                return;
            }
            // Example: actual 9 and a new due of 8 sets the flag; the per-row errors collected
            // below are then not shown, and the flag block further down clears duenum instead.
            if (this.getIntValue("actualnum") != null && (int)this.getIntValue("actualnum") > (int)newValue) {
                dueLessActual = true;
            }
            // Every row's agree + disagree + deferred must not exceed the new due count; for
            // example, with 3 agree, 1 disagree and 2 deferred (6), a due of 5 records an error
            // for that row's fullname.
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                for (DynamicObject object : entryEntity) {
                    if (Objects.nonNull(object.get("agreenum")) || Objects.nonNull(object.get("disagreenum")) || Objects.nonNull(object.get("deferrednum"))) {
                        int sum = 0;
                        if (Objects.nonNull(object.get("agreenum"))) sum += object.getInt("agreenum");
                        if (Objects.nonNull(object.get("disagreenum"))) sum += object.getInt("disagreenum");
                        if (Objects.nonNull(object.get("deferrednum"))) sum += object.getInt("deferrednum");
                        if ((int)newValue < sum) {
                            errorList.add(object.getString("fullname") + "：" + "应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。");
                        }
                    }
                }
            }
            if (!dueLessActual) {
                // One failing row gives a notification; two or more give an operation-result form
                // listing each row's message under the shared title.
                if (errorList.size() == 1) {
                    this.getModel().setValue(name, null);
                    this.getView().showErrorNotification(errorList.get(0));
                    this.setErrorTime();
                } else if (errorList.size() > 1) {
                    this.getModel().setValue(name, null);
                    FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", errorList, false);
                    this.getView().showForm(showParameter);
                    this.setErrorTime();
                }
            }
        }
        if (HRStringUtils.equals(name, "actualnum")) {
            List<String> errorList = new ArrayList<>(8);
            Object newValue = this.getIntValue(e.getChangeSet()[0].getNewValue());
            Object dueNum = this.getIntValue("duenum");
            // Clearing the actual count also sets agreenum to null in every grid row, including
            // values typed by hand.
            if (this.getModel().getValue("actualnum") == null || newValue == null) {
                int l = 0;
                while (l < this.getEntryGrid().getEntryData().getDataEntitys().length) {
                    this.getModel().setValue("agreenum", null, l);
                    ++l;
                }
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Example: due 10 and a new actual of 12 sets the flag and skips the row loop; with
            // due 10 and actual 4, a row with 3 agree and 2 disagree (5) records an error.
            // Deferred votes are not part of this sum.
            if (Objects.nonNull(this.getModel().getValue("duenum")) && (int)newValue > (int)dueNum) {
                dueLessActual = true;
            } else if (!CollectionUtils.isEmpty(entryEntity)) {
                for (DynamicObject object : entryEntity) {
                    if (Objects.nonNull(object.get("agreenum")) || Objects.nonNull(object.get("disagreenum"))) {
                        int sum = 0;
                        if (Objects.nonNull(object.get("agreenum"))) sum += object.getInt("agreenum");
                        if (Objects.nonNull(object.get("disagreenum"))) sum += object.getInt("disagreenum");
                        if ((int)newValue < sum) {
                            errorList.add(object.getString("fullname") + "：" + "实到人数需大于等于同意人数和不同意人数总和。");
                        }
                    }
                }
            }
            if (!dueLessActual && errorList.isEmpty()) {
                // When the checks pass, the new actual count is copied into agreenum of each grid
                // row with no agree or disagree votes yet, as updateEntry does for newly added rows.
                for (int i = 0; i < this.getEntryGrid().getEntryData().getDataEntitys().length; i++) {
                    if (entryEntity.get(i).getInt("agreenum") + entryEntity.get(i).getInt("disagreenum") == 0) {
                        this.getModel().setValue("agreenum", newValue, i);
                    }
                }
            }
            // The agreenum copy above only runs when errorList is empty, so a rejected actual
            // count leaves the rows untouched before the field itself is cleared.
            if (errorList.size() == 1) {
                this.getModel().setValue(name, null);
                this.getView().showErrorNotification(errorList.get(0));
                this.setErrorTime();
            } else if (errorList.size() > 1) {
                this.getModel().setValue(name, null);
                FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam("实到人数需大于等于同意人数和不同意人数总和。", errorList, false);
                this.getView().showForm(showParameter);
                this.setErrorTime();
            }
        }

        // Clears whichever of the two header counts was just edited; entering actual 9 after due 8
        // clears actualnum, while entering due 8 after actual 9 clears duenum.
        if (dueLessActual) {
            this.getModel().setValue(name, null);
            this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于实到人数。", "DiscDeciBaseEdit_0", "sihc-soecadm-formplugin"));
            this.setErrorTime();
        }
        // The row comes from the change set. The value is checked first against the actual count
        // (agree + disagree) and then against the due count (agree + disagree + deferred), and the
        // first failing check clears only that row's cell and returns. Example: actual 5, disagree
        // 2 and a typed agree of 4 gives 6, so the cell is cleared.
        if (HRStringUtils.equals(name, "agreenum")) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            int changeRowIndex = changeData.getRowIndex();
            DynamicObjectCollection objectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObject dynamicObject = (DynamicObject)objectCollection.get(changeRowIndex);
            // A null model value means the cell was just cleared, for example by a rejection
            // below, so there is nothing to check.
            if (dynamicObject.get("agreenum") == null) {
                return;
            }
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (Objects.nonNull(newValue)) {
                if (this.getModel().getValue("actualnum") != null) {
                    int actualNum = (int)this.getIntValue("actualnum");
                    int sum = (int) newValue;
                    if (((DynamicObject)objectCollection.get(changeRowIndex)).get("disagreenum") != null) {
                        sum += (int)((DynamicObject)objectCollection.get(changeRowIndex)).get("disagreenum");
                    }
                    if (actualNum < sum) {
                        this.getModel().setValue(name, null, changeRowIndex);
                        this.getView().showErrorNotification(ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。", "DiscDeciBaseEdit_4", "sihc-soecadm-formplugin"));
                        this.setErrorTime();
                        return;
                    }
                }
                if (this.getModel().getValue("duenum") != null) {
                    int dueNum = (int)this.getIntValue("duenum");
                    int sum = (int)newValue;
                    if (((DynamicObject)objectCollection.get(changeRowIndex)).get("disagreenum") != null) {
                        sum += (int)((DynamicObject)objectCollection.get(changeRowIndex)).get("disagreenum");
                    }
                    if (((DynamicObject)objectCollection.get(changeRowIndex)).get("deferrednum") != null) {
                        sum += (int)((DynamicObject)objectCollection.get(changeRowIndex)).get("deferrednum");
                    }
                    if (dueNum < sum) {
                        this.getModel().setValue(name, null, changeRowIndex);
                        this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin"));
                        this.setErrorTime();
                        return;
                    }
                }
            }
        }
        // Same two checks as agreenum, with the roles of agree and disagree swapped.
        if (HRStringUtils.equals(name, "disagreenum")) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            int changeRowIndex = changeData.getRowIndex();
            DynamicObjectCollection objectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObject dynamicObject = (DynamicObject)objectCollection.get(changeRowIndex);
            if (dynamicObject.get("disagreenum") == null) {
                return;
            }
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (Objects.nonNull(newValue)) {
                if (this.getModel().getValue("actualnum") != null) {
                    int actualNum = (int)this.getIntValue("actualnum");
                    int sum = (int)newValue;
                    if (((DynamicObject)objectCollection.get(changeRowIndex)).get("agreenum") != null) {
                        sum += (int)((DynamicObject)objectCollection.get(changeRowIndex)).get("agreenum");
                    }
                    if (actualNum < sum) {
                        this.getModel().setValue(name, null, changeRowIndex);
                        this.getView().showErrorNotification(ResManager.loadKDString("实到人数必须大于或等于同意人数和不同意人数的总和。", "DiscDeciBaseEdit_4", "sihc-soecadm-formplugin"));
                        this.setErrorTime();
                        return;
                    }
                }
                if (this.getModel().getValue("duenum") != null) {
                    int dueNum = (int)this.getIntValue("duenum");
                    int sum = (int)newValue;
                    if (((DynamicObject)objectCollection.get(changeRowIndex)).get("agreenum") != null) {
                        sum += (int)((DynamicObject)objectCollection.get(changeRowIndex)).get("agreenum");
                    }
                    if (((DynamicObject)objectCollection.get(changeRowIndex)).get("deferrednum") != null) {
                        sum += (int)((DynamicObject)objectCollection.get(changeRowIndex)).get("deferrednum");
                    }
                    if (dueNum < sum) {
                        this.getModel().setValue(name, null, changeRowIndex);
                        this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin"));
                        this.setErrorTime();
                        return;
                    }
                }
            }
        }
        // Deferred votes are checked only against the due count, because the actual-count rule
        // covers agree and disagree alone; example: due 6 with 3 agree and 2 disagree rejects a
        // deferred value of 2 (sum 7).
        if (HRStringUtils.equals(name, "deferrednum")) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            int changeRowIndex = changeData.getRowIndex();
            DynamicObjectCollection objectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObject dynamicObject = (DynamicObject)objectCollection.get(changeRowIndex);
            if (dynamicObject.get("deferrednum") == null) {
                return;
            }
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (Objects.nonNull(newValue) && this.getModel().getValue("duenum") != null) {
                int dueNum = (int)this.getIntValue("duenum");
                int sum = (int)newValue;
                if (((DynamicObject)objectCollection.get(changeRowIndex)).get("agreenum") != null) {
                    sum += (int)((DynamicObject)objectCollection.get(changeRowIndex)).get("agreenum");
                }
                if (((DynamicObject)objectCollection.get(changeRowIndex)).get("disagreenum") != null) {
                    sum += (int)((DynamicObject)objectCollection.get(changeRowIndex)).get("disagreenum");
                }
                if (dueNum < sum) {
                    this.getView().getModel().setValue(name, null, changeRowIndex);
                    this.getView().showErrorNotification(ResManager.loadKDString("应到人数必须大于或等于同意人数、不同意人数和弃权人数总和。", "DiscDeciBaseEdit_3", "sihc-soecadm-formplugin"));
                    this.setErrorTime();
                }
            }
        }
        if (HRStringUtils.equals(name, "meettime")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (Objects.isNull(newValue)) {
                return;
            }
            // Meeting times are truncated with getDateInMinute and compared to the minute, so a
            // meeting at the time of any history row of any selected record is rejected.
            Date newMeetTime = DiscDeciBaseEdit.getDateInMinute((Date)newValue);
            // History rows are taken from the records as loaded from the database for the current
            // grid rows, so only stored meeting times count.
            DynamicObject[] discDeciDOArr = this.getEntryDiscDeciDOArr();
            if (Arrays.stream(discDeciDOArr).map(dy -> dy.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream).filter(dy -> Objects.nonNull(dy.get("meettime"))).map(dy -> DiscDeciBaseEdit.getDateInMinute(dy.getDate("meettime")))
                .anyMatch(newMeetTime::equals)) {
                this.getModel().setValue("meettime", null);
                this.getView().showErrorNotification(ResManager.loadKDString("会议日期与历史会议日期重复。", "DiscDeciBaseEdit_2", "sihc-soecadm-formplugin"));
                this.setErrorTime();
            }
        }

    }

    /**
     * Stores the current time in milliseconds as a string; checkoutErrorTime compares against it
     * and then removes it.
     */
    private void setErrorTime() {
        Date date = new Date();
        this.getPageCache().put("errortime", String.valueOf(date.getTime()));
    }

    @ExcludeGeneratedReport
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        source.getOption().setVariableValue("fromBillView", "1");
        int entryLength;
        // Example: with 3 grid rows and all 3 selected, deleteentry is cancelled so that at least
        // one row remains; with 2 of 3 selected it proceeds.
        if (HRStringUtils.equals(source.getOperateKey(), "deleteentry") && (entryLength = this.getEntryGrid().getEntryData().getDataEntitys().length) == this.getEntryGrid().getSelectRows().length) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "AnnounceInputMultiPlugin_0", "sihc-soecadm-formplugin"));
        }
        if (HRStringUtils.equals(source.getOperateKey(), "save") || HRStringUtils.equals(source.getOperateKey(), "finish")) {
            // Cancels a save or finish that follows a rejected edit by less than 500 ms; otherwise
            // the attachment upload check from AttachmentCheck runs on the view.
            if (this.checkoutErrorTime()) {
                args.setCancel(true);
                return;
            }
            this.attachmentUploadCheck(this.getView(), args);
        }
        if (HRStringUtils.equals(source.getOperateKey(), "finish")) {
            if (this.checkoutErrorTime()) {
                args.setCancel(true);
                return;
            }
            // finishcheck runs on the stored records of every grid row, with the data permission
            // check skipped.
            DynamicObject[] discDeciDOArr = this.getEntryDiscDeciDOArr();
            OperateOption option = OperateOption.create();
            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            option.setVariableValue("fromBillView", "1");
            OperationResult operationResult = OperationServiceHelper.executeOperate("finishcheck", "soecadm_discdeci", discDeciDOArr, option);
            // Only when the check fails for every record is the result handed to the parent, the
            // finish cancelled and the form closed; if some records passed, the finish goes on.
            if (!operationResult.isSuccess()) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (ObjectUtils.isEmpty(successPkIds)) {
                    this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName", source.getOperateName().getLocaleValue(), "operateKey", source.getOperateKey()));
                    args.setCancel(true);
                    this.getView().close();
                }
            }
        }
    }

    /**
     * Reads and always removes the stamp, so it holds for one check only. Example: a stamp at t
     * checked at t+300 ms returns true, at t+800 ms false; no stamp returns false.
     */
    private boolean checkoutErrorTime() {
        String errortimeString = this.getPageCache().get("errortime");
        if (HRStringUtils.isNotEmpty(errortimeString)) {
            this.getPageCache().remove("errortime");
            long errorTime = Long.parseLong(errortimeString);
            Date date = new Date();
            long time = date.getTime();
            return time - errorTime < 500L;
        }
        return false;
    }

    /**
     * The grid control shares its key with the entryentity collection in the model, and the
     * methods above index both by the same row position.
     */
    private EntryGrid getEntryGrid() {
        return this.getControl("entryentity");
    }

    /**
     * Reads the property at the entry's current row index and passes it through
     * getIntValue(Object); the header counts duenum and actualnum are read this way.
     */
    private Object getIntValue(String property) {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object value = this.getModel().getValue(property, currentRowIndex);
        return this.getIntValue(value);

    }

    /**
     * Returns the argument unchanged, with null staying null; no numeric conversion takes place.
     */
    private Object getIntValue(Object valueObj) {
        Object value = valueObj != null ? valueObj : null;
        return value;
    }

    /**
     * Reads the property from the header without a row index; executeOperate uses it for the due
     * and actual counts.
     */
    private Object getIntVal(String property) {
        return this.getModel().getValue(property);

    }

    /**
     * Runs after the operation's own result: a failed save or finish stops here, and newentry
     * opens the record selection list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        AbstractOperate operate = (AbstractOperate)afterDoOperationEventArgs.getSource();
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "finish")) {
            if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                return;
            }
            this.executeOperate(operate);

        }
        if (HRStringUtils.equals(operateKey, "newentry")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (!operationResult.isSuccess()) {
                return;
            }
            // The list is built with the multi-select flag set to true, and the grid's current row
            // count goes with it as alreadySelectRow.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("soecadm_discdecif7", true, 2, true);
            int alreadySelectRow = this.getEntryGrid().getEntryData().getDataEntitys().length;
            showParameter.setCustomParam("alreadySelectRow", alreadySelectRow);
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.getQFilters().add(new QFilter("activitystatus", "=", "0"));
            // Offers only active records that are not yet in the grid, using the ids of the
            // model's entry rows.
            filterParameter.getQFilters().add(new QFilter("id", "not in",
                this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").stream().map(dy -> dy.get("id")).collect(Collectors.toList())));
            Object[] params = new Object[]{RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_discdeci", "47150e89000000ac", Collections.emptyMap()};
            // Asks the HRCS data-permission service for the current user's data rule on
            // soecadm_discdeci in the soecadm app; a null result adds no rule.
            QFilter qFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", params);
            if (qFilter != null) {
                // Rows whose perpositionentity.adminorg is 0 pass even when the data rule would
                // exclude them.
                qFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
                filterParameter.getQFilters().add(qFilter);
            }
            HasPermOrgResult orgPerm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, "soecadm_discdeci", "47150e89000000ac");
            // Unless the user has permission on all orgs, records are further limited to the orgs
            // returned as permitted.
            if (!orgPerm.hasAllOrgPerm()) {
                filterParameter.getQFilters().add(new QFilter("org", "in", orgPerm.getHasPermOrgs()));
            }
            showParameter.setListFilterParameter(filterParameter);
            // The action id equals the list form id, and closedCallBack matches on it.
            CloseCallBack closeCallBack = new CloseCallBack(this, "soecadm_discdecif7");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "soecadm_discdecif7")) {
            // A closed or empty selection returns no rows and leaves the grid unchanged.
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                return;
            }
            // The selected primary keys are reloaded with the activitystatus 0 filter and newest
            // createtime first, then appended after the existing rows.
            DynamicObject[] discDeciDOArr = this.getDiscDeciDOArr(Arrays.asList(listSelectedRows.getPrimaryKeyValues()));
            this.updateEntry(discDeciDOArr);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Collects id, fullname, fullnumber and decision "1" for each record into one TableValueSetter
     * and creates all rows in a single batch after the existing ones. When the header actual count
     * is set, each row's agreenum starts at that count; for example, actual 7 presets 7 agree
     * votes.
     */
    private void updateEntry(DynamicObject[] dynamicObjects) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        Object actualNum = this.getIntValue(this.getModel().getValue("actualnum"));
        for (DynamicObject dynamicObject : dynamicObjects) {
            TableValueSetter setter = tableValueSetter.addField("id", new Object[]{dynamicObject.get("id")})
                .addField("fullname", new Object[]{dynamicObject.get("fullname")})
                .addField("fullnumber", new Object[]{dynamicObject.get("fullnumber")})
                .addField("decision", new Object[]{"1"});
            if (this.getModel().getValue("actualnum") != null) {
                setter.addField("agreenum", new Object[]{actualNum});
            }
        }
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
    }

    /**
     * Works on fresh copies of the grid's records. For each one, the existing history rows move
     * down one seq, a new first row is filled from the header and from that record's grid row, and
     * finaldecision is recomputed; the operation then runs on all records together.
     */
    private void executeOperate(AbstractOperate operate) {
        DynamicObject[] discDeciDOArr = this.getEntryDiscDeciDOArr();
        List<DynamicObject> attachmentInfoList = this.saveAttachment(discDeciDOArr);
        for (DynamicObject discDeciDO : discDeciDOArr) {
            DynamicObjectCollection entry = discDeciDO.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entry) {
                // Example: seqs 1 and 2 become 2 and 3, so the new row added below can take seq 1.
                int oldSeq = entryRow.getInt("seq");
                ++oldSeq;
                entryRow.set("seq", oldSeq);
            }
            DynamicObject dyEntryRow = entry.addNew();
            // The grid row is matched to the loaded record by id, so the per-record vote counts
            // and decision come from the matching grid row.
            this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").stream().filter(entryRow1 -> discDeciDO.getLong("id") == entryRow1.getLong("id"))
                .findFirst().ifPresent(entryRow1 -> {
                dyEntryRow.set("seq", 1);
                dyEntryRow.set("meettopic", this.getModel().getValue("meettopic"));
                dyEntryRow.set("meettime", this.getModel().getValue("meettime"));
                dyEntryRow.set("meetlocation", this.getModel().getValue("meetlocation"));
                dyEntryRow.set("duenum", this.getIntVal("duenum"));
                dyEntryRow.set("actualnum", this.getIntVal("actualnum"));
                dyEntryRow.set("agreenum", this.getIntValue(entryRow1.get("agreenum")));
                dyEntryRow.set("disagreenum", this.getIntValue(entryRow1.get("disagreenum")));
                dyEntryRow.set("deferrednum", this.getIntValue(entryRow1.get("deferrednum")));
                dyEntryRow.set("decision", entryRow1.get("decision"));
                // The default transfer service is empty; registered extensions for this extension
                // point receive the form's data entity and the new row and may fill further
                // fields.
                PluginProxy<InputPageObjectTransferService> pluginProxy = PluginProxy.create(new InputPageObjectTransferService() {}, InputPageObjectTransferService.class, "kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService#transfer");
                pluginProxy.callReplaceIfPresent(transferService -> {
                    transferService.transfer(this.getModel().getDataEntity(), dyEntryRow);
                    return null;
                });

                // 附件复制
                DynamicObjectCollection attachmentField = dyEntryRow.getDynamicObjectCollection("attachmentfield");
                // Every record's new row points to the same saved attachment objects through
                // fbasedataid, so the panel's files are saved once and linked many times.
                for (DynamicObject dynamicObject : attachmentInfoList) {
                    DynamicObject attach = attachmentField.addNew();
                    attach.set("fbasedataid", dynamicObject);
                }
            });
            // finaldecision becomes the decision of the history row with the latest meettime,
            // including the new row; rows without meettime are ignored, and if none has one the
            // field is left as it was.
            entry.stream().filter(dy -> Objects.nonNull(dy.getDate("meettime"))).max(Comparator.comparing(dy -> dy.getDate("meettime")))
                .ifPresent(dy -> discDeciDO.set("finaldecision", dy.get("decision")));
        }
        String operateKey = operate.getOperateKey();
        // save runs as input_save on the records, while finish keeps its own key.
        if (HRStringUtils.equals("save", operateKey)) {
            operateKey = "input_save";
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        option.setVariableValue("fromBillView", "1");
        OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, "soecadm_discdeci", discDeciDOArr, option);
        // The parent receives the result with the operation name and the key actually run.
        this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName", operate.getOperateName().getLocaleValue(), "operateKey", operateKey));

    }

    /**
     * Fills each panel attachment map with a new uid, the entity number and a record id, and moves
     * files with a tempfile url to the file service under that id. The same maps are rewritten on
     * each pass, so the values saved are those set in the last record's pass; saveAttachments then
     * runs once for this page.
     */
    private List<DynamicObject> saveAttachment(DynamicObject[] discDeciDOArr) {
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentDatas = attachmentPanel.getAttachmentData();
        for (DynamicObject dynamicObject : discDeciDOArr) {
            attachmentDatas.forEach(attach -> {
                attach.put("uid", this.getUid());
                attach.put("entityNum", "soecadm_discdeci");
                String billId = dynamicObject.getString("id");
                attach.put("billPkId", String.valueOf(billId));
                String tempUrl = String.valueOf(attach.get("url"));
                if (HRStringUtils.isNotEmpty(tempUrl) && tempUrl.contains("tempfile")) {
                    String url = AttachmentFieldServiceHelper.saveTempToFileService(tempUrl, billId, String.valueOf(attach.get("name")));
                    attach.put("url", url);
                }
            });
        }
        return AttachmentFieldServiceHelper.saveAttachments("soecadm_discdeci", this.getView().getPageId(), attachmentDatas);

    }

    @ExcludeGeneratedReport
    private String getUid() {
        StringBuilder uid = new StringBuilder("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        SecureRandom secureRandom = new SecureRandom();
        // nextInt(10) yields 0 to 9, so the suffix is 1 + n × 10: one of 1, 11, 21, … 91, giving
        // for example rc-upload-<millis>-31.
        int index = (int)(1.0 + Math.abs(secureRandom.nextInt(10)) * 10.0);
        uid.append(index);
        return uid.toString();
    }

    /**
     * Only records with activitystatus 0 are returned, newest createtime first; ids that are
     * missing or not active are dropped without an error.
     */
    private DynamicObject[] getDiscDeciDOArr(List<Object> idList) {
        QFilter idQFilter = new QFilter("id", "in", idList);
        QFilter statusQF = new QFilter("activitystatus", "=", "0");
        DynamicObject[] dynamicObjects = HRBaseServiceHelper.create("soecadm_discdeci")
            .loadDynamicObjectArray(new QFilter[]{idQFilter, statusQF});
        return Arrays.stream(dynamicObjects).sorted(Collections.reverseOrder(Comparator.comparing(dy -> dy.getDate("createtime")))).toArray(DynamicObject[]::new);
    }

    /**
     * Loads the stored record for each grid row's id with no status filter, in the order the
     * service returns them.
     */
    private DynamicObject[] getEntryDiscDeciDOArr() {
        QFilter idQFilter = new QFilter("id", "in", Arrays.stream(this.getEntryGrid().getEntryData().getDataEntitys())
            .map(dy -> dy.get("id")).collect(Collectors.toList()));
        return HRBaseServiceHelper.create("soecadm_discdeci").loadDynamicObjectArray(new QFilter[]{idQFilter});
    }

}
