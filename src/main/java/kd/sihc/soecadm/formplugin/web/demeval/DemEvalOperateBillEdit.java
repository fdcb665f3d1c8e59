/*
 * Provides the edit-form behaviour for a democratic evaluation bill. When a new bill opens with
 * person ids passed in, it fills the "evalrealentry" rows from those persons and sets the org.
 * Before save, init, view and submit, it rewrites the "allpersonnames" summary. It then re-checks
 * each person's stored status and cancels the operation with an error message if any person fails.
 * After a successful save, init or view, it hands the bill and view to the application service.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.common.utils.CommonErrorMsgUtils;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;
import kd.sihc.soecadm.common.utils.NumberNameConvertUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class DemEvalOperateBillEdit extends HRCoreBaseBillEdit {
    /**
     * Both services are static, so one instance of each serves every form using this plugin. The
     * query service feeds the prefill and the pre-operation check, and the application service
     * does the post-operation work.
     */
    private static final IDemEvalPerQueryService demEvalPerQueryService = new DemEvalPerQueryServiceImpl();
    private static final IDemEvalApplicationService demEvalApplicationService = new DemEvalApplicationServiceImpl();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The custom param carries the person ids picked before opening the bill. Without it, or
        // outside ADDNEW, binding proceeds with no prefill.
        List<Long> demEvalPerIdList = (List<Long>)this.getView().getFormShowParameter().getCustomParam("demevalperid");
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && CollectionUtils.isNotEmpty(demEvalPerIdList)) {
            // If the entry already has rows, the prefill has run, so returning here keeps the rows
            // from being added twice.
            if (CollectionUtils.isNotEmpty(this.getModel().getEntryEntity("evalrealentry"))) {
                return;
            }
            List<DynamicObject> demEvalPerList = demEvalPerQueryService.getDemEvalPerByIdList(demEvalPerIdList);
            // The setter starts with no fields. The four addField calls per record each append one
            // value to a column, so three records give three entry rows in query-result order.
            TableValueSetter evalEntrySetter = new TableValueSetter(new String[0]);
            demEvalPerList.forEach(demEvalPer -> {
                evalEntrySetter.addField("demevalper", new Object[]{demEvalPer.getLong("id")});
                evalEntrySetter.addField("appremper", new Object[]{demEvalPer.getLong("appremper.id")});
                evalEntrySetter.addField("apositionname", new Object[]{demEvalPer.getString("apositionname")});
                // The dep emp id is looked up from each record's appremper object, so there is one
                // query call per row.
                Long depEmpId = demEvalPerQueryService.getDepEmpIdByAppRemPer(demEvalPer.getDynamicObject("appremper"));
                evalEntrySetter.addField("depempid", new Object[]{depEmpId});
            });
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.batchCreateNewEntryRow("evalrealentry", evalEntrySetter);
            // The bill's org is taken from the first returned record only.
            this.getModel().setValue("org", demEvalPerList.get(0).get("org"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.cancel) {
            return;
        }
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // One check guards saving, initialising, viewing and submitting, so none of these runs
        // while a person fails the status rule below.
        if ("save".equals(operate.getOperateKey()) || "bar_initdemeval".equals(operate.getOperateKey()) || "bar_view".equals(operate.getOperateKey()) || "submitaer".equals(operate.getOperateKey())) {
            DynamicObject demEval = (DynamicObject)this.getModel().getDataEntity(true);
            // This refreshes the summary field before the check. For example, entry names A and B
            // give "A,B", and an empty entry gives an empty string.
            String perStr = demEval.getDynamicObjectCollection("evalrealentry").stream().map(evalEntry -> evalEntry.getString("appremper.name")).collect(Collectors.joining(","));
            demEval.set("allpersonnames", (Object)perStr);
            DynamicObjectCollection evalEntryList = demEval.getDynamicObjectCollection("evalrealentry");
            List<Long> demEvalPerIdList = evalEntryList.stream().map(evalEntry -> evalEntry.getLong("demevalper")).collect(Collectors.toList());
            // Statuses are read fresh from storage by the ids held in the entry, not taken from
            // the entry rows.
            List<DynamicObject> demEvalPerList = demEvalPerQueryService.getDemEvalPerByIdList(demEvalPerIdList);
            // A person fails unless its status is "0", or its status is "3" and its demevalno
            // equals this bill's billno; any other status fails.
            DynamicObject[] failDemEvalPers = demEvalPerList.stream().filter(demEvalPer -> {
                if ("3".equals(demEvalPer.getString("activitystatus"))) {
                    return !demEval.getString("billno").equals(demEvalPer.getString("demevalno"));
                }
                return !"0".equals(demEvalPer.getString("activitystatus"));
            }).toArray(DynamicObject[]::new);
            if (ArrayUtils.isNotEmpty(failDemEvalPers)) {
                Map<Long, String> idNameMap = NumberNameConvertUtils.getIdNameMap(failDemEvalPers);
                List<String> errorMsgList = new ArrayList<>();
                idNameMap.forEach((id, name) -> {
                    String msg = String.format(ResManager.loadKDString("%s：仅待处理的待测评人员允许%s。", "DemEvalOperateBillEdit_0", "sihc-soecadm-formplugin", new Object[0]), name, operate.getOperateName().getLocaleValue());
                    errorMsgList.add(msg);
                });
                // One failure shows a plain tip. Two or more open the operation-result form,
                // titled with the failure text for this operation.
                if (1 == errorMsgList.size()) {
                    this.getView().showTipNotification(errorMsgList.get(0));
                } else {
                    String titleMessage = CommonErrorMsgUtils.getFailMsg(operate.getOperateName().getLocaleValue());
                    FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam(titleMessage, errorMsgList, false);
                    this.getView().showForm(showParameter);
                }
                // Cancelling stops the operation, so afterDoOperation does not make the follow-up
                // service call.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Follow-up work runs only on a reported success; a null result or a failure skips it, and
        // submitaer has no follow-up here.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            DynamicObject demEval = (DynamicObject)this.getModel().getDataEntity(true);
            if ("save".equals(args.getOperateKey())) {
                // The platform's success message is hidden for save, so any message after saving
                // comes from saveDemEval.
                args.getOperationResult().setShowMessage(false);
                demEvalApplicationService.saveDemEval(demEval, this.getView());
            } else if ("bar_initdemeval".equals(args.getOperateKey())) {
                demEvalApplicationService.initDemEval(demEval, this.getView());
            } else if ("bar_view".equals(args.getOperateKey())) {
                demEvalApplicationService.viewDemEval(demEval, this.getView());
            }
        }
    }
}
