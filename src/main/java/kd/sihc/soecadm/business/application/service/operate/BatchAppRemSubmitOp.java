/*
 * Submits the unsubmitted rows of each batch as appointment registrations, one per employee,
 * inside the operation's transaction. beginOperationTransaction groups the rows; submit checks the
 * license for each group and then calls save. save builds one soecadm_appremreg bill and runs that
 * entity's own save operation, returning its error text. The row statuses that come back decide
 * the batch status and the operation result.
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;

/**
 * 批量任免登记提交：未提交成功的行（提交状态不为 B）按员工交成一张任免登记单，带上批量任免编号。每张登记单先做与选人相同的许可校验，
 * 校验或保存失败时这些行为失败（C）并记下原因，成功为已提交（B）。批量单状态随行而定：全部成功 C，部分成功 B，全部失败 D。
 * 有失败的行时，行与批量单的状态照样保存，提交本身不成功，结果带上失败原因。
 */
public class BatchAppRemSubmitOp extends AbstractOperationServicePlugIn {

    private static final String APPREMREG = "soecadm_appremreg";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject batch : e.getDataEntities()) {
            Map<Long, List<DynamicObject>> rowsByEmployee = new LinkedHashMap<>();
            for (DynamicObject row : batch.getDynamicObjectCollection("apprementry")) {
                // Rows already at B are skipped, so submitting again retries only failed or new
                // rows.
                if (!"B".equals(row.getString("submitstatus"))) {
                    // Rows of one employee are grouped wherever they sit in the entry; the
                    // LinkedHashMap submits groups in first-appearance order.
                    rowsByEmployee.computeIfAbsent(row.getLong("employee.id"), k -> new ArrayList<>()).add(row);
                }
            }
            rowsByEmployee.values().forEach(rows -> submit(batch, rows));
            // Failures are counted over all rows after this submit. For example, with 4 rows, 1
            // failure gives B, 4 give D and none gives C; an empty entry also gives C.
            long failed = batch.getDynamicObjectCollection("apprementry").stream()
                .filter(row -> "C".equals(row.getString("submitstatus"))).count();
            int size = batch.getDynamicObjectCollection("apprementry").size();
            batch.set("status", failed == 0 ? "C" : failed == size ? "D" : "B");
            if (failed > 0) {
                getOperationResult().setSuccess(false);
                // Rows of one group share one reason, so each distinct reason is added once to the
                // result.
                batch.getDynamicObjectCollection("apprementry").stream().map(row -> row.getString("failreason"))
                    .filter(reason -> reason != null && !reason.isEmpty()).distinct()
                    .forEach(reason -> getOperationResult().addErrorInfo(new OperateInfo(reason, batch.getPkValue())));
            }
        }
    }

    private void submit(DynamicObject batch, List<DynamicObject> rows) {
        // The license check runs again before each employee's registration, so a later group can
        // fail even after earlier ones were saved.
        CertResDTO<String> certResDTO = ServiceFactory.getService(SIHCCertApplicationServiceImpl.class)
            .verifyCertCount(AppMetadataCache.getAppInfo("soecadm").getId(), APPREMREG);
        // A null reason means the registration was saved.
        String failReason = certResDTO.getSuccess() ? save(batch, rows) : certResDTO.getMessage();
        for (DynamicObject row : rows) {
            row.set("submitstatus", failReason == null ? "B" : "C");
            // On success the reason is set to null, which clears any earlier failure text on a
            // resubmitted row.
            row.set("failreason", failReason);
        }
    }

    /** Saves the registration of one employee's rows; the failure message, or null. */
    private String save(DynamicObject batch, List<DynamicObject> rows) {
        DynamicObject reg = new HRBaseServiceHelper(APPREMREG).generateEmptyDynamicObject();
        // The first row supplies the employee and batch; all rows of the group share the employee.
        DynamicObject first = rows.get(0);
        reg.set("employee", first.get("employee"));
        // Mixed types give "0"; for example, rows of types 1 and 2 give "0", and rows all of type
        // 2 give "2".
        reg.set("appremtype", rows.stream().anyMatch(row -> !first.getString("appremtype").equals(row.getString("appremtype")))
            ? "0" : first.getString("appremtype"));
        reg.set("batchappremno", batch.getString("billno"));
        reg.set("apprembatch", first.getString("apprembatch"));
        for (DynamicObject row : rows) {
            // Type 2 rows become removal entries marked isremjob "1" and set no head fields.
            if ("2".equals(row.getString("appremtype"))) {
                DynamicObject removal = reg.getDynamicObjectCollection("rentryentity").addNew();
                removal.set("rempposorgrelid", row.get("rempposorgrelid"));
                removal.set("rdepemp", row.get("rdepemp"));
                removal.set("rappointtype", row.get("rappointtype"));
                removal.set("rapptreasongroup", row.get("rapptreasongroup"));
                removal.set("isremjob", "1");
                continue;
            }
            // Head values come from the last non-removal row, overwriting earlier rows of the
            // group.
            reg.set("appremmethod", row.get("appremmethod"));
            reg.set("positionchangetype", row.get("positionchangetype"));
            reg.set("apostpattern", row.get("apostpattern"));
            DynamicObject appoint = reg.getDynamicObjectCollection("aentryentity").addNew();
            // Each pair is registration field, then batch row field.
            String[][] fields = {{"acompany", "company"}, {"aorg", "adminorg"}, {"aposition", "position"},
                {"astposition", "stposition"}, {"ajob", "job"}, {"ajobgrade", "jobgrade"}, {"ajoblevel", "joblevel"},
                {"apostype", "postype"}, {"isamainpost", "ismainpost"}, {"acadrecategory", "cadrecategory"},
                {"aappointtype", "aappointtype"}, {"aapptreasongroup", "aapptreasongroup"}};
            for (String[] field : fields) {
                appoint.set(field[0], row.get(field[1]));
            }
        }
        // Running the registration's own save operation applies its validations; their messages
        // are joined with "；" into the row's reason.
        OperationResult result = OperationServiceHelper.executeOperate("save", APPREMREG, new DynamicObject[]{reg},
            OperateOption.create());
        return result.isSuccess() ? null : result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .collect(Collectors.joining("；"));
    }
}
