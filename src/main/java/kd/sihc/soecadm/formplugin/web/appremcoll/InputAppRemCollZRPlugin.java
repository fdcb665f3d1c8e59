/*
 * Backs an input form that edits one or more stored soecadm_appremcoll records, whose ids arrive
 * in the custom parameter "id". On a new form, the name, position, effective date and batch number
 * are copied from the loaded records into the model. When the form's own operation succeeds,
 * executeOperate copies those values back onto freshly loaded records, runs the mapped entity
 * operation, returns the result to the parent and uploads the panel's attachments. Finish must
 * first pass a date check. A failure raises an OK/Cancel prompt whose answer is kept in the page
 * cache under "is_confirm" and read when finish is invoked again.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.appremcoll.supply.AppRemCollDomainService;
import kd.sihc.soecadm.business.application.service.validate.IDateValidateApplicationService;
import kd.sihc.soecadm.business.application.service.validate.impl.DateValidateApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.hdtc.ExtFieldsAssignService;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.common.constants.hdtc.PropConstants;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 任免归集信息录入编辑页
 *
 */
public class InputAppRemCollZRPlugin extends HRDynamicFormBasePlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(InputAppRemCollZRPlugin.class);

    private static final ExtFieldsAssignService extFieldsAssignService = new ExtFieldsAssignService();

    /**
     * Maps the form's operation key to the operation run on soecadm_appremcoll in executeOperate,
     * so that finish becomes multi_finish.
     */
    private static final Map<String, String> OPERATE_MAP = new HashMap<>();

    static {
        OPERATE_MAP.put("save", "save");
        OPERATE_MAP.put("finish", "multi_finish");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the panel's upload listener so that afterRemove runs when a
        // file is removed.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 追加附件面板查询已上传附件
        this.setAttachmentHandle();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 锁定姓名、任职岗位
        this.getView().setEnable(Boolean.FALSE, "name", "apositionname");
        DynamicObject[] appRemCollDOArr = this.getAppRemCollDOArr();
        if (appRemCollDOArr == null) {
            return;
        }

        // 是否含有离岗任职记录
        boolean isRemoveExists = Arrays.stream(appRemCollDOArr).anyMatch(appRemCollDO1 -> AppRemTypeEnum.REMOVE.getNumber().equals(appRemCollDO1.getString("type")));
        // The custom leave-reason area t_flex stays visible only when at least one loaded record
        // carries the REMOVE type number.
        if (!isRemoveExists) {
            // 离岗原因 - 自定义
            this.getView().setVisible(Boolean.FALSE, "t_flex");
        }
        List<DynamicObject> propList = this.extFieldsAssignService.getPropByEntityIdAndIsv(PropConstants.LOGICENTITYID_APPREMCOLL);

        // Each pass overwrites the same four model fields, so with ids [a, b] the form ends up
        // showing b's values. Ext fields are copied with the record as first argument, the reverse
        // of the order used in executeOperate.
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            this.getModel().setValue("name", appRemCollDO.getString("fullname"));
            this.getModel().setValue("apositionname", appRemCollDO.getString("apositionname"));
            this.getModel().setValue("effectdate", appRemCollDO.get("effectdate"));
            this.getModel().setValue("dispbatchnumber", appRemCollDO.get("dispbatchnumber"));
            this.extFieldsAssignService.assignExtFieldWithDynamicObjects(appRemCollDO, this.getModel().getDataEntity(true), propList);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), "finish")) {
            // Form values are copied onto freshly loaded records only to build the date-validation
            // DTOs. These objects are not saved here; executeOperate reloads the records and fills
            // them again.
            DynamicObject[] appRemCollDOArr = this.getAppRemCollDOArr();

            // 更新名称、任职岗位
            for (DynamicObject appRemCollDO : appRemCollDOArr) {
                appRemCollDO.set("fullname", this.getModel().getValue("name"));
                appRemCollDO.set("apositionname", this.getModel().getValue("apositionname"));
                appRemCollDO.set("effectdate", this.getModel().getValue("effectdate"));
                appRemCollDO.set("dispbatchnumber", this.getModel().getValue("dispbatchnumber"));
            }
            AppRemCollDomainService appRemCollDomainService = new AppRemCollDomainService();
            List<DateValidateDTO> dateValidateDTOList = appRemCollDomainService.generateDateValidateDto(Arrays.asList(appRemCollDOArr));
            IDateValidateApplicationService iDateValidateApplicationService = new DateValidateApplicationServiceImpl();
            List<ResponseDTO<?>> responseDTOList = iDateValidateApplicationService.secondFormHandle(dateValidateDTOList);
            if (CollectionUtils.isEmpty(responseDTOList)) {
                return;
            }
            // A failure starts a two-pass exchange. On the first pass is_confirm is empty, so the
            // ids carried in the failed responses' results are cached, the prompt is shown and
            // finish is cancelled. confirmCallBack then sets the flag and reinvokes finish, which
            // validates again and reads the flag.
            ResponseDTO<?> failDTO = responseDTOList.stream().filter(dto -> !dto.getSuccess()).findFirst().orElse(null);
            if (Objects.nonNull(failDTO)) {
                String isConfirm = this.getPageCache().get("is_confirm");
                if (StringUtils.isEmpty(isConfirm)) {
                    List<Long> longList = responseDTOList.stream().filter(dto -> !dto.getSuccess()).map(responseDTO -> Long.class.cast(responseDTO.getResult())).collect(Collectors.toList());
                    this.getPageCache().put("appRemCollBillIdList", SerializationUtils.toJsonString(longList));
                    this.getView().showConfirm(failDTO.getMessage(),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("finish", this));
                    args.setCancel(true);
                    return;
                }
                // "0" means the prompt was cancelled: the flag is cleared and finish stops again.
                if ("0".equals(isConfirm)) {
                    this.getPageCache().remove("is_confirm");
                    args.setCancel(true);
                    return;
                }
                // "1" means the prompt was confirmed: the flag is cleared and finish goes on to
                // the form operation and then afterDoOperation.
                if ("1".equals(isConfirm)) {
                    this.getPageCache().remove("is_confirm");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals("finish", messageBoxClosedEvent.getCallBackId())) {

            // On Yes, every record whose date check failed is marked isterminatereg and saved
            // through the repository before finish runs again. Any other answer only stores "0".
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String appRemCollBillIdList = this.getPageCache().get("appRemCollBillIdList");
                log.info("InputAppRemCollZRPlugin.confirmCallBack.appRemCollBillIdList is -> {}", appRemCollBillIdList);
                if (!HRStringUtils.isEmpty(appRemCollBillIdList)) {
                    List<Long> longList = SerializationUtils.fromJsonString(appRemCollBillIdList, List.class);
                    DynamicObject[] appRemColls = AppRemCollRepository.getInstance().queryByAppRemCollId(longList);
                    for (DynamicObject appRemColl : appRemColls) {
                        appRemColl.set("isterminatereg", Boolean.TRUE);
                    }
                    AppRemCollRepository.getInstance().save(appRemColls);
                }
                this.getPageCache().put("is_confirm", "1");
            } else {
                this.getPageCache().put("is_confirm", "0");
            }
            // Re-entering finish runs beforeDoOperation again, which now finds is_confirm set and
            // decides from it.
            this.getView().invokeOperation("finish");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // The form's own operation only gates the real work. The entity operation runs in
        // executeOperate, and only when the form operation reported success.
        if (operationResult != null && operationResult.isSuccess()) {
            this.executeOperate(operate);
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        // 拿到列表页传递过来的ids，如果数组长度为1，那么是编辑状态，调用实体删除接口
        // 如果数组长度不为1，那么是新增状态，不需要调用实体删除接口
        // 获取之前已选择的行数据
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        // Only the first entry of the removed urls is checked for a uid, and the stored file is
        // removed from that single record.
        if (ids.size() == 1) {
            Long id = (Long) ids.get(0);
            Object[] urls = evt.getUrls();
            if (((LinkedHashMap) urls[0]).containsKey("uid")) {
                Object uid = ((LinkedHashMap) urls[0]).get("uid");
                AttachmentServiceHelper.remove("soecadm_appremcoll", id, uid);
            }
        }
    }

    /**
     * Copies form values into every loaded record, then runs the mapped operation on all of them
     * in one call.
     */
    private void executeOperate(AbstractOperate operate) {
        List<DynamicObject> propList = this.extFieldsAssignService.getPropByEntityIdAndIsv(PropConstants.LOGICENTITYID_APPREMCOLL);
        DynamicObject[] appRemCollDOArr = this.getAppRemCollDOArr();

        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            appRemCollDO.set("fullname", this.getModel().getValue("name"));
            appRemCollDO.set("apositionname", this.getModel().getValue("apositionname"));
            appRemCollDO.set("effectdate", this.getModel().getValue("effectdate"));
            appRemCollDO.set("dispbatchnumber", this.getModel().getValue("dispbatchnumber"));

            // Here ext fields flow from the form entity into the record, and only when extension
            // properties are defined.
            if (CollectionUtils.isNotEmpty(propList)) {
                this.extFieldsAssignService.assignExtFieldWithDynamicObjects(this.getModel().getDataEntity(true), appRemCollDO, propList);
            }

            // The extension point has an empty default. callReplaceIfPresent runs only registered
            // replacements, which receive the form's data entity and the current record.
            PluginProxy<InputPageObjectTransferService> pluginProxy = PluginProxy.create(new InputPageObjectTransferService() {
            }, InputPageObjectTransferService.class, "kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService#transfer");
            pluginProxy.callReplaceIfPresent(transferService -> {
                transferService.transfer(this.getModel().getDataEntity(), appRemCollDO);
                return null;
            });
        }

        String operateKey = operate.getOperateKey();
        OperateOption option = OperateOption.create();
        // The parent then receives the result, the localized operation name and the mapped key,
        // for example multi_finish when the form ran finish.
        OperationResult operationResult = OperationServiceHelper.executeOperate(OPERATE_MAP.get(operateKey), "soecadm_appremcoll", appRemCollDOArr, option);

        // 回传结果
        this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName", operate.getOperateName().getLocaleValue(), "operateKey", OPERATE_MAP.get(operateKey)));
        this.getView().showOperationResult(operationResult);
        // On success the attachments are persisted and the form is closed. On failure the panel is
        // rebound so that stored attachments stay listed.
        if (operationResult.isSuccess()) {
            this.uploadAttachments();
            this.getView().close();
        } else {
            this.setAttachmentHandle();
        }
    }


    /**
     * description: 处理附件面板
     */
    private void setAttachmentHandle() {
        // 追加附件面板查询已上传附件
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        // 查询附件面板已添加数据
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        // The panel control key is attachmentpanelap, while stored attachments are read under the
        // field key attachmentpanel.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        // Stored attachments are loaded only for a single record and added to what the panel
        // already holds, except those whose uid it already shows.
        if (ids.size() == 1) {
            Long id = (Long) ids.get(0);
            List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments("soecadm_appremcoll", id, "attachmentpanel", true);
            List<Object> shownUids = attachmentDataList.stream().map(d -> d.get("uid")).collect(Collectors.toList());
            attachmentDatas.stream().filter(d -> !shownUids.contains(d.get("uid"))).forEach(attachmentDataList::add);
        }
        // Binding happens in every case, so with several ids the panel keeps only the files it
        // already holds.
        attachmentPanel.bindData(attachmentDataList);
    }

    private DynamicObject[] getAppRemCollDOArr() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        // A null or empty id list yields an empty array, so callers loop over nothing.
        if (CollectionUtils.isEmpty(ids)) {
            return new DynamicObject[0];
        }

        // All ids are loaded in a single repository call, one object per id.
        return AppRemCollRepository.getInstance().loadDynamicObjectArray(ids.toArray());
    }

    private void uploadAttachments() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        if (ids.isEmpty()) {
            return;
        }
        // Attachments are stored against the first id only, even when several records were edited
        // together.
        Long id = (Long) ids.get(0);
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        // 附件面板获取的
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        for (Map<String, Object> attachmentDatum : attachmentData) {
            // Each panel entry points at a temporary file. It is moved to the file service and the
            // entry's url is replaced with the returned path before the whole list is uploaded.
            String filePath = AttachmentServiceHelper.saveTempToFileService(attachmentDatum.get("url").toString(), "soecadm", "soecadm_appremcoll", id, attachmentDatum.get("name").toString());
            attachmentDatum.put("url", filePath);
        }
        AttachmentServiceHelper.upload("soecadm_appremcoll", id, "attachmentpanel", attachmentData);
    }

}
