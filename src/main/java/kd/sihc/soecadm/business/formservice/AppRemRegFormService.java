package kd.sihc.soecadm.business.formservice;

import kd.bos.bill.OperationStatus;
import kd.bos.bill.BillShowParameter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;

/**
 * Form-side rules of the registration bill: licence check on the chosen person, which sections and
 * fields show, position names, and the dialogs the bill opens.
 */
public class AppRemRegFormService {
    /**
     * The licence check for one more person in this app and form; a refusal is shown and gives
     * false.
     */
    public boolean verifyCertByEmployee(IFormView view, String appId, String entityId, DynamicObject employee, String optName) {
        SIHCCertApplicationServiceImpl certService = ServiceFactory.getService(SIHCCertApplicationServiceImpl.class);
        CertResDTO<String> certResDTO = certService.verifyCertCount(appId, entityId);
        if (!certResDTO.getSuccess()) {
            view.showErrorNotification(String.format(ResManager.loadKDString("%1$s失败：%2$s", "AppRemRegFormService_0",
                "sihc-soecadm-business"), optName, certResDTO.getMessage()));
            return false;
        }
        return true;
    }

    /** Shows the removal entry's position columns that its rows use. */
    public void rEntryEntityVisible(IFormView view) {
        view.setVisible(false, "rposition", "rstposition", "rjob");
        for (DynamicObject entry : view.getModel().getEntryEntity("rentryentity")) {
            String postPattern = entry.getString("rpostpattern");
            view.setVisible(true, "0".equals(postPattern) ? "rstposition" : "1".equals(postPattern) ? "rposition" : "rjob");
        }
    }

    /** Internal persons (source "0") are picked as employees; others are entered by name and phone. */
    public void accRemTypeSetVisMust(IFormView view) {
        boolean internal = "0".equals(view.getModel().getValue("persource"));
        view.setVisible(internal, "employee", "appremtype");
        view.setVisible(!internal, "outperpanelap");
        ((FieldEdit) view.getControl("employee")).setMustInput(internal);
        ((FieldEdit) view.getControl("outpername")).setMustInput(!internal);
        ((FieldEdit) view.getControl("telephone")).setMustInput(!internal);
    }

    /**
     * The removal section shows unless the type is appointment only, the appointment one unless removal only; the
     * current-post section only while the bill is not submitted.
     */
    public void accAppRemTypeSetVisMust(IFormView view) {
        String appremType = (String) view.getModel().getValue("appremtype");
        boolean typed = appremType != null && !appremType.isEmpty();
        view.setVisible(typed && "A".equals(view.getModel().getValue("billstatus")), "currentinfoflex");
        view.setVisible(typed && !"1".equals(appremType), "prodismissalflex");
        view.setVisible(typed && !"2".equals(appremType), "propositionflex");
        ((FieldEdit) view.getControl("appremmethod")).setMustInput(typed && !"2".equals(appremType));
    }

    /** Whether the person is within the committee must be given for an internal appointment. */
    public void setIsAcrMustInput(IFormView view) {
        boolean must = "0".equals(view.getModel().getValue("persource")) && "1".equals(view.getModel().getValue("appremtype"));
        view.setVisible(must, "isacrpersonnel");
        ((FieldEdit) view.getControl("isacrpersonnel")).setMustInput(must);
    }

