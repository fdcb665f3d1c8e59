/*
 * Drives an input page opened over one or more appointment/removal collection records, whose ids
 * arrive in the "id" custom parameter. When new data is created, it loads those records and locks
 * the name and position fields. It hides the t_flex panel unless some record has the REMOVE type,
 * then copies header values from the records into the page model. After an operation on the page
 * succeeds, it writes the entered values back onto every record and lets the transfer extension
 * point copy more data. It then reruns the same operation key on soecadm_appremcoll and returns
 * the result to the parent view. Stored attachments are loaded into the panel only when exactly
 * one id was passed, and are saved after the records' operation succeeds.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * 填写表单插件<br>
 * kd.sihc.soecadm.formplugin.web.appremcoll.InputAppRemCollFZMPlugin
 * </p>
 */
public class InputAppRemCollFZMPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, UploadListener {
    // afterRemove hears the attachment panel only once registered
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((AttachmentPanel) this.getView().getControl("attachmentpanelap")).addUploadListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 姓名、岗位名称禁止修改
        this.getView().setEnable(Boolean.FALSE, "name", "rpositionname");
        DynamicObject[] appRemCollDOArr = getAppRemCollDOArr();
        if (appRemCollDOArr == null) {
            return;
        }
        // On an empty array anyMatch yields false, so the t_flex panel is hidden when no records
        // were loaded.
        boolean isRemoveExists = Arrays.stream(appRemCollDOArr).anyMatch(
                appRemCollDO -> AppRemTypeEnum.REMOVE.getNumber().equals(appRemCollDO.getString("type")));
        if (!isRemoveExists) {
            this.getView().setVisible(Boolean.FALSE, "t_flex");
        }
        AppRemCollApplicationServiceImpl appRemCollApplicationService
                = ServiceFactory.getService(AppRemCollApplicationServiceImpl.class);

        appRemCollApplicationService.isNeedTempPosition(appRemCollDOArr);
        // 展示主体信息
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            getModel().setValue("name", appRemCollDO.getString("fullname"));
            getModel().setValue("rpositionname", appRemCollDO.getString("rpositionname"));
            getModel().setValue("effectdate", appRemCollDO.get("effectdate"));
            getModel().setValue("dispbatchnumber", appRemCollDO.get("dispbatchnumber"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化附件面板
        setAttachmentHandle();
    }

    /**
     * 附件处理
     */
    private void setAttachmentHandle() {
        // Starting from the panel's current entries keeps files added in the page when this runs
        // again after a failed operation.
        AttachmentPanel ap = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = ap.getAttachmentData();
        // 只有一条数据时，加载该数据的附件
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Object> idList = (List<Object>) formShowParameter.getCustomParam("id");
        // With several ids no single record owns the attachments, so the panel is rebound with
        // only its current entries.
        if (idList.size() == 1) {
            // The cast expects the caller to pass ids as Long values.
            Long id = (Long) idList.get(0);
            // 在系统中查询现有的附件，并在附件控件中设置
            List<Map<String, Object>> attachmentDatas
                    = AttachmentServiceHelper.getAttachments("soecadm_appremcoll", id, "attachmentpanel", true);
            // Panel entries with the uid of a stored attachment are replaced by the stored ones, and
            // the panel is then rebound with the combined list.
            attachmentData.removeIf(datum -> attachmentDatas.stream()
                    .anyMatch(stored -> stored.get("uid") != null && stored.get("uid").equals(datum.get("uid"))));
            attachmentData.addAll(attachmentDatas);
        }
        ap.bindData(attachmentData);
    }

    @Override
    @ExcludeGeneratedReport
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Object> idList = (List<Object>) formShowParameter.getCustomParam("id");
        // Stored attachments are removed only in the single-record case, matching the case in
        // which setAttachmentHandle loaded them.
        if (idList.size() == 1) {
            Long id = (Long) idList.get(0);
            Object[] urls = evt.getUrls();
            // Only the first removed entry is checked; an entry without a uid was never stored, so
            // no removal call is made for it.
            if (((LinkedHashMap) urls[0]).containsKey("uid")) {
                Object uid = ((LinkedHashMap) urls[0]).get("uid");
                AttachmentServiceHelper.remove("soecadm_appremcoll", id, uid);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The records are changed only after the page's own operation succeeds; a null result
        // counts as a failure and nothing is written back.
        if (operationResult != null && operationResult.isSuccess()) {
            executeOperate(operate);
        }
    }

    private void executeOperate(AbstractOperate operate) {
        // 将录入的信息回写至异动信息实体字段
        DynamicObject[] appRemCollDOArr = getAppRemCollDOArr();
        // getAppRemCollDOArr reloads the records from the repository, so each fresh copy gets the
        // values currently on the page, not those loaded in afterCreateNewData.
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            appRemCollDO.set("fullname", getModel().getValue("name"));
            appRemCollDO.set("rpositionname", getModel().getValue("rpositionname"));
            appRemCollDO.set("effectdate", getModel().getValue("effectdate"));
            appRemCollDO.set("dispbatchnumber", getModel().getValue("dispbatchnumber"));
            // One proxy is created per record, with an empty default implementation of the
            // extension interface.
            PluginProxy<InputPageObjectTransferService> pluginProxy = PluginProxy.create(new InputPageObjectTransferService() {
            }, InputPageObjectTransferService.class,
                    "kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService#transfer");
            // Registered extensions receive the page's data entity and the current record so they
            // can copy further fields; the lambda returns null because no result is used.
            pluginProxy.callReplaceIfPresent(transferPlugin -> {
                transferPlugin.transfer(getModel().getDataEntity(), appRemCollDO);
                return null;
            });
        }
        // 执行操作
        String operateKey = operate.getOperateKey();
        OperateOption option = OperateOption.create();
        // The page's operation key is run again on soecadm_appremcoll over all loaded records, so
        // a submit on the page, for example, submits every record at once.
        OperationResult operationResult
                = OperationServiceHelper.executeOperate(operateKey, "soecadm_appremcoll", appRemCollDOArr, option);

        // 返回操作结果、操作名称、操作编码
        this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName",
                operate.getOperateName().getLocaleValue(), "operateKey", operateKey));

