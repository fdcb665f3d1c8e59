/*
 * Drives the sub-check list: it narrows rows to the ids allowed by the data rules and pins the
 * name and photo columns. For the archive, comprehensive, report and solicitation verification
 * operations (doarcver, docomver, dorepver, dosolver) it checks the selected rows' status and
 * opens a follow-up form built by MultipleContext. When that form closes, closedCallBack reports
 * the outcome and refreshes the list. SubCheckService provides the status checks and the id
 * lookups. The static appService is consulted only to explain a failed single-row check.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.sihc.soecadm.business.application.service.subcheck.SubCheckApplicationService;
import kd.sihc.soecadm.business.application.service.subcheck.list.MultipleContext;
import kd.sihc.soecadm.business.domain.arcver.ArcverMultipleService;
import kd.sihc.soecadm.business.domain.comver.ComverMultipleService;
import kd.sihc.soecadm.business.domain.repver.RepverMultipleService;
import kd.sihc.soecadm.business.domain.solver.SolverMultipleService;
import kd.sihc.soecadm.business.domain.subcheck.service.SubCheckService;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckStatusEnum;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SubCheckListPlugin extends HRCoreBaseList implements ListSelectCountCheck {
    private static final Log log = LogFactory.getLog(SubCheckListPlugin.class);
    /**
     * One shared instance for all list pages; handle uses it only to find terminated appointment
     * registrations when a single-row status check fails.
     */
    private static final SubCheckApplicationService appService =
            SubCheckApplicationService.getInstance();

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        // Columns whose list field key is fullname or person.headsculpture are marked fixed, so
        // they stay in place while the list scrolls sideways.
        args.getListColumns().stream()
                .filter(listColumn ->
                        HRStringUtils.equals(listColumn.getListFieldKey(), "fullname")
                                || HRStringUtils.equals(listColumn.getListFieldKey(), "person.headsculpture"))
                .forEach(c -> c.setFixed(true));
        ListCache listCache = new ListCache(getPageCache());
        listCache.setFilterMode(1);
    }

    @Override
    public void setFilter(SetFilterEvent event) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        log.info("SubCheckListPlugin original DataRule: {}", dataPermQFilters);
        // The data-permission filters are resolved to concrete ids once and then cleared, so the
        // platform does not apply them again. The list is instead limited by an id filter. For
        // example, if the rules match ids 5 and 9, the list gets "id in (5, 9)".
        Set<Long> ids = SubCheckService.getInstance().queryIdsByDataRule(dataPermQFilters);
        event.setDataPermQFilters(Collections.emptyList());
        log.info("SubCheckListPlugin original DataRule queryIds: {}", ids);
        event.getQFilters().add(new QFilter("id", "in", ids));
        // The cast assumes this plugin always runs on a list. In lookup mode the caller passes
        // selectSubCheckIds through the custom parameters. Those ids are excluded and only rows in
        // WAIT status remain. The custom filters are replaced, not appended to.
        if (((ListShowParameter) formShowParameter).isLookUp()) {
            List<Long> selectIds = (List<Long>) formShowParameter.getCustomParam("selectSubCheckIds");
            QFilter qFilter = new QFilter("id", "not in", selectIds);
            qFilter.and(new QFilter("activitystatus", "=", SubCheckStatusEnum.WAIT.getValue()));
            event.setCustomQFilters(Arrays.asList(qFilter.toArray()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // When the selection-count check from ListSelectCountCheck reports too many rows, none of
        // the operation-specific handling below runs.
        boolean exceedCount = this.listSelectCountCheck(this.getView(), args, this.getSelectedRows());
        if (exceedCount) {
            return;
        }

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        // The batch size of 200 is set for every operation and matches the 200-row cap enforced in
        // handle.
        option.setVariableValue("batchop_batchsize", "200");
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Each verification key passes its area enum and the class name of its multiple-service to
        // handle. The keys are distinct, so at most one handle call runs; other operations pass
        // through untouched.
        if ("doarcver".equals(operateKey)) {
            handle(selectedRows, args, SubCheckAreaEnum.ARCVER, ArcverMultipleService.class.getName());
        }
        if ("docomver".equals(operateKey)) {
            handle(selectedRows, args, SubCheckAreaEnum.COMVER, ComverMultipleService.class.getName());
        }
        if ("dorepver".equals(operateKey)) {
            handle(selectedRows, args, SubCheckAreaEnum.REPVER, RepverMultipleService.class.getName());
        }
        if ("dosolver".equals(operateKey)) {
            handle(selectedRows, args, SubCheckAreaEnum.SOLVER, SolverMultipleService.class.getName());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only docheck is post-processed: its result messages are rewritten by
        // OperateResultNumberConvertName for soecadm_subcheck, and the list refreshes only on
        // success.
        if ("docheck".equals(operateKey)) {
            OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_subcheck");
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Validates the selection and opens the follow-up form. The operation is cancelled only on the
     * early-exit paths; when a form is shown, args is left uncancelled. MultipleContext is created
     * first from the service class name and then supplies the form parameters.
     */
    private void handle(ListSelectedRowCollection selectedRows, BeforeDoOperationEventArgs args,
                        SubCheckAreaEnum areaEnum, String classPath) {
        MultipleContext multipleContext = new MultipleContext(classPath);
        // The cap is inclusive: 200 selected rows proceed, while 201 cancel the operation with a
        // tip naming the limit.
        if (selectedRows.size() > 200) {
            args.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("最多可选择%s条数据执行。", "MultipleFormPlugin_2",
                            "sihc-soecadm-formplugin",
                            200)
            );
            return;
        }

        FormShowParameter formShowParameter;
        // Single-row path. A failed status check cancels the operation and shows one of two
        // errors. The terminated-registration message takes precedence over the generic "only
        // pending bills" message.
        if (selectedRows.size() == 1) {
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            boolean checkResult = SubCheckService.getInstance().checkStatusByPkId(primaryKeyValue);
            if (!checkResult) {
                args.setCancel(true);
                // 如果是因为终止操作的需精确提示到人
                Set<Long> terminatedAppRemRegIds =
                        appService.getTerminatedAppRemRegIds(Lists.newArrayList(primaryKeyValue));
                if (CollectionUtils.isNotEmpty(terminatedAppRemRegIds)) {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("任免登记已终止，无法%s。", "SubCheckListPlugin_2",
                                    "sihc-soecadm-formplugin"),
                            areaEnum.getAreaName()));
                } else {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("仅待处理的单据允许%s。", "SubCheckListPlugin_1",
                                    "sihc-soecadm-formplugin"),
                            areaEnum.getAreaName()));
                }
                return;
            }
            // The follow-up form is keyed by the application id tied to the sub-check record, not
            // by the record's own id.
            Long appId = SubCheckService.getInstance().getAppId(primaryKeyValue);
            formShowParameter = multipleContext.getSingleBillShowParameter(appId, this);
        } else {
            // 列表中选中的ID
            List<Long> pkIds = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                pkIds.add((Long) selectedRow.getPrimaryKeyValue());
            }
            // 调用状态检查方法
            Pair<List<Long>, List<Long>> resultPair = SubCheckService.getInstance().checkStatusByPkIds(pkIds);
            List<Long> successIds = resultPair.getLeft();
            List<Long> failIds = resultPair.getRight();

            // 当左边集合为0时，说明没有选中一条状态满足条件的数据
            if (successIds.size() == 0) {
                args.setCancel(true);
                SubCheckService.getInstance().verStatusPrompt(resultPair, areaEnum.getAreaName(), this.getView());
                return;
            }

            // 取检查通过的数据对应的申请id去处理
            List<Long> appIds = SubCheckService.getInstance().getAppIds(successIds);
            // The boolean tells MultipleContext whether any selected row failed, so the opened
            // form can warn about partial processing.
            formShowParameter = multipleContext.getMultipleFormShowParameter(appIds, this, failIds.size() != 0);
            // 将不成功的集合也传入到处理的单据，如果是一部分有效，跳转过去的单据会做提示
            formShowParameter.setCustomParam("failList", failIds);

        }
        // The form's result comes back through closedCallBack, which handles the multipleChoose
        // and singleChoose action ids.
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        // The returned map must carry checkResult as a Pair (right side = failed ids) and
        // opcaption as a SubCheckAreaEnum. With no failures a completion message naming the area
        // is shown; otherwise verStatusPrompt reports the split. The list refreshes in both cases.
        if ("multipleChoose".equals(actionId) && returnData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            Pair<List<Long>, List<Long>> resultPair = (Pair<List<Long>, List<Long>>) returnMap.get("checkResult");
            SubCheckAreaEnum areaEnum = (SubCheckAreaEnum) returnMap.get("opcaption");
            List<Long> failList = resultPair.getRight();
            if (failList.size() == 0) {
                this.getView().showSuccessNotification(
                        String.format(ResManager.loadKDString("完成%s。", "SubCheckListPlugin_0",
                                "sihc-soecadm-formplugin"),
                                areaEnum.getAreaName()));
            } else {
                SubCheckService.getInstance().verStatusPrompt(resultPair, areaEnum.getAreaName(), this.getView());
            }
            this.getView().invokeOperation("refresh");
        }
        // A single-bill form only needs the list refreshed; it shows no summary.
        if ("singleChoose".equals(actionId) && returnData != null) {
            this.getView().invokeOperation("refresh");
        }
    }
}
