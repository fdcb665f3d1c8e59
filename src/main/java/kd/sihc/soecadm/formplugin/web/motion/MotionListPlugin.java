/*
 * List plugin for motion bills. Before rows are packaged, it blanks the conclusion of every row
 * whose activitystatus is "0". Before an operation, it caps the selection at 200 rows and loads
 * the selected bills. It then splits them into status "0" and all others, and for "enter" opens a
 * modal child form with both groups passed as Base64 custom parameters. Most finished operations
 * refresh the list. Some also have their result messages processed, and batch operations move
 * attachments from the child page whose id was kept in the page cache.
 */
package kd.sihc.soecadm.formplugin.web.motion;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sihc.soecadm.business.domain.motion.service.MotionDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * 动议登记-list
 */
public class MotionListPlugin extends HRDynamicListBasePlugin {
    /**
     * One service instance is shared by all list instances and used to load the selected bills by
     * id.
     */
    private static final MotionDomainService motionDomainService = (MotionDomainService) ServiceFactory
            .getService(MotionDomainService.class);

    /**
     * Refresh is excluded from the automatic refresh in afterDoOperation, so a refresh never
     * starts another refresh.
     */
    private static final String OPERATE_REFRESH = "refresh";
    private static final String OPERATE_STDTPLEXPORT = "stdtplexport";

    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        for(DynamicObject dynamicObject : pageData){
            //判断字段是否存在及没值的时候,务必获取字段的key，正常区别大小写，获取显示名称的方法也不包含字段是否存在
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            // Property names are collected for each row, and contains matches the key
            // case-sensitively.
            List<String> props = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
            boolean hasField = props.contains("activitystatus");
            if(!hasField){
                continue;
            }
            // Rows still at status "0" show an empty conclusion. Only the page data being packaged
            // is changed here.
            if(HRStringUtils.equals("0", dynamicObject.getString("activitystatus"))){
                dynamicObject.set("motionconclusion",null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 获取操作动作标识
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Example: 201 selected rows show the tip and cancel the operation before any bill is
        // loaded.
        if (selectedRows.size() > 200) {
            getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "MotionListPlugin_0",
                    "sihc-soecadm-formplugin", 200));
            args.setCancel(true);
            return ;
        }

        // Primary keys are cast to Long because the service takes a list of Long ids.
        List<Long> motionIds = selectedRows.stream().map(m->(Long)m.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] motionBills = motionDomainService.getMotionBillsByIds(motionIds);
        // The two lists split motionBills by whether activitystatus equals "0". The pending list
        // goes to the child form for entry, and the other is passed along beside it.
        List<DynamicObject> pendingMotionBills = Arrays.stream(motionBills).filter(motion -> motion.getString("activitystatus").equals("0")).collect(Collectors.toList());
        List<DynamicObject> notPendingMotionBills = Arrays.stream(motionBills).filter(motion -> !motion.getString("activitystatus").equals("0")).collect(Collectors.toList());

        // When "enter" finds no pending bill, nothing here cancels it, so the operation goes on as
        // usual.
        if ("enter".equals(operateKey) && pendingMotionBills.size() != 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // The form is chosen by the total selected count, not the pending count. For example,
            // 3 selected rows with 1 pending open soecadm_motionbatch.
            formShowParameter.setFormId(selectedRows.size() > 1 ? "soecadm_motionbatch" : "soecadm_motionsingle");
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            // The modal show type is set only when the parameter already carries an open style.
            Optional.ofNullable(openStyle).ifPresent(openStyle1 -> openStyle1.setShowType(ShowType.Modal));
            formShowParameter.setCaption(ResManager.loadKDString("录入动议结论","MotionListPlugin_2","sihc-soecadm-formplugin"));
            // MotionSinglePlugin deserializes pendingMotionBills and reads only its first element.
            formShowParameter.setCustomParam("pendingMotionBills", SerializationUtils.serializeToBase64(pendingMotionBills));
            formShowParameter.setCustomParam("notPendingMotionBills", SerializationUtils.serializeToBase64(notPendingMotionBills));
            // The callback means closedCallBack runs when the child form closes, and that
            // refreshes the list.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "enter"));
            // The child page id is kept so afterDoOperation can hand it to transferAttach for
            // batch_save and batch_complete.
            getView().getPageCache().put("childPageId", formShowParameter.getPageId());
            getView().showForm(formShowParameter);
            // Cancelling stops the list's own enter operation, and the entry is done in the child
            // form instead.
            args.setCancel(true);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Every operation except refresh and stdtplexport triggers a list refresh.
        if(!OPERATE_REFRESH.equals(operateKey) && !OPERATE_STDTPLEXPORT.equals(operateKey)){
            getView().invokeOperation(OPERATE_REFRESH);
        }
        // 完成、批量保存、批量完成或录入动议结论后，处理操作结果提示信息
        if("complete".equals(operateKey) || "batch_save".equals(operateKey) ||
                "batch_complete".equals(operateKey) || "enter".equals(operateKey)) {
            OperateResultNumberConvertName.processOperateInfoMessage(afterDoOperationEventArgs,
                    "soecadm_motion");
        }
        if("batch_save".equals(operateKey) || "batch_complete".equals(operateKey)) {
            // The child page id comes from the page cache, where the most recent enter stored it.
            SoeCadmMaintainAttachUtils.transferAttach(getView().getPageCache().get("childPageId"),
                    afterDoOperationEventArgs.getOperationResult(), "soecadm_motion", "recommendattachmentpanel");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list refreshes whenever a child form opened with a close callback is closed, however
        // it was closed.
        getView().invokeOperation(OPERATE_REFRESH);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
        // In lookup mode the f7selectedlistap control is hidden.
        if (showParameter.isLookUp()) {
            getView().setVisible(false, "f7selectedlistap");
        }
    }
}