    /** The appointment letter can be opened only by users allowed to view it. */
    public void isRecEnter(IFormView view) {
        boolean viewPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm",
            "soecadm_appremrec", "47150e89000000ac");
        view.setVisible(viewPerm, "openappremrec");
    }

    /** Clears what was taken from the chosen person. */
    public void setFieldsNull(IFormView view) {
        for (String key : new String[]{"hrperson", "cmpempout", "depemp", "apostpattern"}) {
            view.getModel().setValue(key, null);
        }
    }

    /**
     * True (and an error shown) when the employee already has a registration in progress other
     * than this bill.
     */
    public boolean crossValidate(IFormView view, DynamicObject employee, Long personId, Long cmpEmpId, Long depEmpId) {
        Object billId = view.getModel().getValue("id");
        boolean exists = new HRBaseServiceHelper("soecadm_appremreg").isExists(new QFilter[]{
            new QFilter("employee", "=", employee.getLong("id")), new QFilter("appremstatus", "=", "B"),
            new QFilter("id", "!=", billId == null ? 0L : billId)});
        if (exists) {
            view.showErrorNotification(String.format(ResManager.loadKDString("“%s”存在任免流程中的任免登记，请勿重复登记。",
                "AppRemRegFormService_1", "sihc-soecadm-business"), employee.getString("name")));
        }
        return exists;
    }

    /**
     * The position names of an appointment ("aentryentity") or removal ("rentryentity") entry,
     * "org position" per row, joined by "、". Removal rows count only when removed.
     */
    public String generatePositionName(DynamicObject dataEntity, String entryKey) {
        String prefix = entryKey.substring(0, 1);
        List<String> names = new ArrayList<>(8);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            if ("r".equals(prefix) && !"1".equals(row.getString("isremjob"))) {
                continue;
            }
            DynamicObject post = row.getDynamicObject(prefix + "position");
            post = post == null ? row.getDynamicObject(prefix + "stposition") : post;
            post = post == null ? row.getDynamicObject(prefix + "job") : post;
            DynamicObject org = row.getDynamicObject(prefix + "org");
            if (post != null) {
                names.add((org == null ? "" : org.getString("name")) + post.getString("name"));
            }
        }
        return String.join("、", names);
    }

    /** Opens the approval flow of a bill; openSource tells where from (billSubmit, billDetail, billList, ...). */
    public void showFlowConfirm(IFormView view, String openSource, Long billId, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_showflow");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("openSource", openSource);
        parameter.setCustomParam("appremregid", billId);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** Opens the transfer confirmation of a bill; the plug-in hears when it closes. */
    public void showConfirmTraPage(IFormView view, Long appRemRegId, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_confirmtra");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", appRemRegId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soecadm_confirmtra"));
        view.showForm(parameter);
    }

    /**
     * Opens the work record (soecadm_appremrec) of the bill named by the view's "appremregid"
     * parameter for editing; when the bill has none yet, a record carrying the bill and its person is made first.
     */
    public void showAppRemRecEditView(IFormView view) {
        Long appRemRegId = view.getFormShowParameter().getCustomParam("appremregid");
        HRBaseServiceHelper appRemRecHelper = new HRBaseServiceHelper("soecadm_appremrec");
        DynamicObject appRemRec = appRemRecHelper.queryOne("id", new QFilter[]{new QFilter("appremregid", "=", appRemRegId)});
        if (appRemRec == null) {
            appRemRec = appRemRecHelper.generateEmptyDynamicObject();
            appRemRec.set("appremregid", appRemRegId);
            appRemRec.set("appremper", new HRBaseServiceHelper("soecadm_appremreg").queryOne("appremper", appRemRegId)
                .get("appremper"));
            OperationResult result = OperationServiceHelper.executeOperate("save", "soecadm_appremrec",
                new DynamicObject[]{appRemRec}, OperateOption.create());
            if (!result.isSuccess()) {
                view.showOperationResult(result);
                return;
            }
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("soecadm_appremrec");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("appremregid", appRemRegId);
        parameter.setPkId(appRemRec.getLong("id"));
        parameter.setStatus(OperationStatus.EDIT);
        view.showForm(parameter);
    }

    /** Opens the appointment letter of the bill named by the view's "appremregid" parameter. */
    public void showAppRemRecPreView(IFormView view) {
        Long appRemRegId = view.getFormShowParameter().getCustomParam("appremregid");
        DynamicObject appRemRec = new HRBaseServiceHelper("soecadm_appremrec").queryOne("id",
            new QFilter[]{new QFilter("appremregid", "=", appRemRegId)});
        if (appRemRec == null) {
            view.showTipNotification(ResManager.loadKDString("任免信尚未生成。", "AppRemRegFormService_2", "sihc-soecadm-business"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soecadm_appremrec_view");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("id", appRemRec.getLong("id"));
        parameter.setCustomParam("appremregid", appRemRegId);
        view.showForm(parameter);
    }
}
