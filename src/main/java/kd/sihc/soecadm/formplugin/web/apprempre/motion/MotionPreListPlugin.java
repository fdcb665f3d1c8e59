/*
 * List plugin for preliminary-meeting motion bills. It replaces the default hyperlink handling
 * with its own tab-opening logic and guards two list operations. A hyperlink click reloads the
 * focused bill by id. It then opens a read-only view form for finished motions, or the bill form
 * itself, in edit or view state depending on the user's permission. Before an operation runs, a
 * delete of more than 200 selected rows is cancelled, and a new bill is cancelled when the
 * certificate count check fails.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.appremreg.MotionStatusEnum;

/**
 * @description 动议（预备会）列表插件
 *
 */
public class MotionPreListPlugin extends HRCoreBaseBillList {

    /**
     * Query service obtained once per class load and used to reload the clicked bill from storage
     * before deciding how to open it.
     */
    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = ServiceFactory.getService(MotionPreQueryService.class);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // The superclass handler runs first; the cancel that follows stops the default open, so
        // only the forms built below are shown.
        super.billListHyperLinkClick(args);

        // 取消默认的超链接处理，改为自行打开界面
        args.setCancel(true);

        // The focus row's primary key is cast straight to long, so the list must use numeric ids.
        IListView listview = (IListView) getView();
        //获取行数据的主键id
        long motionBillId = (long) listview.getFocusRowPkId();

        // A bill removed after the list was loaded comes back as null here; the user gets a
        // refresh message and nothing opens.
        DynamicObject bill = MOTIONPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", QCP.equals, motionBillId));
        if (bill == null){
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MotionPreListPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
            return;
        }

        // The tab caption puts the motion bill number into the localized pattern; for example bill
        // number M001 gives 动议-M001.
        String caption = ResManager.loadKDString("动议-%s", "MotionListPlugin_3", "sihc-soecadm-formplugin", bill.getString("billno"));
        // 获取当前行 状态值
        // 已完成，打开查看界面
        if (MotionStatusEnum.MOTION_DONE.getKey().equals(bill.getString("motionstatus"))) {
            // Finished motions open a separate view form, which reads the bill id from the billId
            // custom parameter rather than from a primary key.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //动议 查看
            //任免人员动议（预备会）
            showParameter.setFormId("soecadm_motionpre_view");
            // The page id joins this list's page id, the form key and the bill id, so repeated
            // clicks on the same bill from this list produce the same page id.
            showParameter.setPageId(getView().getPageId() + "soecadm_motionpre" + motionBillId);
            //视图打开界面从页面参数获取数据
            showParameter.setCustomParam("billId", motionBillId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCaption(caption);
            getView().showForm(showParameter);
        } else {
            // Unfinished motions open the bill form itself, loaded by primary key.
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPageId(getView().getPageId() + "soecadm_motionpre" + motionBillId);
            showParameter.setPkId(motionBillId);
            //动议编辑界面
            showParameter.setFormId("soecadm_motionpre");
            //判断是否拥有编辑权限，没有则设置为查看交互状态
            boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo("soecadm").getId(),
                    "soecadm_motionpre", "4715a0df000000ac");
            //设置为修改
            showParameter.setStatus(OperationStatus.EDIT);

            // Edit state is set first and lowered to view when the user lacks the fixed permission
            // item checked above for this app and form.
            if (!modifyPerm) {
                //设置为查看
                showParameter.setStatus(OperationStatus.VIEW);
            }
            showParameter.setCaption(caption);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Superclass checks run before the two guards below; each guard only cancels the operation
        // and shows a message.
        super.beforeDoOperation(args);
        IListView listView = (IListView) getView();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("delete", operateKey)) {
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            int size = selectedRows.size();
            // At most 200 rows may be deleted at once: 200 selected passes, while 201 cancels the
            // delete with a tip that names the limit.
            if (size > 200) {
                listView.showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "MotionPreListPlugin_1", "sihc-soecadm-formplugin", 200));
                args.setCancel(true);
            }
        }
        else if ("new".equals(operateKey)) {
            //校验证书数量
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            // For new, the certificate service checks the certificate count for this app and the
            // list's bill form; a failed result cancels creation and shows the service's own
            // message.
            SIHCCertApplicationServiceImpl certApplicationService = ServiceFactory.getService(SIHCCertApplicationServiceImpl.class);
            CertResDTO<String> certResDTO = certApplicationService.verifyCertCount(appId, listView.getBillFormId());
            if (!certResDTO.getSuccess()){
                getView().showErrorNotification(certResDTO.getMessage());
                args.setCancel(true);
            }
        }
    }
}
