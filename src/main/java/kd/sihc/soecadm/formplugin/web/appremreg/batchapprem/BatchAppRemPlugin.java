/*
 * Drives the edit form of a batch appointment/removal registration, whose rows live in the
 * apprementry entry grid. The header status field sets the mode when data binds: view-only, a
 * read-only grid that modifyentry unlocks, or new. A page-cache key "save" links the steps:
 * modifyentry sets it, save clears it, and batchsubmit is refused while it is set. Field changes
 * on a row fill in dependent fields: company, admin org, position, job grade and job level.
 * Per-row cache flags stop the resulting write-backs from clearing each other. F7 pickers are
 * narrowed by permission filters and by the row's other values.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem;

import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.common.constants.BatchAppRemConstants;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 批量任免登记编辑界面
 */
public class BatchAppRemPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener, BatchAppRemConstants {

    private static final Log LOG = LogFactory.getLog(BatchAppRemPlugin.class);
    /**
     * Operation and click keys for importing rows and for deleting the selected rows; DELETEENTRY
     * is also matched in beforeDoOperation and hidden in setPageStatus.
     */
    public static final String IMPORTENTRY = "importentry";
    public static final String DELETEENTRY = "deleteentry";
    /**
     * Key prefixes for per-row page-cache flags; the row index is appended, so row 3 uses
     * "isWriteBackOne3". A flag present when the field's change event fires makes propertyChanged
     * consume it and return early.
     */
    public static final String IS_WRITE_BACK_ONE = "isWriteBackOne";
    public static final String IS_WRITE_BACK_TWO = "isWriteBackTwo";


    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
        addClickListeners(IMPORTENTRY, DELETEENTRY, "batchsubmit", "refresh");
        Toolbar headToolBar = this.getControl("tbmain");
        headToolBar.addItemClickListener(this);
        BasedataEdit aCompany = this.getView().getControl("company");
        aCompany.addBeforeF7SelectListener(this);
        BasedataEdit aOrg = this.getView().getControl("adminorg");
        aOrg.addBeforeF7SelectListener(this);
        BasedataEdit aPosition = this.getView().getControl("position");
        aPosition.addBeforeF7SelectListener(this);
        BasedataEdit aStdPosition = this.getView().getControl("stposition");
        aStdPosition.addBeforeF7SelectListener(this);
        BasedataEdit aJob = this.getView().getControl("job");
        aJob.addBeforeF7SelectListener(this);
        BasedataEdit aJobGrade = this.getView().getControl("jobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        // Batch fill is turned off for job grade and job level, so these values are set one row at
        // a time by setJobLevelAndGradeDefaultValue and handleJobLevelOrGradeF7.
        aJobGrade.setF7BatchFill(false);
        BasedataEdit aJobLevel = this.getView().getControl("joblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        aJobLevel.setF7BatchFill(false);
        BasedataEdit rAppointType = this.getView().getControl("rappointtype");
        rAppointType.addBeforeF7SelectListener(this);
        BasedataEdit aAppointType = this.getView().getControl("aappointtype");
        aAppointType.addBeforeF7SelectListener(this);
        BasedataEdit rApptReasonGroup = this.getView().getControl("rapptreasongroup");
        rApptReasonGroup.addBeforeF7SelectListener(this);
        BasedataEdit aApptReasonGroup = this.getView().getControl("aapptreasongroup");
        aApptReasonGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void loadData(final LoadDataEventArgs eventArgs) {
        super.loadData(eventArgs);
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        Object source = eventObject.getSource();
        //按照提交状态排序，失败的数据在前
        DynamicObjectCollection collection = this.getModel().getEntryEntity("apprementry");
        List<DynamicObject> faildList = collection.stream().filter(entry -> "C".equals(entry.getString("submitstatus")))
                .collect(Collectors.toList());
        List<DynamicObject> otherList = collection.stream().filter(entry -> !"C".equals(entry.getString("submitstatus")))
                .collect(Collectors.toList());
        collection.clear();
        // The changed flag is reset because the cancle operation prompts whenever getDataChanged
        // is true, and this reordering is not a user edit.
        this.getModel().setDataChanged(false);
        collection.addAll(faildList);
        collection.addAll(otherList);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Status A or C gives a read-only view; B or D opens for editing but starts with the grid
        // locked; an empty status, as on a new bill, hides the edit buttons and the modifier and
        // modify-time panels.
        String status = (String) getModel().getValue("status");
        if ("A".equals(status) || "C".equals(status)) {
            getView().setStatus(OperationStatus.VIEW);
        } else if ("D".equals(status) || "B".equals(status)) {
            // Dropping the "save" flag here keeps a stale value from an earlier edit session from
            // blocking batchsubmit.
            getPageCache().remove("save");
            this.getView().setStatus(OperationStatus.EDIT);
            setPageStatus(true);
        } else if (HRStringUtils.isEmpty(status)) {
            this.getView().setVisible(false, "cancle", "saveentry", "modifyentry");
            this.getView().setVisible(false, "panelmodifer", "panelmodiftime");
        }
        setTimeLable();
        setTipsShowOrHide();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //触发提交
        if (HRStringUtils.equals(operateKey, "batchsubmit")) {
            // The flag is "1" from modifyentry until a successful save, so unsaved grid edits
            // cannot be submitted.
            if (HRStringUtils.equals("1", getPageCache().get("save"))) {
                getView().showTipNotification(ResManager.loadKDString("请保存后重试。", "BatchAppRemPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if (HRStringUtils.equals(DELETEENTRY, operateKey)) {
            EntryGrid entryGrid = this.getControl("apprementry");
            // Any selected row with submitstatus B cancels the whole delete, even if the other
            // selected rows could be deleted; an empty selection passes through uncancelled.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("apprementry");
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
                String submitStatus = dynamicObject.getString("submitstatus");
                if (HRStringUtils.equals("B", submitStatus)) {
                    getView().showTipNotification(ResManager.loadKDString("仅支持对状态为失败的数据进行操作。", "BatchAppRemPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

            }
        } else if (HRStringUtils.equals("save", operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("apprementry");
            // Status C is written before the save runs, so it is persisted with the same save when
            // no row has submitstatus C.
            List<DynamicObject> faildList = entryEntity.stream().filter(entry -> "C".equals(entry.getString("submitstatus")))
                    .collect(Collectors.toList());
            //不存在失败的数据则将单据状态更新为C
            if (faildList.isEmpty()) {
                getModel().setValue("status", "C");
            }
        } else if (HRStringUtils.equals("cancle", operateKey)) {
            // The close is only intercepted when there are unsaved changes; otherwise cancle
            // proceeds without a prompt.
            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("返回编辑", "BatchAppRemPlugin_4", "sihc-soecadm-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("直接取消", "BatchAppRemPlugin_5", "sihc-soecadm-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接取消？", "BatchAppRemPlugin_3", "sihc-soecadm-formplugin",
                        new Object[0]) + "\r\n" + ResManager.loadKDString("若不保存，将丢失这些更改。", "BillView_4", "bos-form-mvc",
                        new Object[0]);
                // The regex matches a literal backslash-r-backslash-n sequence in the loaded
                // resource text and turns it into a real line break.
                msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                // The confirm returns through confirmCallBack with the "continue_close" key; the
                // change description lists what would be lost.
                this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,
                        btnNameMaps);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (HRStringUtils.equals("save", operateKey)) {
            // After a save the grid goes back to read-only and the form is refreshed to reload the
            // stored rows, which also re-runs afterLoadData's ordering.
            getPageCache().remove("save");
            setPageStatus(true);
            this.getView().invokeOperation("refresh");
        } else if (HRStringUtils.equals("modifyentry", operateKey)) {
            // Entering modify mode marks the page unsaved and unlocks the grid and its save,
            // cancel and delete buttons.
            getPageCache().put("save", "1");
            setPageStatus(false);
        } else if (HRStringUtils.equals("batchsubmit", operateKey)) {
            // On success the parent gets a notification and the child closes. The parent must get
            // its actions before the child closes, or the notification would not be shown.
            if (operationResult.isSuccess()) {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.showSuccessNotification(ResManager.loadKDString("提交成功。", "BatchAppRemPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                }
                this.getView().sendFormAction(parentView);
                this.getView().close();
            } else {
                //重新设置状态提示
                setTipsShowOrHide();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("apprementry");
        // Every branch works on the grid's current row index, not a row taken from the event, so
        // the handlers assume the change came from the focused row.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("apprementry");
        if ("company".equals(name)) {
            //如果是回写触发的值变化事件，那么直接返回
            String isWriteBackOne = this.getView().getPageCache().get(IS_WRITE_BACK_ONE + currentRowIndex);
            if (isWriteBackOne != null) {
                // The flag is one-shot: removing it before returning means the next real company
                // change on this row clears the admin org again.
                this.getView().getPageCache().remove(IS_WRITE_BACK_ONE + currentRowIndex);
                return;
            }
            //公司值变化时，清空行政组织
            this.getModel().setValue("adminorg", null, currentRowIndex);
        } else if ("adminorg".equals(name)) {
            String isWriteBackTwo = this.getView().getPageCache().get(IS_WRITE_BACK_TWO + currentRowIndex);
            //如果是回写触发的值变化事件，那么直接返回
            if (isWriteBackTwo != null) {
                this.getView().getPageCache().remove(IS_WRITE_BACK_TWO + currentRowIndex);
                return;
            }
            //行政组织变化时，按需回写公司
            Object adminorg = this.getModel().getValue("adminorg");
            // Values are read from the entry row object at the current index, which already holds
            // the new adminorg value.
            DynamicObject company = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("company");
            String postpattern = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getString("apostpattern");
            //清空行政组织且为标准岗时，禁用并清空标准岗位
            if (HRObjectUtils.isEmpty(adminorg) && HRStringUtils.equals(postpattern, "0")) {
                this.getView().setEnable(false, currentRowIndex, "stposition");
                this.getModel().setValue("stposition", null, currentRowIndex);
            } else if (!HRObjectUtils.isEmpty(adminorg) && HRStringUtils.equals(postpattern, "0")){
                this.getView().setEnable(true, currentRowIndex, "stposition");
            }
            // The company is written back only for apostpattern "1" or when the row has no company
            // yet. Setting the flag first makes the company branch above return instead of
            // clearing the admin org just chosen.
            if ("1".equals(postpattern) || company == null) {
                // When adminorg is empty or its company is already the row's, no company change
                // consumes the flag, so it is removed after.
                this.getView().getPageCache().put(IS_WRITE_BACK_ONE + currentRowIndex, "1");
                DynamicObject adminOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("adminorg");
                if (adminOrg != null) {
                    this.getModel().setValue("company", ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("adminorg").getDynamicObject("company"), currentRowIndex);
                }
                this.getView().getPageCache().remove(IS_WRITE_BACK_ONE + currentRowIndex);
            }
        } else if ("position".equals(name)) {
            DynamicObject position = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("position");
            //固化行政组织
            if (position != null) {
                // Setting adminorg here fires the adminorg branch, which in turn may write the
                // position's org company into the row.
                this.getModel().setValue("adminorg", position.getDynamicObject("adminorg"), currentRowIndex);
                setJobLevelAndGradeDefaultValue(currentRowIndex);
            } else {
                // Clearing the position resets the whole chain on the row; clearing company also
                // triggers the company branch, which clears adminorg again.
                this.getModel().setValue("company", null, currentRowIndex);
                this.getModel().setValue("adminorg", null, currentRowIndex);
                this.getModel().setValue("job", null, currentRowIndex);
                this.getModel().setValue("jobgrade", null, currentRowIndex);
                this.getModel().setValue("joblevel", null, currentRowIndex);
            }
        } else if ("stposition".equals(name)) {
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("job".equals(name)) {
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        }
    }


    /**
     * 取消返回界面
     *
     * @param evt 回调事件处理类
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        BillView formView = ((BillView) evt.getSource());
        //直接取消时刷新界面
        if (evt.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * true means read-only: cancel, save and delete are hidden, modify is shown and the grid is
     * disabled; false is the reverse.
     */
    private void setPageStatus(Boolean visible) {
        getView().setVisible(!visible, "cancle", "saveentry", "deleteentry");
        getView().setVisible(visible, "modifyentry");
        getView().setEnable(!visible, "apprementry");
    }

    /**
     * Picks the row's source object by apostpattern: "2" the job, "1" the position, "0" the
     * standard position, and any other value passes null. A field is filled only when its allowed
     * list has exactly one id. A grade range [42] sets jobgrade to 42, while [] or [7, 8] clears
     * it. Job level is handled the same way on its own range.
     */
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("apprementry", currentRowIndex);
        String postpattern = entryRowEntity.getString("apostpattern");
        //岗位
        DynamicObject position = null;
        if ("2".equals(postpattern)) {
            position = entryRowEntity.getDynamicObject("job");
        } else if ("1".equals(postpattern)) {
            position = entryRowEntity.getDynamicObject("position");
        } else if ("0".equals(postpattern)) {
            //标准岗位
            position = entryRowEntity.getDynamicObject("stposition");
        }
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(postpattern, position);
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(postpattern, position);
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            getModel().setValue("jobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            getModel().setValue("jobgrade", null, currentRowIndex);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            getModel().setValue("joblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            getModel().setValue("joblevel", null, currentRowIndex);
        }

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("apprementry");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("apprementry");
        //公司
        if ("company".equals(name)) {
            //管理权限设置
            QFilter QFAdminOrg = AuthorityDomainService.getAdminOrgFilter("id");
            // Company choices are limited to orgs within the user's admin-org permission whose
            // standard org type id is 1010 or 1020.
            QFilter QFAdminOrgType = new QFilter("orgtype.adminorgtypestd.id", "in", ImmutableList.of(1010L, 1020L));
            beforeF7SelectEvent.addCustomQFilter(QFAdminOrg);
            beforeF7SelectEvent.addCustomQFilter(QFAdminOrgType);
            // struct_project_visible "false" is passed to the picker form on both the company and
            // the adminorg pickers.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
        } else if ("adminorg".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            //管理权限设置
            QFilter QFAdminOrg = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(QFAdminOrg);
            //行政组织按照公司数据过滤
            DynamicObject aCompany = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("company");
            if (aCompany != null) {
                // Sub-orgs are looked up by the company's boid, not its id; both are logged to
                // tell them apart.
                Long aCompanyId = aCompany.getLong("boid");
                LOG.info("AppRemEntry.beforeF7Select.aCompanyBoId:{}", aCompanyId);
                LOG.info("AppRemEntry.beforeF7Select.aCompanyId:{}", aCompany.getLong("id"));
                List<Map<String, Object>> result = AuthorityExternalService.batchGetAllSubOrg(ImmutableList.of(aCompanyId));
                LOG.info("AppRemEntry.beforeF7Select.result:{}", result);
                // When the lookup returns nothing, no company filter is added, so only the
                // permission filter applies.
                if (ObjectUtils.isNotEmpty(result)) {
                    List<Object> collect = result.stream().map(stringObjectMap -> stringObjectMap.get("orgId"))
                            .collect(Collectors.toList());
                    QFilter filter = new QFilter("company", "in", collect);
                    beforeF7SelectEvent.addCustomQFilter(filter);
                }

            }

        }  else if ("stposition".equals(name)) {
            //标准岗位按照行政组织过滤
            DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("adminorg");
            //行政组织非空的情况下查询数据
            if (aOrg != null) {
                // Standard positions are limited to the boids returned for the row's admin org
                // boid; with no admin org the picker gets no extra filter.
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(aOrg.getLong("boid"));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
            
        } else if ("position".equals(name)) {
            //管理权限设置  行政组织范围过滤
            QFilter QFAdminOrg = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(QFAdminOrg);
            //根据员工ID过滤该员工在其他行中已选择的岗位
            Long employeeID = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getLong("employee.id");
            // 获取员工ID与当前行员工ID匹配的所有行的岗位ID集合
            List<Long> hasSelectAPositionIdList = aEntryEntity.stream().filter(entry -> employeeID.equals(entry.getLong("employee.id")))
                    .map(dynamicObject -> dynamicObject.getLong("position.id"))
                    .collect(Collectors.toList());

            //设置人员岗位的过滤条件（岗位）
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", hasSelectAPositionIdList));
        } else if ("job".equals(name)) {
            //管理权限范围处理
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("joblevel".equals(name)) {
            // 职务级别
            handleJobLevelOrGradeF7(beforeF7SelectEvent, currentRowIndex, "joblevel");
        } else if ("jobgrade".equals(name)) {
            // 职务等级
            handleJobLevelOrGradeF7(beforeF7SelectEvent, currentRowIndex, "jobgrade");
        } else if ("rappointtype".equals(name) || "aappointtype".equals(name)) {
            // 任职类型取1，免职类型取2
            String appRemType = "aappointtype".equals(name) ? "1" : "2";
            // The service is fetched from ServiceFactory on each picker open.
            QFilter appRemTypeFilter = (ServiceFactory.getService(AppointTypeQueryService.class)).getAppointTypeFilter(appRemType);
            beforeF7SelectEvent.addCustomQFilter(appRemTypeFilter);
        } else if ("rapptreasongroup".equals(name) || "aapptreasongroup".equals(name)) {
            // 原因组合，任职取1，免职取2
            String appRemType = "aapptreasongroup".equals(name) ? "1" : "2";
            QFilter reasonGroupFilter =
                    (ServiceFactory.getService(ApptReasonGroupQueryService.class)).getApptReasonGroupFilter(appRemType);
            beforeF7SelectEvent.addCustomQFilter(reasonGroupFilter);
        }
    }


    /**
     * 工具栏点击：刷新界面
     *
     * @param evt 当前事件
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Refresh redraws the view from the current model without reloading stored data.
        if ("refresh".equals(itemKey)) {
            this.getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
            this.getView().updateView();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
    }

    /**
     * Both labels are formatted by the date format that the soecadm_batchapprem entity defines for
     * each field.
     */
    private void setTimeLable() {
        //创建时间
        Date createTime = (Date) getModel().getValue("createtime");
        Label createtimelabel = this.getView().getControl("createtimelabel");
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_batchapprem", "createtime", createTime));
        //最后修改时间
        Date modifyTime = (Date) getModel().getValue("modifytime");
        Label modifylabel = this.getView().getControl("modifytimelabel");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_batchapprem", "modifytime", modifyTime));
    }

    /**
     * 职务级别，职务等级控制过滤
     *
     * @param beforeF7SelectEvent 事件
     * @param currentRowIndex     当前行
     * @param fieldKey            字段
     */
    private void handleJobLevelOrGradeF7(BeforeF7SelectEvent beforeF7SelectEvent, int currentRowIndex, String fieldKey) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("apprementry", currentRowIndex);
        String postpattern = entryRowEntity.getString("apostpattern");
        //岗位
        DynamicObject position = null;
        if ("2".equals(postpattern)) {
            position = entryRowEntity.getDynamicObject("job");
        } else if ("1".equals(postpattern)) {
            position = entryRowEntity.getDynamicObject("position");
        } else if ("0".equals(postpattern)) {
            //标准岗位
            position = entryRowEntity.getDynamicObject("stposition");
        }
        List<Long> f7Range;
        if (HRStringUtils.equals(fieldKey, "joblevel")) {
            f7Range = JobSelectDomainService.getJobLevelF7Range(postpattern, position);
        } else {
            f7Range = JobSelectDomainService.getJobGradeF7Range(postpattern, position);
        }
        QFilter levelFilter = new QFilter("id", "in", f7Range);
        beforeF7SelectEvent.addCustomQFilter(levelFilter);
    }


    /**
     * Status B or D adds a hover tip to the right of advconap. Any other status hides the tips, so
     * after a submit fails the hint follows the latest status.
     */
    private void setTipsShowOrHide() {
        AdvContainer container = this.getView().getControl("advconap");
        String billStatus = (String) this.getModel().getValue("status");
        if ("B".equals(billStatus) || "D".equals(billStatus)) {
            Tips ctlTips = new Tips();
            ctlTips.setContent(new LocaleString(
                    ResManager.loadKDString("当批量任免登记单状态为部分成功时，仅对失败的数据进行重新提交。", "BatchAppRemPlugin_6", "sihc-soecadm-formplugin",
                            new Object[0])));
            ctlTips.setType("text");
            ctlTips.setIconClassName("kdfont kdfont-tishixinxi");
            ctlTips.setPlace("right");
            ctlTips.setTriggerType("hover");
            container.addTips(ctlTips);
        } else {
            container.hideTips();
        }
    }
}
