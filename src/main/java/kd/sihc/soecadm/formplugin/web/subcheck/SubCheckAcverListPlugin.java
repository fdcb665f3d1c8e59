/*
 * List page for the "soecadm_reviewfile" records in the ARCVER sub-check area. Its getters hand
 * the area key, area popup name, list view and entity number to shared list logic in the base
 * class or interface. Row packaging, after-operation handling and bill opening are all passed to
 * that shared logic. When a child form closes, the list runs "refresh" so rows reflect any change
 * made in that form.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.common.constants.subcheck.SubCheckAreaEnum;

public class SubCheckAcverListPlugin extends HRCoreBaseBillList implements ISubCheckCommonList {
  private static final Log log = LogFactory.getLog(SubCheckAcverListPlugin.class);

  /**
   * Runs the base packaging first, then fills the combined conobssplice display value for the
   * packaged row.
   */
  @Override
  public void packageData(PackageDataEvent e) {
    super.packageData(e);
    setConobssplice(e);
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    // Passes this plugin in, so the shared handler can read the key, name, list view and entity
    // number defined below.
    doAfterDoOperation(afterDoOperationEventArgs, this);
  }

  @Override
  public String getOpKey() {
    return SubCheckAreaEnum.ARCVER.getAreaKey();
  }

  @Override
  public String getPopName() {
    return SubCheckAreaEnum.ARCVER.getAreaName();
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    getView().invokeOperation("refresh");
  }

  @Override
  public IListView getListView() {
    return (IListView)this.getView();
  }

  @Override
  public String getEntityNum() {
    return "soecadm_reviewfile";
  }

  @Override
  public void beforeShowBill(BeforeShowBillFormEvent e) {
    doBeforeShowBill(e);
  }

}
