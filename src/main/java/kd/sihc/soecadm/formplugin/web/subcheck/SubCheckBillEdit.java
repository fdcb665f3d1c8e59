/*
 * Edit page for one sub-check bill. Before the form opens, it loads the record for the primary key
 * and form, picks view or edit status from activitystatus and the openfromrec parameter, and
 * builds the caption. Before every operation, it stores the conobs label and versitexplan joined
 * into conobssplice. After a successful completeverifiy, it releases the lock, switches to view
 * and refreshes. It also registers itself as the upload listener of the attachment panel.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.domain.subcheck.service.SubCheckService;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;
import kd.sihc.soecadm.common.enums.ActivityLayoutEnum;
import kd.sihc.soecadm.common.utils.StringJoinUtils;

/**
 * @description 凡提必核单据编辑插件
 */
public class SubCheckBillEdit extends HRCoreBaseBillEdit implements UploadListener {
  private static final Log logger = LogFactory.getLog(SubCheckBillEdit.class);

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Registered here so upload events from the "attachmentpanelap" panel reach this plugin as its
    // UploadListener.
    AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanelap");
    attachmentPanel.addUploadListener(this);
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs args) {

    BillShowParameter parameter = (BillShowParameter)args.getFormShowParameter();
    String formId = args.getFormShowParameter().getFormId();

    //如果openfromrec参数不为空，需要替换为对应的单据版块，才能查出对应数据
    if (parameter.getCustomParam("openfromrec") != null) {
      // The mapped formId is then used for the query and for the area lookup that builds the
      // caption.
      formId = ActivityLayoutEnum.getActivityKey(formId);
    }

    //查询数据
    DynamicObject subCheck = SubCheckService.getInstance().queryOneData((Long) parameter.getPkId(), formId);
    if (subCheck != null) {
      //活动状态不为0时改成查看
      String status = subCheck.getString("activitystatus");
      if (!"0".equals(status)) {
        parameter.setStatus(OperationStatus.VIEW);
        //查看状态下释放修改锁
        if (parameter.getCustomParam("openfromrec") == null) {
          // Runs only without openfromrec, so formId here is still the unmapped form id. The lock
          // key is form id, "modify" and the pk string.
          MutexHelper.release(formId, "modify", parameter.getPkId().toString());
        }
      }
      // This runs after the view check, so openfromrec always wins over a non-0 status. The modify
      // lock is therefore not released above.
      if (parameter.getCustomParam("openfromrec") != null) {//带openfromrec参数打开时 改成编辑
        parameter.setStatus(OperationStatus.EDIT);
      }

      // For example, area name X and fullname Y give the caption "X-Y" through the localized
      // "%s-%s" pattern.
      String areaName = SubCheckAreaEnum.getEnumByEntityNum(formId).getAreaName();
      String fullName = subCheck.getString("fullname");
      String caption = String.format(ResManager.loadKDString("%s-%s", "SubCheckFormPlugin_8", "sihc-soecadm-formplugin", new Object[0]),areaName,fullName);
      parameter.setCaption(caption);
    }
  }


  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    //组装影响任免和备注信息
    DynamicObject dataEntity = getModel().getDataEntity();
    // This runs before every operation, not only save, so conobssplice always follows the current
    // conobs and versitexplan.
    String conobs = dataEntity.getString("conobs");
    String versitexplan = dataEntity.getString("versitexplan");
    // Code "B" becomes the localized "影响任免" label and is then joined with the versitexplan text by
    // StringJoinUtils.
    conobs = convertConObs(conobs);
    dataEntity.set("conobssplice",StringJoinUtils.getInstance().getJoinStr(new String[]{conobs,versitexplan}) );
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    // The operation key is matched exactly as spelled, "completeverifiy".
    if ("completeverifiy".equals(operateKey)) {
      boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
      if (success) {//操作成功 才会执行后续操作
        // The lock is released only on success. A failed completeverifiy leaves the page editable
        // and still locked.
        MutexHelper.release(getView());//释放锁
        getView().setStatus(OperationStatus.VIEW);//页面状态改为查看
        getView().invokeOperation("refresh");//重刷界面
      }
    }
  }

  /**
   * Only "A" and "B" are mapped to labels. Null or any other value is returned unchanged.
   */
  private String convertConObs(String conobs) {
    if ("A".equals(conobs)) {
      conobs = ResManager.loadKDString("不影响任免", "ISubCheckCommonOp_0", "sihc-soecadm-opplugin" ,new Object[0]);
    }
    if ("B".equals(conobs)) {
      conobs = ResManager.loadKDString("影响任免", "ISubCheckCommonOp_1", "sihc-soecadm-opplugin" ,new Object[0]);
    }
    return conobs;
  }
}
