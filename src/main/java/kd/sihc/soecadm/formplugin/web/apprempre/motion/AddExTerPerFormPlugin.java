/*
 * Backs a dialog for entering an external person into appointment records. Editing the birth year
 * recomputes age. Editing name or telephone looks the pair up through AppRemPersonExternalService,
 * and either fills the form from a stored record or clears the edited field when the pair belongs
 * to an in-organization person. After a successful "confim" operation it checks the name and phone
 * against the parent view's entity through MotionPreService and then checks a permission. It then
 * builds a new soecs_appremperson object from the form fields, saves it, hands the returned id to
 * the parent view and closes. The three service fields are static and shared by every instance of
 * the plugin.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * desc: 添加外部人员表单插件类
 *
 **/
public class AddExTerPerFormPlugin extends AbstractFormPlugin {

    /**
     * Helper bound to entity soecs_appremperson; here it is only used to create an empty object of
     * that entity, which is filled and saved on confirmation.
     */
    private static final HRBaseServiceHelper ourServiceHelper = new HRBaseServiceHelper("soecs_appremperson");
    private static final AppRemPersonExternalService appRemPersonExternalService = ServiceFactory.getService(AppRemPersonExternalService.class);
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String property = args.getProperty().getName();
        if("birthyear".equals(property)){
            Object newValue =  args.getChangeSet()[0].getNewValue();
            // Clearing the birth year clears age as well, so no stale age remains beside an empty
            // birth year; only the first entry of the change set is read.
            if(newValue==null) {
                this.getModel().setValue("age",null);
                return;
            }
            Date birthYearDate = (Date) newValue;
            // Age is the plain difference of calendar years in the system time zone, ignoring
            // month and day: a birth date anywhere in year Y with the current year Y+34 gives 34,
            // even before the birthday has passed.
            LocalDate birthDate = birthYearDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            int birthYear = birthDate.getYear();
            int year = LocalDate.now().getYear();
            this.getModel().setValue("age",(year-birthYear));
        }else if (HRStringUtils.equals("name",property)||HRStringUtils.equals("telephone",property)){
            //如果是 姓名和电话源头的话就要触发校验了
            //先校验
           boolean noInnerMatch = setOutPerInfo();
           // setOutPerInfo returns false only when the name-phone pair matches an in-organization
           // person; the field just edited is then cleared so that pair cannot be kept.
           if(!noInnerMatch){
               //这是一个内部人员
               getModel().setValue(property,null);
           }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Runs only after a successful operation keyed "confim"; other operations and failed
        // results leave the form untouched.
        if(operationResult != null && operationResult.isSuccess() && "confim".equals(operateKey)){

            //新增外部人员时的姓名和电话，不能与会议中的进入的姓名和电话一致
            Boolean check_result = MOTIONPRE_SERVICE.checkNamePhone(this.getView().getParentView().getEntityId(),
                    ((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue() ,
                    String.valueOf(this.getModel().getValue("telephone")),this.getView());
            // A true result from checkNamePhone stops here, so no record is created and the dialog
            // stays open.
            if(check_result) {
                return;
            }

            //点击确定后即保存 ,校验权限
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm",
                    "soecs_appremperson", "4715a0df000000ac"); //外部人员修改权限
            // Without the permission the user sees an error naming the current operation and
            // nothing is saved.
            if(!hasPerm) {
                getView().showErrorNotification(ResManager
                        .loadKDString("无任免人员的“%s”权限，请联系管理员。", "AddExTerPerFormPlugin_2", "sihc-soecadm-formplugin",
                                new Object[] {formOperate.getOperateName()}));
                return;
            }
            //所有校验OK了则自动创建一个外部人员信息数据
            DynamicObject ourDynObj = ourServiceHelper.generateEmptyDynamicObject();
            // name and comname are read as OrmLocaleValue and stored as their current-locale text;
            // the remaining fields are copied as their raw model values.
            ourDynObj.set("name",((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue());
            ourDynObj.set("telephone",this.getModel().getValue("telephone"));
            ourDynObj.set("comname",((OrmLocaleValue)this.getModel().getValue("comname")).getLocaleValue());
            ourDynObj.set("gender",this.getModel().getValue("gender"));
            ourDynObj.set("birthyear",this.getModel().getValue("birthyear"));
            ourDynObj.set("age",this.getModel().getValue("age"));
            ourDynObj.set("nation",this.getModel().getValue("nation"));
            ourDynObj.set("higedu",this.getModel().getValue("higedu"));
            // The id returned by the service is the value the parent view receives; the dialog
            // closes only after handing it back.
            Long appRemPerId = appRemPersonExternalService.saveOrUpdate(ourDynObj);
            this.getView().returnDataToParent(appRemPerId);
            //执行完后关闭
            this.getView().close();
        }
    }

    //根据姓名和电话取外部人员数据
    private boolean setOutPerInfo() {
        // Reads from the data entity, so the value written by the property change that triggered
        // this call is already visible.
        String outPerName = this.getView().getModel().getDataEntity().getString("name");
        String telephone = this.getView().getModel().getDataEntity().getString("telephone");
        // Both fields must be filled before any lookup; with either one empty the method reports
        // no inner match and changes nothing.
        if(StringUtils.isEmpty(outPerName) || StringUtils.isEmpty(telephone)){
            //姓名或者电话为空直接结束
            return true;
        }
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soecadm",
                "soecs_appremperson", "47150e89000000ac"); //外部人员查看权限
        // Without the lookup permission the query is skipped and the result is also reported as no
        // inner match, leaving the form unchanged.
        if(!hasPerm){
            //无权限
            return true;
        }
        Pair<Boolean, DynamicObject> innerAndOutSid =
                appRemPersonExternalService.queryWithIsExistInnerPerson(outPerName, telephone);
        DynamicObject outPerDynObj = innerAndOutSid.getRight();
        // Left is true when the pair belongs to an in-organization person: a tip names the person
        // and false is returned without filling any field.
        if (innerAndOutSid.getLeft()) {
            String format = String.format(Locale.ROOT,ResManager.loadKDString(
                    "“%s”为组织内人员，请确认姓名或手机号是否正确。", "AppRemInfoModulePlugin_1",
                    "sihc-soecadm-formplugin"), outPerName);
            this.getView().showTipNotification(format);
            return false;
        }
            // Otherwise the right-hand record is passed on to fill the form.
            setOutSidInfo(outPerDynObj);
        return true;
    }

    public void setOutSidInfo(DynamicObject outPerDynObj) {
        // A null record means nothing was found and the form keeps what was typed; otherwise eight
        // fields, including name and telephone themselves, are overwritten with the stored values.
        if(outPerDynObj != null){
            //设置外部人员信息
            this.getView().getModel().setValue("name", outPerDynObj.get("name"));
            this.getView().getModel().setValue("telephone",outPerDynObj.get("telephone"));
            this.getView().getModel().setValue("comname",outPerDynObj.get("comname"));
            this.getView().getModel().setValue("gender",outPerDynObj.get("gender"));
            this.getView().getModel().setValue("birthyear",outPerDynObj.get("birthyear"));
            this.getView().getModel().setValue("age",outPerDynObj.get("age"));
            this.getView().getModel().setValue("nation",outPerDynObj.get("nation"));
            this.getView().getModel().setValue("higedu",outPerDynObj.get("higedu"));
        }
    }
}
