/*
 * Plugin for the appointment/removal registration bill when it is filled from a motion, keeping
 * the appointment type, post and entry-row fields in line with the chosen motion and its post.
 * registerListener hooks the two lookups so that beforeF7Select can limit each one's choices.
 * afterLoadData and propertyChanged both call setComboItems to narrow the appremtype options by
 * motion type. Changing motionpre clears the dependent fields and fills them again. Changing the
 * post, employee, person source or appointment type rebuilds the single aentryentity row through
 * setAEntryEntity.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.motionpre;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * Description: 任免登记动议带出编辑页插件
 *
 */
public class AppRemRegMotionPreEditPlugin extends HRCoreBaseBillEdit implements AppRemRegConstants,
    BeforeF7SelectListener {

  /**
   * One shared form-service instance for every plugin instance, used here only to clear the bill's
   * fields when the motion changes.
   */
  private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);

  @Override
  public void registerListener(EventObject event) {
    super.registerListener(event);
    // Both lookups route their selection events to beforeF7Select below, which tells them apart by
    // property name.
    BasedataEdit motion = this.getControl("motionpre");
    motion.addBeforeF7SelectListener(this);
    BasedataEdit motionPosition = this.getControl("motpreposition");
    motionPosition.addBeforeF7SelectListener(this);
  }
  @Override
  public void afterCreateNewData(EventObject eventObject) {
    super.afterCreateNewData(eventObject);
    // On a new bill, motionmanage is copied from the external parameter config entry of the same
    // type.
    OutParamConfigService outParamConfigService = new OutParamConfigService();
    String motionmanage = (String)outParamConfigService.getConfigParamValByType("motionmanage");
    this.getModel().setValue("motionmanage",motionmanage);
  }

  @Override
  public void afterLoadData(EventObject eventObject) {
    super.afterLoadData(eventObject);

    // Bills whose source is "0" keep the full, editable appremtype list; for other sources the
    // loaded motion's type sets the restriction again, since combo items and enable state are not
    // kept with the data.
    String billSouce = (String) getModel().getValue("billsource");
    //单据来源不为0时，按动议类型控制任免类型
    if (!HRStringUtils.equals(billSouce, "0")) {
      DynamicObject motion = (DynamicObject) getModel().getValue("motionpre");
      if (!HRObjectUtils.isEmpty(motion)) {
        String motionType = motion.getString("motiontype");
        if (HRStringUtils.equals(motionType, "1")) {
          // Motion type "1" keeps only the items "0" and "1", dropping the removal option; type
          // "2" locks the field; any other type leaves it as it is.
          this.setComboItems(false);
        } else if (HRStringUtils.equals(motionType, "2")){
          getView().setEnable(Boolean.FALSE, "appremtype");
        }
      }
    }
    // Set on every load, whatever the source or motion.
    getModel().setValue("ismodify", true);

  }

  @Override
  public void propertyChanged(PropertyChangedArgs args) {
    super.propertyChanged(args);
    String propName = args.getProperty().getName();
    // A new motion invalidates everything taken from the old one, so the full type list is
    // restored, the fields are cleared, and the person source is reset to "0" before the new
    // motion is applied.
    if (HRStringUtils.equals("motionpre", propName)) {
      this.setComboItems(true);
      //清空数据
      APP_REM_REG_FORM_SERVICE.setFieldsNull(this.getView());
      this.getModel().setValue("motcandselmet",null);
      this.getModel().setValue("motpreposition",null);
      this.getModel().setValue("employee",null);
      this.getModel().setValue("persource",null);
      this.getModel().setValue("persource", "0");
      this.getModel().setValue("apprembatch",null);
      this.cleanOutPerInfo();
      this.getView().getModel().setValue("isacrpersonnel", null);

      // Both fields are unlocked first, so an empty motion leaves them editable, and only the
      // non-"1" branch locks them again.
      this.getView().setEnable(Boolean.TRUE, "appremtype", "persource");
      DynamicObject motion = (DynamicObject) this.getModel().getValue("motionpre");
      if (!HRObjectUtils.isEmpty(motion)) {
        String motionType = motion.getString("motiontype");
        if (HRStringUtils.equals(motionType, "1")){
          //带出动议的候选人选择方式
          this.getModel().setValue("motcandselmet", motion.get("motcandselmet"));
          //动议下只有一个岗位时自动带出并锁定
          Long motionId = motion.getLong("id");
          // Reads the post lookup entity for rows of this motion. For example, one matching row is
          // chosen and locked, while zero or two rows leave the post field open for manual choice.
          QFilter idFilter = new QFilter("motionpreid", "=", motionId);
          HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_motmeetpjf7");
          DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
          if (dys.length == 1) {
            long id = dys[0].getLong("id");
            this.getModel().setValue("motpreposition", id);
            this.getView().setEnable(Boolean.FALSE, "motpreposition");
          } else {
            this.getView().setEnable(Boolean.TRUE, "motpreposition");
          }
          //任免类型赋值为任职，并去掉免职选项
          this.getModel().setValue("appremtype", "1");
          this.setComboItems(false);
        } else {
          this.getModel().setValue("persource", "0");
          this.getModel().setValue("appremtype", "2");
          this.getView().setEnable(Boolean.FALSE, "appremtype", "persource");
        }

      }
    }else if(HRStringUtils.equals("motpreposition", propName) || HRStringUtils.equals("employee", propName)
            || HRStringUtils.equals("persource", propName)|| HRStringUtils.equals("appremtype", propName)){
      // Each of these four fields rebuilds the entry row from the currently selected post.
      this.setAEntryEntity();
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    String propName = beforeF7SelectEvent.getProperty().getName();
    //配置基础资料动态适配过滤
    if (HRStringUtils.equals("motionpre", propName)) {
      DynamicObject org = (DynamicObject) this.getModel().getValue("org");
      if (!HRObjectUtils.isEmpty(org)) {
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        beforeF7SelectEvent.addCustomQFilter(orgFilter);
      }
    } else if(HRStringUtils.equals("motpreposition", propName)){
      DynamicObject motion = (DynamicObject) this.getModel().getValue("motionpre");
      if (!HRObjectUtils.isEmpty(motion)) {
        Long motionId = motion.getLong("id");
        QFilter idFilter = new QFilter("motionpreid", "=", motionId);
        beforeF7SelectEvent.addCustomQFilter(idFilter);
      }
    }
  }
  /**
   * Blanks the outside-person fields with empty strings rather than null.
   */
  private void cleanOutPerInfo(){
    this.getView().getModel().setValue("outpername", "");
    this.getView().getModel().setValue("telephone","");
    this.getView().getModel().setValue("comname","");
    this.getView().getModel().setValue("gender","");
    this.getView().getModel().setValue("birthyear","");
    this.getView().getModel().setValue("age","");
    this.getView().getModel().setValue("nation","");
    this.getView().getModel().setValue("higedu","");
  }

  /**
   * Always discards all aentryentity rows and creates exactly one, so the fields below always
   * write to row 0. With no post selected, the row stays empty.
   */
  private void setAEntryEntity(){
    DynamicObject motionPosition = (DynamicObject) this.getModel().getValue("motpreposition");
    this.getModel().deleteEntryData("aentryentity");
    this.getModel().batchCreateNewEntryRow("aentryentity", 1);
    if (!HRObjectUtils.isEmpty(motionPosition)) {
      String motiontypemode = motionPosition.getString("motiontypemode");
      //干部类别
      if (HRStringUtils.equals(motiontypemode, "3")) {
        this.getModel().setValue("appremmethod", "0");
        DynamicObject cadreCategory = motionPosition.getDynamicObject("mcadrecategory");
        this.getModel().setValue("acadrecategory", cadreCategory, 0);
      } else {
        this.getModel().setValue("appremmethod", "1");
        this.getModel().setValue("apostpattern", motiontypemode);
        //标准岗位
        if (HRStringUtils.equals(motiontypemode, "0")) {
          this.getModel().setValue("acompany", motionPosition.get("mcompany"), 0);
          this.getModel().setValue("aorg", motionPosition.get("madminorg"), 0);
          this.getModel().setValue("astposition", motionPosition.get("mstposition"), 0);
        } else if (HRStringUtils.equals(motiontypemode, "1")) {
          this.getModel().setValue("aposition", motionPosition.get("mposition"), 0);
        } else {
          this.getModel().setValue("acompany", motionPosition.get("mcompany"), 0);
          this.getModel().setValue("aorg", motionPosition.get("madminorg"), 0);
          this.getModel().setValue("ajob", motionPosition.get("mjob"), 0);
        }
      }
    }
  }

  /**
   * Rebuilds the option list from scratch each time. With hasAll false the result is ["0","1"],
   * and with true it is ["0","1","2"], so a value of "2" already on the field has no matching
   * option once it is narrowed.
   */
  private void setComboItems(boolean hasAll) {
    ComboEdit appRemTypeEdit = (ComboEdit) this.getView().getControl("appremtype");
    ComboItem appRemItem = new ComboItem(new LocaleString(ResManager.loadKDString("任免", "AppRemRegMotionPreEditPlugin_0", "sihc-soecadm-formplugin", new Object[0])), "0");
    ComboItem appItem = new ComboItem(new LocaleString(ResManager.loadKDString("任职", "AppRemRegMotionPreEditPlugin_1", "sihc-soecadm-formplugin", new Object[0])), "1");
    ComboItem remItem = new ComboItem(new LocaleString(ResManager.loadKDString("免职", "AppRemRegMotionPreEditPlugin_2", "sihc-soecadm-formplugin", new Object[0])), "2");
    List<ComboItem> comboItems = new ArrayList(3);
    comboItems.add(appRemItem);
    comboItems.add(appItem);
    if (hasAll) {
      comboItems.add(remItem);
    }
    appRemTypeEdit.setComboItems(comboItems);
  }
}