        // 展示操作结果
        getView().showOperationResult(operationResult);

        // 操作成功后保存附件并关闭页面
        if (operationResult.isSuccess()) {
            // 保存附件
            uploadAttachments();
            // Attachments are saved only after the records' operation succeeds, and the page
            // closes only after that save.
            getView().close();
        } else {
            // 操作失败，重新加载附件面板
            setAttachmentHandle();
        }
    }

    /**
     * 获取异动实体数据
     *
     * @return 异动实体数组
     */
    private DynamicObject[] getAppRemCollDOArr() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Object> idList = (List<Object>) formShowParameter.getCustomParam("id");
        // A missing or empty id list gives an empty array, so the write-back loop does nothing and
        // the operation is run on zero records.
        if (CollectionUtils.isEmpty(idList)) {
            return new DynamicObject[0];
        } else {
            // All ids are loaded in a single repository call.
            return AppRemCollRepository.getInstance().loadDynamicObjectArray(idList.toArray());
        }
    }

    /**
     * 上传附件方法
     */
    private void uploadAttachments() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Object> idList = (List<Object>) formShowParameter.getCustomParam("id");
        if (idList.isEmpty()) {
            return;
        }
        // Attachments are saved under the first id even when several ids were passed, although
        // setAttachmentHandle loads them only for exactly one id.
        Long id = (Long) idList.get(0);
        // 获取附件控件的数据
        AttachmentPanel ap = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = ap.getAttachmentData();
        // 将临时附件保存至文件服务
        for (Map<String, Object> attachmentDatum : attachmentData) {
            // Each entry's temporary url is copied to the file service under app soecadm, entity
            // soecadm_appremcoll and this record id. The entry's url is then replaced with the
            // returned permanent path.
            String filePath = AttachmentServiceHelper.saveTempToFileService(attachmentDatum.get("url").toString(), "soecadm", "soecadm_appremcoll",
                    id, attachmentDatum.get("name").toString());
            attachmentDatum.put("url", filePath);
        }
        // Upload uses the same "attachmentpanel" key that setAttachmentHandle reads with
        // getAttachments, so these files appear when the record's page is opened again.
        AttachmentServiceHelper.upload("soecadm_appremcoll", id, "attachmentpanel", attachmentData);
    }

}
