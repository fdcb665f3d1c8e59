/*
 * Opens the supplementary-information form (soecadm_appremreg_sup) from the appointment and
 * removal register list in two cases. Clicking a row's hyperlink loads the record through the
 * query service. For a supplementary record with status "A", it replaces the default link action
 * with that form in a new main tab, editable only when the user holds the checked permission. A
 * successful "addrecord" operation first passes a certificate-count check for the app and the
 * list's bill form, then opens the same form empty, passing the organisation when the list is
 * filtered by exactly one.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.util.PageUtils;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

public class AppRemRegSupListPlugin extends HRCoreBaseBillList implements AppRemRegConstants {
    private static final AppRemRegQueryService QUERY_SERVICE = ServiceFactory.getService(AppRemRegQueryService.class);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The focused row's primary key is cast to Long and serves both as the lookup key and as
        // the pkId of the opened form.
        Long id = (Long) getFocusRowPkId();
        DynamicObject appRemRegInfo = QUERY_SERVICE.getAppRemRegInfo(id);
        // With no record found, the method returns without cancelling, so the default hyperlink
        // handling still runs.
        if (ObjectUtils.isEmpty(appRemRegInfo)) {
            return;
        }
        boolean isAddRecord = appRemRegInfo.getBoolean("isaddrecord");
        // 只有补录记录且状态为A时，才打开补充信息页面
        if (isAddRecord && HRStringUtils.equals(appRemRegInfo.getString("appremstatus"), "A")) {
            // Cancelling stops the list's default hyperlink action so only the supplementary form
            // opens; every other record keeps the default behaviour.
            args.setCancel(true);
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId("soecadm_appremreg_sup");
            formShowParameter.setPkId(id);
            // The page id is built from the record id, the app, the form and the current root page
            // id.
            formShowParameter.setPageId(PageUtils.getPageId(id.toString(), "soecadm", "soecadm_appremreg_sup",
                getView().getFormShowParameter().getRootPageId()));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 有权限时以编辑状态打开，否则以查看状态打开
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm",
                "soecadm_appremreg_sup", "4715a0df000000ac");
            if (hasPerm) {
                formShowParameter.setStatus(OperationStatus.EDIT);
            } else {
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 添加补充信息
        if (HRStringUtils.equals(operateKey, "addrecord") && args.getOperationResult().isSuccess()) {
            // The certificate check runs only after the operation has succeeded; if it fails, its
            // message is shown and no form opens.
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            IListView listView = (IListView) this.getView();
            String formNum = listView.getBillFormId();
            CertResDTO<String> certResDTO = (ServiceFactory.getService(SIHCCertApplicationServiceImpl.class)).verifyCertCount(appId, formNum);
            if(!certResDTO.getSuccess()){
                this.getView().showErrorNotification(certResDTO.getMessage());
                return;
            }
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId("soecadm_appremreg_sup");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //列表上只按一个组织过滤时，将该组织传给新增的补充信息页面
            ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
            List<Object> filters = controlFilters.getFilter("org.id");
            // Zero or several org.id filter values send no organisation; for example, a list
            // filtered to the single org 123 passes SELECT_ORG_ID "123".
            if (filters.size() == 1) {
                String selectOrgId = filters.get(0).toString();
                if (HRStringUtils.isNotEmpty(selectOrgId))
                    formShowParameter.setCustomParam("SELECT_ORG_ID", selectOrgId);
            }
            getView().showForm(formShowParameter);
        }
    }
}
