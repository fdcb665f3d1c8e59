/*
 * Runs a confirmation dialog opened over a motion bill. When the dialog's enter operation
 * succeeds, it submits the parent bill. Only if that submit succeeds does it start a push-down
 * task whose mapping is chosen by the operate_radio value. It then hands "btn_enter" back to the
 * parent and closes. The parent view is used both for the submit call and as the source of the
 * bill data, so the dialog must be opened from that bill. The three static services are created
 * once for the class and shared by every instance.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soebs.business.application.impl.maprel.MapRelServiceImpl;
import kd.sihc.soebs.business.application.maprel.IMapRelService;
import kd.sihc.soebs.business.domain.repository.common.CommonRepository;
import kd.sihc.soebs.business.domain.service.ICommonDomainService;
import kd.sihc.soebs.business.domain.service.impl.CommonDomainServiceImpl;
import kd.sihc.soebs.common.constants.dto.response.MapRelHandleResVal;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegOperateService;
import kd.sihc.soecadm.business.domain.pre.PreDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.task.motion.MotionPushDownTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class MotionSubmitFormPlugin extends AbstractFormPlugin {

    private static final IMapRelService mapRelService = new MapRelServiceImpl();

    private static final ICommonDomainService commonDomainService = new CommonDomainServiceImpl();

    private static final MotionPushDownTask MOTION_PUSH_DOWN_TASK = ServiceFactory.getService(MotionPushDownTask.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //控制到岗管理单选按钮的显示
        boolean isShowAppRemRegOption = (Boolean) this.getView().getFormShowParameter().getCustomParam("is_show_appremreg");
        // The flag comes from a Boolean custom parameter that is unboxed, so the opener has to
        // supply is_show_appremreg; its value alone drives the visibility of the radioapprem
        // control.
        this.getView().setVisible(isShowAppRemRegOption,"radioapprem");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the dialog's own btn_enter, after it has itself succeeded, triggers the parent
        // submit; other operations and failed ones pass through untouched.
        if("btn_enter".equals(operateKey) && args.getOperationResult().isSuccess()){
            //先提交父页面，提交成功后再进行下推操作
            OperationResult operationResult = this.getView().getParentView().invokeOperation("submit");
            // A null result from the parent submit is neither shown nor acted on, so the dialog
            // simply stays open.
            if(Objects.nonNull(operationResult)){
                if(operationResult.isSuccess()){
                    // The bill is read from the parent after the submit, so the push-down works on
                    // the submitted bill.
                    DynamicObject billObject = this.getView().getParentView().getModel().getDataEntity(true);
                    String operateMode = (String) this.getModel().getValue("operate_radio");
                    // attachHandle runs before any dispatch, including when the mode is neither 1
                    // nor 2 and no task is dispatched.
                    PreDomainService.attachHandle(billObject);
                    // Mode 1 dispatches with the APP_MOT_DEM_MAP mapping code and mode 2 with
                    // APP_MOT_APPREM_MAP; the second argument is null in both.
                    if("1".equals(operateMode)){
                        MOTION_PUSH_DOWN_TASK.dispatchRuleTask(MapNumEnum.APP_MOT_DEM_MAP.getCode(),null, billObject);
                    }else if("2".equals(operateMode)){
                        MOTION_PUSH_DOWN_TASK.dispatchRuleTask(MapNumEnum.APP_MOT_APPREM_MAP.getCode(),null, billObject);
                    }

                    this.getView().returnDataToParent("btn_enter");
                    this.getView().close();
                }else {
                    // On a failed submit the parent's result is shown in this dialog, and the
                    // dialog stays open for another attempt.
                    this.getView().showOperationResult(operationResult);
                }
            }
        }
    }

    /**
     * Looks up the mapping result for the bill's billno under the mapping chosen by operateMode,
     * then writes the target objects. Any mode other than 1 or 2 leaves the response null, so
     * nothing is done; the same holds for a failed response or an empty pair list. Each pair holds
     * a target form key on the left and the objects for it on the right.
     */
    public void mapRelHandle(DynamicObject billObject,String operateMode) {
        ResponseDTO<MapRelHandleResVal> responseDTO = null;
        if("1".equals(operateMode)){
            responseDTO = mapRelService.getMappingObjList(MapNumEnum.APP_MOT_DEM_MAP.getCode(), billObject.getString("billno"));
        }else if("2".equals(operateMode)){
            responseDTO = mapRelService.getMappingObjList(MapNumEnum.APP_MOT_APPREM_MAP.getCode(), billObject.getString("billno"));
        }
        if (responseDTO != null && responseDTO.getSuccess()) {
            MapRelHandleResVal resVal = responseDTO.getResult();
            List<Pair<String, List<DynamicObject>>> tgtFormObjPairList = resVal.getTgtFormObjPairList();
            if (CollectionUtils.isEmpty(tgtFormObjPairList)) {
                return;
            }
            // Mode 1 only inserts; mode 2 also saves each inserted object through the registration
            // operate service.
            if("1".equals(operateMode)){
                // 直接插入目标对象
                tgtFormObjPairList.forEach(tgtFormObjPair -> commonDomainService.insertDynamicObject(tgtFormObjPair.getRight(), tgtFormObjPair.getLeft()));
            }else {
                // 插入后重新查询目标对象并逐个执行保存操作
                List<Long> tgtIds = tgtFormObjPairList.stream()
                        .flatMap(tgtFormObjPair -> {
                            commonDomainService.insertDynamicObject(tgtFormObjPair.getRight(), tgtFormObjPair.getLeft());
                            return tgtFormObjPair.getRight().stream()
                                    .map(obj -> obj.getLong("id"));
                        }).collect(Collectors.toList());
                // Ids from every pair are reloaded under the first pair's form key; get(0) is
                // reached only after the empty check above.
                List<DynamicObject> dynamicObjects = CommonRepository.selectByIdList(tgtIds, tgtFormObjPairList.get(0).getLeft());
                // A new operate service is built for each object, and save runs on the freshly
                // loaded copies rather than on the inserted instances.
                dynamicObjects.forEach(obj -> new AppRemRegOperateService().invokeSave(obj));
            }
        }
    }
}
