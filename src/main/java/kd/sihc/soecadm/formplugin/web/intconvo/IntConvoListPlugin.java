/*
 * Integrity talk list plugin. Before any operation it rejects selections over 200 rows, and before
 * the two batch operations it moves per-row attachments from the batch page. It also splits the
 * selected bills into pending (status "0") and non-pending ones. An "enter" operation with at
 * least one pending bill is cancelled and replaced by a modal batch or single entry form. Both
 * bill groups are passed to that form serialized, and its page ID is kept in the page cache. After
 * operations and after the child form closes, the list refreshes and formats result messages.
 */
package kd.sihc.soecadm.formplugin.web.intconvo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sihc.soecadm.business.domain.intconvo.service.IntConvoDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.formplugin.web.attach.SoeCadmMaintainAttachUtils;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * @description：廉洁谈话列表
 */
public class IntConvoListPlugin extends HRDynamicListBasePlugin {

    private static final IntConvoDomainService intConvoDomainService = ServiceFactory.getService(IntConvoDomainService.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Example: 201 selected rows show the tip and cancel the operation before anything else
        // runs.
        if (selectedRows.size() > 200) {
            getView().showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。", "MotionListPlugin_0", "sihc-soecadm-formplugin", new Object[]{200}));
            args.setCancel(true);
            return;
        }
        // the batch page's per-row attachments go to its bills before the operation adds the page's shared file
        if ("batch_save".equals(operateKey) || "batch_complete".equals(operateKey)) {
            // "childPageId" is cached when the entry form is opened below; the batch operations
            // are invoked from that page, so its attachments are available here.
            SoeCadmMaintainAttachUtils.transferAttach(getView().getPageCache().get("childPageId"),
                    new HashSet<>(Arrays.asList(selectedRows.getPrimaryKeyValues())), "soecadm_intconvo", "attachmentpanel");
        }
        List<Long> intConvoIds = (List<Long>) selectedRows.stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] intConvoBills = intConvoDomainService.getIntConvoBillsByIds(intConvoIds);
        // Pending bills are sorted newest modification first, and this order becomes the row order
        // of the entry form.
        List<DynamicObject> pendingIntConvoBills = Arrays.stream(intConvoBills).
                filter(intConvo -> intConvo.getString("activitystatus").equals("0"))
                .sorted(Comparator.comparing(dynamicObject -> ((DynamicObject) dynamicObject).getDate("modifytime")).reversed())
                .collect(Collectors.toList());
        // 非待录入的数据
        List<DynamicObject> notPendingIntConvoBills = Arrays.stream(intConvoBills).filter(intConvo -> !intConvo.getString("activitystatus").equals("0")).collect(Collectors.toList());
        // 操作为“录入”且存在待录入数据则替换为其他布局
        if ("enter".equals(operateKey) && pendingIntConvoBills.size() != 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // 多选时打开批量录入页面，否则打开单条录入页面
            formShowParameter.setFormId(selectedRows.size() > 1 ? "soecadm_intconvobatch" : "soecadm_intconvosingle");
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            // Modal display is set only when the show parameter already has an open style.
            Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.Modal));
            formShowParameter.setCaption((ResManager.loadKDString("录入廉洁谈话", "IntConvoListPlugin_1", "sihc-soecadm-formplugin", new Object[0])));
            formShowParameter.setCustomParam("pendingIntConvoBills", SerializationUtils.serializeToBase64(pendingIntConvoBills));
            formShowParameter.setCustomParam("notPendingIntConvoBills", SerializationUtils.serializeToBase64(notPendingIntConvoBills));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "enter"));
            getView().getPageCache().put("childPageId", formShowParameter.getPageId());
            getView().showForm(formShowParameter);
            // Cancelling stops the standard "enter" operation; the entry form's own operations
            // later call back into this list.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Every operation refreshes the list except "refresh" itself, which would otherwise loop,
        // and the template export.
        if (!("refresh".equals(operateKey) || "stdtplexport".equals(operateKey))) {
            this.getView().invokeOperation("refresh");
        }
        // 处理操作结果提示信息
        if ("complete".equals(operateKey) || "batch_save".equals(operateKey) ||
                "batch_complete".equals(operateKey) || "enter".equals(operateKey)) {
            // Rewrites the result messages of these operations using the "soecadm_intconvo"
            // entity.
            OperateResultNumberConvertName.processOperateInfoMessage(afterDoOperationEventArgs, "soecadm_intconvo");
        }

        if (!"batch_save".equals(operateKey) && "batch_complete".equals(operateKey)) {
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any child form closing refreshes the list, whatever its action ID or return data.
        this.getView().invokeOperation("refresh");
    }
}
