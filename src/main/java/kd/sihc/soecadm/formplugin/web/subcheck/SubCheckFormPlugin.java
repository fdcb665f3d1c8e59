/*
 * Electronic form for one sub-check record. preOpenForm sets the caption and switches to view when
 * activitystatus is not "0". beforeBindData locks records that are not WAIT, stores the
 * appremregid parameter and shows the dynamic forms. beforeDoOperation handles "dosave" and
 * "docheck": each rereads the record's status through SubCheckService before saving the dynamic
 * fields. "docheck" additionally validates required items and completes the check itself.
 * beforeClosed marks the modifier fields as changed.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soecadm.business.application.service.subcheck.form.SubCheckFormService;
import kd.sihc.soecadm.business.domain.subcheck.service.SubCheckService;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckStatusEnum;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

/**
 * @description 凡提必核电子表单插件
 */
public class SubCheckFormPlugin extends AbstractFormPlugin {

  @Override
  public void preOpenForm(PreOpenFormEventArgs args) {
    BillShowParameter parameter = (BillShowParameter)args.getFormShowParameter();
    DynamicObject subCheck = SubCheckService.getInstance().getSubCheckById((Long)parameter.getPkId());
    if (subCheck != null) {

      String fullName = subCheck.getString("fullname");
      // For example, fullname Y yields the caption "凡提必核-Y".
      String caption = String.format(ResManager.loadKDString("凡提必核-%s", "SubCheckFormPlugin_3", "sihc-soecadm-formplugin", new Object[0]),fullName);
      parameter.setCaption(caption);
      //活动状态不为0时改成查看
      String status = subCheck.getString("activitystatus");
      if (!"0".equals(status)) {parameter.setStatus(OperationStatus.VIEW);}

    }
  }


  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);

    //获取凡提必核流程状态activitystatus
    //状态不为待处理则锁定
    String status = getView().getModel().getDataEntity(true).getString("activitystatus");
    if(!status.equals(SubCheckStatusEnum.WAIT.getValue())){
      // Besides view status, the save button and the checked item are hidden, so a non-WAIT record
      // offers neither action.
      getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
      getView().setVisible(false, new String[] {"bar_save"});
      getView().setVisible(false, new String[] {"checked"});
    }
    //设置自定义参数
    Long pkId = getView().getModel().getDataEntity(true).getLong("id");
    // The app id is looked up from this record's id and put on the show parameter before
    // showAllForm runs.
    Long appId = SubCheckService.getInstance().getAppId(pkId);
    getView().getFormShowParameter().setCustomParam("appremregid",appId);

    //展示界面所有动态表单
    SubCheckFormService.showAllForm(getView());
  }

  @Override
  public void afterCreateNewData(EventObject eve) {
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    FormOperate formOperate = (FormOperate) args.getSource();
    String operateKey = formOperate.getOperateKey();
    DynamicObject dataEntity = getView().getModel().getDataEntity(true);

    //保存
    if (operateKey.equals("dosave")) {
      //判断状态为已核查或已终止则拒绝保存
      Long id = dataEntity.getLong("id");
      // Status is read again through the service, not taken from the page model, so a record
      // completed or ended since opening is refused.
      DynamicObject subCheck = SubCheckService.getInstance().getSubCheckById(id);
      String status = subCheck.getString("activitystatus");
      if(status.equals(SubCheckStatusEnum.DONE.getValue())){
        getView().showErrorNotification(ResManager.loadKDString("仅待处理的单据允许%s。","SubCheckFormPlugin_1","sihc-soecadm-formplugin", formOperate.getOperateName()));
        return;
      }else if(status.equals(SubCheckStatusEnum.END.getValue())){
        getView().showErrorNotification(ResManager.loadKDString("任免登记已终止，无法保存。","SubCheckFormPlugin_4","sihc-soecadm-formplugin", new Object[0]));
        return;
      }

      //动态字段保存
      SubCheckFormService.saveForm(getView());

      //提示保存成功
      getView().showSuccessNotification(ResManager.loadKDString("保存成功。","SubCheckFormPlugin_7","sihc-soecadm-formplugin", new Object[0]));

      //设置修改人与修改时间
      updateModifyInfo();
    }

    //完成核查
    if (operateKey.equals("docheck")) {

      // Cancelled first, so every return below leaves the native operation cancelled and this
      // branch alone performs the check.
      args.setCancel(true);//取消单据原生操作
      //必填项判断
      String result = SubCheckFormService.checkForm(getView());
      if(! result.isEmpty()){
        getView().showErrorNotification(String.format(ResManager.loadKDString("请按要求完成%s。","SubCheckFormPlugin_0","sihc-soecadm-formplugin", new Object[0]),result));
        return;
      }

      //判断状态为已核查或已终止则拒绝执行完成核查
      Long id = dataEntity.getLong("id");
      DynamicObject subCheck = SubCheckService.getInstance().getSubCheckById(id);
      String status = subCheck.getString("activitystatus");
      if(status.equals(SubCheckStatusEnum.DONE.getValue())){
        getView().showErrorNotification(ResManager.loadKDString("仅待处理的单据允许%s。","SubCheckFormPlugin_5","sihc-soecadm-formplugin", formOperate.getOperateName()));
        return;
      }else if(status.equals(SubCheckStatusEnum.END.getValue())){
        getView().showErrorNotification(ResManager.loadKDString("任免登记已终止，无法%s。","SubCheckFormPlugin_6","sihc-soecadm-formplugin", formOperate.getOperateName()));
        return;
      }

      //保存表单
      SubCheckFormService.saveForm(getView());

      //完成核查
      SubCheckService.getInstance().doCheck(dataEntity);

      //提示完成核查
      getView().showSuccessNotification(ResManager.loadKDString("完成核查。","SubCheckFormPlugin_2","sihc-soecadm-formplugin", new Object[0]));

      //页面状态改为查看
      getView().getFormShowParameter().setStatus(OperationStatus.VIEW);

      //核查完成后刷新界面
      getView().invokeOperation("refresh");
    }
  }

  /**
   * 更新修改人与修改时间
   */
  private void updateModifyInfo() {
    // Stamps the current user id and the current time into the model during beforeDoOperation,
    // before the native save continues.
    getModel().setValue("modifier", RequestContext.get().getCurrUserId());
    getModel().setValue("modifytime", new Date());
  }

  @Override
  public void beforeClosed(BeforeClosedEvent event) {
    // Flags modifier and modifytime as business-changed on the data entity before the form closes.
    FormBizChangeUtils.setBizChanged(getModel().getDataEntity(), new String[] {"modifier","modifytime"});
  }
}
