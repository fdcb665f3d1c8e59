/*
 * Handles the list page for soecadm_appremcoll bills. It pins two columns, and hides the close
 * button when the list is opened for tracking. Before the input and multi_finish operations run,
 * it checks the selection. After a successful input it opens one of four modal forms, whose close
 * callback reports the result. Multi_finish can take two passes: the first pass may show a confirm
 * and cancel, the confirm callback stores the answer in the page cache and reinvokes multi_finish,
 * and the second pass reads and removes that answer before running operate_finish. The page cache
 * keys is_confirm, is_form_confirm and appRemCollBillIdList carry state between these passes.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.appremcoll.supply.AppRemCollDomainService;
import kd.sihc.soecadm.business.application.service.validate.IDateValidateApplicationService;
import kd.sihc.soecadm.business.application.service.validate.impl.DateValidateApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.business.domain.repository.common.CommonRepository;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;
import kd.sihc.soecadm.common.utils.CommonErrorMsgUtils;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AppRemCollBillList extends HRDataBaseList implements ListSelectCountCheck {

    /**
     * Used only in confirmCallBack, to log the cached bill ids when the date-validation confirm is
     * accepted.
     */
    private static final Log log = LogFactory.getLog(AppRemCollBillList.class);

    /**
     * Fetched once per plugin instance and used after input to load the type and ismainpost of a
     * single bill; confirmFinishRemHandle builds its own instance instead.
     */
    private AppRemCollDomainService appRemCollDomainService = ServiceFactory.getService(AppRemCollDomainService.class);
    /**
     * Sets fixed on the fullname and headsculpture columns; every other column keeps the settings
     * the parent gave it.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        listColumns.stream()
                .filter(column -> HRStringUtils.equals(column.getListFieldKey(), "fullname")
                        || HRStringUtils.equals(column.getListFieldKey(), "headsculpture")
                )
                .forEach(column -> column.setFixed(true));
    }

    /**
     * 跟踪页面打开时，隐藏关闭按钮
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // The custom param may be absent, so the null check comes before unboxing; only an
        // explicit true hides tblclose.
        Boolean isFromTrackPage = (Boolean) getView().getFormShowParameter().getCustomParam("isTrackDetails");
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage) {
            getView().setVisible(Boolean.FALSE, "tblclose");
        }
    }

    /**
     * Runs for every list operation but acts only on input and multi_finish. Both get the
     * selection checks; multi_finish then goes through either the main-post pairing check or the
     * date-validation check. Any branch that sets cancel stops the operation the user started.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Read before the key check because both branches below need the selection.
        ListSelectedRowCollection selectedRowList = this.getSelectedRows();
        AbstractOperate operate=(AbstractOperate)args.getSource();
        if(HRStringUtils.equals(operate.getOperateKey(), "input")
                || HRStringUtils.equals(operate.getOperateKey(), "multi_finish")){
            // A true result means the selection broke the count rule, so the operation is
            // cancelled before any database read.
            if(listSelectCountCheck(this.getView(), args, selectedRowList)){
                args.setCancel(true);
                return;
            }
            List<Long> selectedIdList = selectedRowList.stream()
                    .map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            // List rows carry only primary keys, so the full bills are loaded to read org.id and
            // isacrpersonnel.
            List<DynamicObject> appRemCollList = CommonRepository.selectByIdList(selectedIdList,"soecadm_appremcoll");

            //校验任免协作下发身份时，校验组织单元应一致
            long orgCount = appRemCollList.stream().map(pubPer -> pubPer.get("org.id")).distinct().count();
            // Example: bills from orgs 10, 10 and 20 give a distinct count of 2, so the operation
            // is cancelled with a tip carrying its name.
            if(orgCount>1){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4ec5\u76f8\u540c\u201c\u4eba\u4e8b\u7ba1\u7406\u7ec4\u7ec7\u201d\u7684\u5355\u636e\u5141\u8bb8%s\u3002","AppRemCollBillList_1","sihc-soecadm-business",new Object[0]),operate.getOperateName()));
                args.setCancel(true);
                return;
            }

            //校验存在多个单据,按此下发身份，若包含干部管理权的单据仅允许相同干部管理权下发
            Set<String> crossPersonnel = appRemCollList.stream().map(pubPer -> pubPer.getString("isacrpersonnel")).collect(Collectors.toSet());
            // Cancels only when the values differ and one of them is "1": {"1","0"} cancels, while
            // {"1"} alone or {"0"} alone passes.
            if(crossPersonnel.size()>1 &&crossPersonnel.contains("1")){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4ec5\u76f8\u540c\u201c\u5e72\u90e8\u7ba1\u7406\u6743\u201d\u7684\u5355\u636e\u5141\u8bb8%s\u3002","AppRemCollBillList_2","sihc-soecadm-business",new Object[0]),operate.getOperateName()));
                args.setCancel(true);
                return;
            }
        }
        if(HRStringUtils.equals(operate.getOperateKey(), "multi_finish")){
            List<Long> idList = Arrays.stream(selectedRowList.getPrimaryKeyValues()).map(id->(Long)id).collect(Collectors.toList());
            // This query serves the multi_finish checks, which read type, ismainpost, effectdate
            // and appremper.id.
            DynamicObject[] appRemCollList = AppRemCollRepository.getInstance().queryByAppRemCollId(idList);
            List<DynamicObject> mainPostCollList = Arrays.stream(appRemCollList)
                    .filter(appRemColl -> "1".equals(appRemColl.getString("ismainpost")))
                    .collect(Collectors.toList());
            // With two or more main-post bills, confirmTempHandle decides the flow and date
            // validation is skipped. With fewer, confirmTempHandle returns at once and
            // confirmFinishRemHandle validates every selected bill, main-post or not.
            this.confirmTempHandle(args, mainPostCollList, operate);
            if(2 > mainPostCollList.size()){
                this.confirmFinishRemHandle(args, appRemCollList, operate);
            }
        }
    }

    /**
     * Post-processes results: after input it opens a follow-up form, it hides the message of
     * operate_finish, and it refreshes the list after any finish variant.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if(operationResult != null){
            // Rewrites the result messages for soecadm_appremcoll before any branch below shows
            // them.
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_appremcoll");
            if(HRStringUtils.equals(operateKey, "input")){
                // If no bill succeeded there is nothing to open, so the default result message
                // stays visible.
                if(CollectionUtils.isEmpty(operationResult.getSuccessPkIds())){
                    return;
                }
                // The modal form reports the outcome through closedCallBack, so the result message
                // of input is suppressed here.
                operationResult.setShowMessage(false);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The whole list of successful ids is passed, even for one bill; the opened form
                // receives it as the id custom param.
                showParameter.setCustomParam("id", operationResult.getSuccessPkIds());
                //生成打开界面时需要传入的参数，如果一开始选择的是1条数据生成任免协作下发页面，如果选择超过1条数据则生成单据批量下发页面
                if(1 == afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().size()){
                    // With one bill the form depends on its data. Type APPOINT opens
                    // soecadm_inpapp; otherwise ismainpost "1" opens soecadm_inpremmain and
                    // anything else opens soecadm_inpremnotmain. Each close callback uses the form
                    // id as its action id, which closedCallBack matches.
                    DynamicObject collInfo = appRemCollDomainService.getAllApprenCollInfo((Long)operationResult.getSuccessPkIds().get(0));
                    if(AppRemTypeEnum.APPOINT.getNumber().equals(collInfo.getString("type"))){
                        showParameter.setFormId("soecadm_inpapp");
                        showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_inpapp"));
                    }else if("1".equals(collInfo.getString("ismainpost"))){
                        showParameter.setFormId("soecadm_inpremmain");
                        showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_inpremmain"));
                    }else{
                        //非主任职下发
                        showParameter.setFormId("soecadm_inpremnotmain");
                        showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_inpremnotmain"));
                    }
                }else{
                    showParameter.setFormId("soecadm_inputcoll");
                    showParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_inputcoll"));
                }
                this.getView().showForm(showParameter);
            }

            if(HRStringUtils.equals(operateKey, "operate_finish")){
                // operate_finish is invoked from code during multi_finish, and operateResultHandle
                // shows its failures, so its own message is hidden.
                operationResult.setShowMessage(false);
            }
            if(HRStringUtils.equals(operateKey, "finish")
                    || HRStringUtils.equals(operateKey, "multi_finish")
                    || HRStringUtils.equals(operateKey, "not_opt_finish") ){
                // Reloads the list so the finished bills appear with their new state.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles only the four forms opened after input. Their return data is a map with
        // operationResult, operateName and operateKey; a missing map or result shows nothing.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(HRStringUtils.equals(actionId, "soecadm_inputcoll") || HRStringUtils.equals(actionId, "soecadm_inpremnotmain")
                || HRStringUtils.equals(actionId, "soecadm_inpapp") || HRStringUtils.equals(actionId, "soecadm_inpremmain")){
            @SuppressWarnings("unchecked")
            Map<String,Object> returnData =(Map<String, Object>) closedCallBackEvent.getReturnData();
            if(returnData == null){
                return;
            }
            OperationResult operationResult = (OperationResult) returnData.get("operationResult");
            if(operationResult == null){
                return;
            }
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult,"soecadm_appremcoll");
            String operateName = (String) returnData.get("operateName");
            String operateKey = (String) returnData.get("operateKey");
            // Success shows a notification and refreshes; failure shows the result under the
            // returned operation name.
            if(operationResult.isSuccess()){
                this.handleSuccess(operateName, operateKey);
            }else {
                this.getView().showOperationResult(operationResult,operateName);
            }
        }
    }

    /**
     * Receives only main-post bills and looks for a same-person pair whose effectdate values are
     * equal and non-null, where one bill is type APPOINT and the other is not. Example: A
     * (APPOINT, person 7, date D) and B (REMOVE, person 7, date D) match; two REMOVE bills never
     * match.
     */
    private void confirmTempHandle(BeforeDoOperationEventArgs args, List<DynamicObject> appRemCollList, AbstractOperate operate) {
        // Fewer than two bills cannot form a pair; returning leaves args uncancelled, so
        // multi_finish goes on.
        if(2 > appRemCollList.size()){
            return;
        }
        //检查是否存在同一人员、实际生效日期相同的任主任职与免主任职单据
        boolean isSameTime = appRemCollList.stream().anyMatch(appRemColl -> {
            // Each bill is compared with every other bill by id, so no bill pairs with itself. An
            // APPOINT bill looks for a REMOVE partner, and any other type looks for an APPOINT
            // partner.
            if (AppRemTypeEnum.APPOINT.getNumber().equals(appRemColl.getString("type"))) {
                //任主任职
                return appRemCollList.stream()
                        .filter(validateAppRemColl -> validateAppRemColl.getLong("id") != appRemColl.getLong("id"))
                        .anyMatch(validateAppRemColl -> {
                            // A missing effectdate on either side counts as no match instead of a
                            // null comparison.
                            if (Objects.isNull(appRemColl.getDate("effectdate")) || Objects.isNull(validateAppRemColl.getDate("effectdate"))) {
                                return false;
                            }
                            //免主任职,相同生效日期且相同人员
                            return AppRemTypeEnum.REMOVE.getNumber().equals(validateAppRemColl.getString("type"))
                                    && "1".equals(validateAppRemColl.getString("ismainpost"))
                                    && appRemColl.getDate("effectdate").equals(validateAppRemColl.getDate("effectdate"))
                                    && appRemColl.getLong("appremper.id") == (validateAppRemColl.getLong("appremper.id"));
                        });
            } else {
                //免主任职
                return appRemCollList.stream()
                        .filter(validateAppRemColl -> validateAppRemColl.getLong("id") != appRemColl.getLong("id"))
                        .anyMatch(validateAppRemColl -> {
                            if (Objects.isNull(appRemColl.getDate("effectdate")) || Objects.isNull(validateAppRemColl.getDate("effectdate"))) {
                                return false;
                            }
                            //任主任职,相同生效日期且相同人员
                            return AppRemTypeEnum.APPOINT.getNumber().equals(validateAppRemColl.getString("type"))
                                    && "1".equals(validateAppRemColl.getString("ismainpost"))
                                    && appRemColl.getDate("effectdate").equals(validateAppRemColl.getDate("effectdate"))
                                    && appRemColl.getLong("appremper.id") == (validateAppRemColl.getLong("appremper.id"));
                        });
            }
        });
        if (isSameTime) {
            // is_confirm is empty on the first pass; after confirmCallBack reinvokes multi_finish
            // it holds the user's answer.
            String isConfirm = this.getPageCache().get("is_confirm");
            confirmHandle(args, appRemCollList, operate, isConfirm);
        } else {
            //正常完成
            OperationResult operationResult = this.getView().invokeOperation("operate_finish");
            // Without a matching pair, operate_finish runs with no extra option. A failure cancels
            // multi_finish and shows the errors.
            this.operateResultHandle(args, operationResult, appRemCollList.size(), operate);
        }
    }

    /**
     * On the first pass it asks and cancels. On the second pass it removes is_confirm, so a later
     * multi_finish asks again. It then runs operate_finish plainly for "0", or with is_remove set
     * to "1" for any other answer.
     */
    private void confirmHandle(BeforeDoOperationEventArgs args, List<DynamicObject> appRemCollList, AbstractOperate operate, String isConfirm) {
        if(StringUtils.isEmpty(isConfirm)){
            String titleMsg = ResManager.loadKDString("\u65b0\u4e3b\u4efb\u804c\u7684\u4efb\u804c\u5b9e\u9645\u751f\u6548\u65e5\u671f\u4e0e\u4e3b\u4efb\u804c\u7684\u514d\u804c\u5b9e\u9645\u751f\u6548\u65e5\u671f\u76f8\u540c\uff0c\u786e\u5b9a\u4e0d\u4fdd\u7559\u514d\u804c\u6682\u6302\u5417\uff1f","AppRemCollBillList_3", "sihc-soecadm-formplugin",new Object[0]);
            // Callback id finish routes the answer to confirmCallBack, which stores it and
            // reinvokes multi_finish.
            this.getView().showConfirm(titleMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("finish",this));
            args.setCancel(true);
        }else{
            if("0".equals(isConfirm)){
                //点否,正常完成
                this.getPageCache().remove("is_confirm");
                OperationResult operationResult = this.getView().invokeOperation("operate_finish");
                this.operateResultHandle(args, operationResult, appRemCollList.size(), operate);
            }else{
                //点是,不保留免职暂挂
                this.getPageCache().remove("is_confirm");
                //在原有完成操作上增加参数
                OperateOption option = OperateOption.create();
                // The same option object is passed on to not_opt_finish in delTempHandle, so both
                // operations see is_remove.
                option.setVariableValue("is_remove", "1");
                OperationResult operationResult = this.getView().invokeOperation("operate_finish",option);
                // Clearing runs only if operate_finish succeeded; on failure operateResultHandle
                // has already cancelled args.
                if(this.operateResultHandle(args, operationResult, appRemCollList.size(), operate)){
                    //清空暂挂的任职信息
                    delTempHandle(args, appRemCollList, option);
                }
            }
        }
    }

    /**
     * Sets tcompany, tdepartment, tjob, tposition, tjobgrade and tjoblevel to 0 and tpostpattern
     * to an empty string on the given bills, then writes them with update. It then cancels
     * multi_finish and runs not_opt_finish instead; afterDoOperation refreshes the list once
     * not_opt_finish completes.
     */
    @ExcludeGeneratedReport
    private void delTempHandle(BeforeDoOperationEventArgs args, List<DynamicObject> appRemCollList, OperateOption option) {
        // Changes the passed objects in place; the array holds the same instances as the list.
        DynamicObject[] newAppRemColls = appRemCollList.stream().map(appRemColl -> {
            appRemColl.set("tcompany",0L);
            appRemColl.set("tdepartment",0L);
            appRemColl.set("tpostpattern","");
            appRemColl.set("tjob",0L);
            appRemColl.set("tposition",0L);
            appRemColl.set("tjobgrade",0L);
            appRemColl.set("tjoblevel",0L);
            return appRemColl;
        }).toArray(DynamicObject[]::new);
        // Written before not_opt_finish is invoked, so that operation runs after the cleared
        // fields are stored.
        AppRemCollRepository.getInstance().update(newAppRemColls);
        args.setCancel(true);
        //走不保留完成免去主任职暂挂协作单
        this.getView().invokeOperation("not_opt_finish", option);
    }


    /**
     * Returns true and leaves args untouched on success. On failure it shows the errors and
     * cancels. One bill gives a single tip with the first error message, or the operation result
     * when it has none; more bills give a result form listing every message.
     */
    private Boolean operateResultHandle(BeforeDoOperationEventArgs args, OperationResult operationResult, Integer totalCount, AbstractOperate operate){
        if(!operationResult.isSuccess()){
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult,"soecadm_appremcoll");
            // The title is built from the total count, the localized operation name and 0; only
            // the form for several bills uses it.
            String titleMessage = CommonErrorMsgUtils
                    .getPartSuccessMsg(totalCount, operate.getOperateName().getLocaleValue(), 0);
            List<ValidateResult> validateErrorList = operationResult.getValidateResult().getValidateErrors();
            // Flattens every error info of every validate result into one message list, keeping
            // their order.
            List<String> errorMsgList= validateErrorList.stream()
                    .flatMap(validateError -> validateError.getAllErrorInfo().stream().map(OperateInfo::getMessage))
                    .collect(Collectors.toList());
            if(1 == totalCount && errorMsgList.isEmpty()){
                this.getView().showOperationResult(operationResult);
            }else if(1 == totalCount){
                this.getView().showTipNotification(errorMsgList.get(0));
            }else{
                FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam(titleMessage, errorMsgList, false);
                this.getView().showForm(showParameter);
            }
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 校验实际生效日期，存在校验不通过的单据时提示确认，确认后将这些单据标记为终止登记
     * @param args 操作前事件对象
     */
    private void confirmFinishRemHandle(BeforeDoOperationEventArgs args, DynamicObject[] appRemCollList, AbstractOperate operate) {
        AppRemCollDomainService appRemCollDomainService = new AppRemCollDomainService();
        // Builds date-validation DTOs from all selected bills. A null or empty response list lets
        // multi_finish proceed unchanged.
        List<DateValidateDTO> dateValidateDTOList = appRemCollDomainService.generateDateValidateDto(Arrays.asList(appRemCollList));
        IDateValidateApplicationService iDateValidateApplicationService = new DateValidateApplicationServiceImpl();
        List<ResponseDTO<?>> responseDTOList = iDateValidateApplicationService.secondFormHandle(dateValidateDTOList);
        if(CollectionUtils.isEmpty(responseDTOList)){
            return;
        }
        // The first failure supplies the confirm text; the ids of all failures are gathered only
        // if at least one failure exists.
        ResponseDTO<?> failDTO = responseDTOList.stream().filter(dto -> !dto.getSuccess()).findFirst().orElse(null);
        if(Objects.nonNull(failDTO)){
            //提示弹窗
            String isConfirm = this.getPageCache().get("is_form_confirm");
            // First pass: failing responses carry the bill id as their result. These ids are
            // cached as JSON under appRemCollBillIdList for confirmCallBack, then the user is
            // asked and the operation is cancelled.
            if(StringUtils.isEmpty(isConfirm)){
                //获取校验不通过单据的id
                List<Long> longList = responseDTOList.stream().filter(dto -> !dto.getSuccess()).map(responseDTO -> (Long)responseDTO.getResult()).collect(Collectors.toList());
                this.getPageCache().put("appRemCollBillIdList", SerializationUtils.toJsonString(longList));

                this.getView().showConfirm(failDTO.getMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("form_finish",this));
                args.setCancel(true);
            }else{
                // Second pass: is_form_confirm is removed either way, so the next multi_finish
                // validates again. "0" cancels; any other value runs operate_finish.
                if("0".equals(isConfirm)){
                    //点否，直接取消
                    this.getPageCache().remove("is_form_confirm");
                    args.setCancel(true);
                }else {
                    //点是，直接正常完成
                    this.getPageCache().remove("is_form_confirm");
                    OperationResult operationResult = this.getView().invokeOperation("operate_finish");
                    this.operateResultHandle(args, operationResult, appRemCollList.length, operate);
                }
            }
        }
    }

    /**
     * For both callback ids, the answer is stored in the page cache and multi_finish is reinvoked;
     * beforeDoOperation then reads the stored answer instead of asking again. Any result other
     * than Yes counts as no.
     */
    @Override
    public void confirmCallBack( MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals("finish",messageBoxClosedEvent.getCallBackId())) {
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                this.getPageCache().put("is_confirm", "1");
                this.getView().invokeOperation("multi_finish");
            }else{
                this.getPageCache().put("is_confirm", "0");
                this.getView().invokeOperation("multi_finish");
            }
        }
        if (HRStringUtils.equals("form_finish",messageBoxClosedEvent.getCallBackId())) {
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                // On Yes, the bills that failed date validation are loaded again and saved with
                // isterminatereg true before the rerun. Example: a cached "[5,9]" marks bills 5
                // and 9.
                Object obj = this.getPageCache().get("appRemCollBillIdList");
                log.info("AppRemCollBillList.confirmCallBack enter yes, appRemCollBillIdList is -> {}", obj);

                String appRemCollBillIdList = (String)obj;
                if(!HRStringUtils.isEmpty(appRemCollBillIdList)){
                    // The JSON is read back as a raw List and its elements are used as ids for the
                    // query.
                    List<Long> longList = (List<Long>)SerializationUtils.fromJsonString(appRemCollBillIdList, List.class);
                    DynamicObject[] appRemColls = AppRemCollRepository.getInstance().queryByAppRemCollId(longList);
                    for(DynamicObject appRemColl : appRemColls){
                        appRemColl.set("isterminatereg", Boolean.TRUE);
                    }
                    AppRemCollRepository.getInstance().save(appRemColls);
                }

                this.getPageCache().put("is_form_confirm", "1");
            }else{
                this.getPageCache().put("is_form_confirm", "0");
            }
            // Reinvoked after either answer, so the second pass of confirmFinishRemHandle sees
            // is_form_confirm.
            this.getView().invokeOperation("multi_finish");
        }
    }

    /**
     * Picks the notification from the operation key: save gives one message and any key containing
     * finish gives another, each formatted with operateName. The list is refreshed in every case.
     */
    private void handleSuccess(String operateName, String operateKey) {

        if(HRStringUtils.equals("save", operateKey)){
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002","AnnouncementBaseList_0","sihc-soecadm-formplugin",new Object[0]),operateName));
        }
        if(operateKey.contains("finish")){
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("\u4efb\u514d\u534f\u4f5c\u5df2\u5b8c\u6210\u3002","AppRemCollBillList_0","sihc-soecadm-formplugin",new Object[0]),operateName));
        }
        this.getView().invokeOperation("refresh");
    }

}
