/*
 * Drives the basic-information section of a registration form: it reacts to field changes,
 * restricts which employees the "employee" picker offers, and fills or clears the external-person
 * fields. Visibility, mandatory-field rules, field clearing and cross-validation are handed to the
 * shared form service. The external-person lookup runs once both name and telephone are filled. It
 * keeps two page-cache entries: the serialized lookup result under "outper" and the field that
 * triggered it under "outpername". confirmCallBack reads both entries when a dialog with callback
 * id "confirm" closes. Attachments travel in both directions: stored files on the external-person
 * record are copied into the panel through temporary URLs, and after a successful operation the
 * panel's files are uploaded to that record if it has none.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 荐免基本情况模块插件
 *  
 */
public class AppRemInfoModulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AppRemRegConstants {

    /**
     * 荐免外部人员service
     */
    private static final AppRemPersonExternalService appRemPersonExternalService =
        ServiceFactory.getService(AppRemPersonExternalService.class);
    
    /**
     * Shared form service that applies visibility and mandatory rules, clears dependent fields and
     * cross-checks the chosen employee against their assignment records.
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE =
        ServiceFactory.getService(AppRemRegFormService.class);

    /**
     * LOG
     */
    private static final Log LOG = LogFactory.getLog(AppRemInfoModulePlugin.class);

    /**
     * Attachment file service that saveAsTempFile uses to read the bytes of stored external-person
     * attachments.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Temporary file cache that holds the copies of external-person attachments which the panel
     * shows before the bill is saved.
     */
    private static final TempFileCache tempFileCache =
        CacheFactory.getCommonCacheFactory().getTempFileCache();

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker opens a tree list form and registers this plugin as its listener, so
        // beforeF7Select can add its employee filters every time the picker opens.
        PersonEdit fieldEdit = getView().getControl("employee");
        fieldEdit.addBeforeF7SelectListener(this);
        fieldEdit.setTreeFormId("soebs_employeetreelist");
        fieldEdit.setPersonEntityName("hrpi_empf7redlistvague");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //荐免人员带入外部人员
        final Object dynamicObject = getView().getModel().getDataEntity().get("appremper");
        if (dynamicObject != null) {
            DynamicObject outPerDynObj = null;
            if (dynamicObject instanceof DynamicObject) {
                outPerDynObj = appRemPersonExternalService.queryOne(((DynamicObject) dynamicObject).getLong("id"));
            } else if (dynamicObject instanceof Long) {
                outPerDynObj = appRemPersonExternalService.queryOne((Long) dynamicObject);
            }
            if (outPerDynObj != null) {
                setOutSidInfo(outPerDynObj);
            }
        }
        // The success notice is driven by a custom show parameter; the page-cache flag and the
        // removal of the parameter make it appear only on the first bind, not on later re-binds of
        // the same page.
        final String isSucess = (String) getView().getFormShowParameter().getCustomParam("isSucess");
        final String isSucessCache = getView().getPageCache().get("isSucess");
        if (!HRStringUtils.isEmpty(isSucess) && HRStringUtils.isEmpty(isSucessCache)) {
            getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "AppRemInfoModulePlugin_5", "sihc-soecadm-formplugin", new Object[0]));
            getView().getFormShowParameter().getCustomParams().remove("isSucess");
            getView().getPageCache().put("isSucess", "isSucess");
        }
        // 是否复制新增记录
        boolean isAddRecord = (boolean) this.getModel().getValue("isaddrecord");
        if (isAddRecord) {
            // 复制新增时固定隐藏荐免编号
            getView().setVisible(Boolean.FALSE, "motionpre");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        // Each case reacts to one field and resets the fields that depend on it, so stale values
        // from an earlier choice never stay with the new one.
        switch (name) {
            case "persource":
                //评荐人员来源
                // 荐免人员非任必须填写
                getView().setVisible(Boolean.FALSE, "emptypromptflex");
                APP_REM_REG_FORM_SERVICE.accRemTypeSetVisMust(getView());
                // 是否委会内（IsAcrPersonnel）任职荐免必须填写
                APP_REM_REG_FORM_SERVICE.setIsAcrMustInput(this.getView());
                String perSource = (String) this.getModel().getValue("persource");
                // Source "0" leaves the category empty for the user to choose; any other source
                // fixes the category to "1".
                if ("0".equals(perSource)) {
                    // 非本单位人员，评荐类别必填 否
                    this.getModel().setValue("appremtype", null);
                } else {
                    this.getModel().setValue("appremtype", "1");
                }
                // 清空员工的值，不显示提示信息
                this.getModel().setValue("employee", null);
                // 清空外部人员信息
                this.getView().getModel().setValue("outpername", "");
                this.getView().getModel().setValue("telephone", "");
                this.getModel().deleteEntryData("ientryentity");
                this.getModel().deleteEntryData("rentryentity");
                this.getModel().deleteEntryData("aentryentity");
                this.getModel().deleteEntryData("centryentity");
                this.cleanOutPerInfo();
                // 清空是否委会内人员的值
                this.getView().getModel().setValue("isacrpersonnel", null);
                break;
            case "appremtype":
                //评荐类别
                    // 荐免人员非任必须填写
                getView().setVisible(Boolean.FALSE, "emptypromptflex");
                // Dependent fields are cleared only when a category was already set, so choosing a
                // category for the first time does not wipe fields that were filled earlier.
                if (evt.getChangeSet()[0].getOldValue() != null) {
                    // 清空相关字段
                    APP_REM_REG_FORM_SERVICE.setFieldsNull(getView());
                }
                // 荐免人员非任必须填写
                APP_REM_REG_FORM_SERVICE.accAppRemTypeSetVisMust(getView());
                // 是否委会内（IsAcrPersonnel）任职荐免必须填写
                APP_REM_REG_FORM_SERVICE.setIsAcrMustInput(this.getView());
                this.getView().getModel().setValue("isacrpersonnel", null);
                // 清空职位变化类型
                this.getView().getModel().setValue("positionchangetype", null);

                // An employee chosen earlier is checked again against the new category, because
                // categories "0" and "2" accept only cadres.
                DynamicObject employeeDyn = (DynamicObject)this.getView().getModel().getDataEntity()
                    .getDynamicObject("employee");
                // 处理是否干部字段
                if (employeeDyn != null) {
                    long employeeId = employeeDyn.getLong("id");
                    String appremType = (String)this.getModel().getValue("appremtype");
                    // For example, switching the category to "2" while a non-cadre employee is
                    // selected clears the employee; with category "1" no check is made.
                    if (HRStringUtils.equals("0", appremType) || HRStringUtils.equals("2", appremType)) {
                        // 当评荐类别为行政荐免、职员转职荐免时，校验人员是否为干部
                        boolean isCadre = PersonExternalService.isCadre(employeeId);
                        if (!isCadre) {
                            // 非干部人员，清空所选员工
                            showIsCadreErrors(appremType);
                            // Returning leaves the method; nothing follows the switch, so this has
                            // the same effect as break.
                            return;
                        }
                    } 
                }
                break;
            case "appremmethod":
                //评荐方式
                // 荐免人员非任必须填写
                APP_REM_REG_FORM_SERVICE.accAppRemTypeSetVisMust(getView());
                //兼职类别
                this.getModel().setValue("apostpattern", null);
                break;
            case "outpername":
                //外部人员姓名
                this.getView().getPageCache().put("outpername", "1");
                // False means the name and phone matched a person inside the organisation while
                // the bill is in status "A"; the entered name is then removed.
                boolean result = setOutPerInfo();
                if (!result) {
                    this.getModel().setValue("outpername", null);
                }
                break;
            case "telephone":
                //手机号码
                this.getView().getPageCache().put("outpername", "2");
                boolean result2 = setOutPerInfo();
                if (!result2) {
                    this.getModel().setValue("telephone", null);
                }
                break;
            case "employee":
                // 人员被修改
                // 清空所有组织架构字段和该字段
                APP_REM_REG_FORM_SERVICE.setFieldsNull(getView());
                DynamicObject perDynObj =
                    this.getView().getModel().getDataEntity().getDynamicObject("employee");
                if (perDynObj != null) {
                    long employeeId = perDynObj.getLong("id");
                    // The employee record is read as a map, and its "person_id" value is cast to
                    // Long to fill hrperson.
                    Map<String, Object> employee = PersonExternalService.getEmployee(employeeId);
                    Long personId = (Long)employee.get("person_id");
                    this.getView().getModel().setValue("hrperson", personId);
                    // 根据员工ID获取首要信息
                    final Map<String, Object> primaryEmp =
                        AppRemHRPIService.getPrimaryEmpposorgrelWithEmployeeId(employeeId);
                    // With no primary assignment the method only logs and returns, so hrperson is
                    // set while cmpempout and depemp stay cleared.
                    if (primaryEmp == null) {
                        LOG.error("primaryEmp is null");
                        return;
                    }
                    Long cmpEmpId = (Long)primaryEmp.get("cmpemp_id");
                    Long depEmpId = (Long)primaryEmp.get("depemp_id");
                    this.getView().getModel().setValue("cmpempout", cmpEmpId);
                    this.getView().getModel().setValue("depemp", depEmpId);
                    // 检测选择的员工ID、任职经历ID、与工作经历ID的关系
                    boolean result3 =
                        APP_REM_REG_FORM_SERVICE.crossValidate(this.getView(), perDynObj, personId, cmpEmpId, depEmpId);
                    if (result3) {
                        this.getView().getModel().setValue("employee", null);
                        return;
                    }
                }
                break;
            case "birthyear":
                // 年龄
                this.setAge();
                break;
            default:
                break;
        }
    }

    @ExcludeGeneratedReport
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String resultValue = messageBoxClosedEvent.getResultValue();
        // Cancel clears the field named by the cached flag: "1" clears the name, while any other
        // value (including a missing flag) clears the telephone.
        if ("confirm".equals(callBackId) && "Cancel".equals(resultValue)) {
            String outName = (String)this.getView().getPageCache().get("outpername");
            if ("1".equals(outName)) {
                this.getView().getModel().setValue("outpername", "");
            } else {
                this.getView().getModel().setValue("telephone", "");
            }
        } else if ("confirm".equals(callBackId) && "Yes".equals(resultValue)) {
            String outPer = (String)this.getView().getPageCache().get("outper");
            if (StringUtils.isNotEmpty(outPer)) {
                DynamicObject outPerDyn = (DynamicObject)SerializationUtils.deSerializeFromBase64(outPer);
                setOutSidInfo(outPerDyn);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Copying runs only after a successful operation on a form whose person source is "1". The
        // operation must also put the external person's primary key into the "outsiders" option
        // variable.
        if (afterDoOperationEventArgs.getOperationResult() != null
            && afterDoOperationEventArgs.getOperationResult().isSuccess()
            // 当人员来源为本单位人员时。在荐免登记分录上添加了外部人员时按照外部人员附件的逻辑进行复制到本单位人员上。
            && "1".equals(getModel().getValue("persource"))) {
            AbstractOperate source = (AbstractOperate)afterDoOperationEventArgs.getSource();
            if (source.getOption().containsVariable("outsiders")) {
                String outsiders = source.getOption().getVariableValue("outsiders");
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson",
                    outsiders, "attachmentpanelap", false);
                // If the external-person record already has attachments, they are kept and nothing
                // is copied over them.
                if (!attachments.isEmpty()) {// 外部人员上已有附件，不用复制
                    return;
                }
                AttachmentPanel attachmentPanel =
                    this.getControl("attachmentpanelap");
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                // Each panel entry is rebound to the external-person record: lastModified is
                // cleared, the download URL is decoded once here and again inside
                // getPathfromDownloadUrl to get a stored path, and the entity and key are
                // replaced. If the path conversion fails, the failure is logged and the entry is
                // still uploaded with the values set before the failure.
                attachmentData.forEach((attach) -> {
                    try {
                        attach.put("lastModified", null);
                        // 先从临时路径上复制到当前提交人路径上
                        attach.put("url", getPathfromDownloadUrl(
                            java.net.URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
                        // 更新个参数
                        attach.put("entityNum", "soecs_appremperson");
                        attach.put("billPkId", outsiders);// 修改附件上绑定的主键id
                    } catch (IOException exception) {
                        LOG.info("AppRemRegSubmitOp.afterExecuteOperationTransaction.attachmentData:{}", exception);
                    }
                });
                AttachmentServiceHelper.upload("soecs_appremperson", outsiders, "attachmentpanelap", attachmentData);
            }
        }
        // This part runs after every operation, whatever its result or person source; only "save"
        // refreshes the view.
        AbstractOperate source = (AbstractOperate)afterDoOperationEventArgs.getSource();
        if ("save".equals(source.getOperateKey())) {
            // 刷新界面
            this.getView().updateView();
        }
    }

    @Override
    public void  beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        // The same tree list form as in registerListener is forced here, so every opening of the
        // picker uses it.
        beforeF7SelectEvent.getFormShowParameter().setFormId("soebs_employeetreelist");
        // 是否复制新增记录
        boolean isAddRecord = (boolean) this.getModel().getValue("isaddrecord");
        // New records get the full filter: a current, fully initialised, active employee with an
        // active current assignment and a labour-relation class of 1010 or 1020. Copy-add records
        // are filtered only on the labour-relation class.
        if (!isAddRecord){
            // 根据当前的事件 beforeF7Select，获取F7控件的集合，根据 员工、非员工过滤
            QFilter currentFilter = new QFilter("iscurrentversion","=","1");
            QFilter initFinishFilter = new QFilter("initstatus","=","2");
            QFilter dataStatusFilter = new QFilter("datastatus","=","1");
            QFilter cFilter = new QFilter("businessstatus","=","1");
            QFilter lastFilter = new QFilter("hrpi_empposorgrel.businessstatus","=","1");
            QFilter notFindFilter = new QFilter("hrpi_empposorgrel.iscurrentversion","=","1");
            notFindFilter.and("laborreltype.laborreltypecls","in", new Long[]{1010L, 1020L});
            currentFilter.and(initFinishFilter).and(dataStatusFilter);
            currentFilter.and(cFilter).and(lastFilter).and(notFindFilter);
            beforeF7SelectEvent.addCustomQFilter(currentFilter);
            // 评荐类别为行政荐免（0）、职员转职荐免（2），提供干部人员查询
            String appremType = (String)this.getModel().getValue("appremtype");
            // Categories "0" and "2" also limit the picker to cadre employee ids, which matches
            // the cadre check done when the category changes.
            if (HRStringUtils.equals("0", appremType) || HRStringUtils.equals("2", appremType)) {
                List<Long> cadreEmployeeIds = AppRemHRPIService.getCadreEmployeeIds();
                QFilter idFilter = new QFilter("id", "in", cadreEmployeeIds);
                beforeF7SelectEvent.addCustomQFilter(idFilter);
            }
        }else{
            beforeF7SelectEvent.addCustomQFilter(new QFilter("laborreltype.laborreltypecls","in", new Long[]{1010L, 1020L}));
        }
    }

    /**
     * 根据出生日期计算年龄
     */
    private void setAge() {
        Date birthDate = (Date)this.getModel().getValue("birthyear");
        if (birthDate == null) {
            return;
        }
        // Age is the difference between calendar years only, so someone born 30 years before the
        // current year gets 30 even if their birthday has not yet come.
        int nowYear = HRDateTimeUtils.getYear(new Date());
        int birthYear = HRDateTimeUtils.getYear(birthDate);
        this.getModel().setValue("age", (nowYear - birthYear));
    }

    /**
     * 设置外部人员信息
     */
    private boolean setOutPerInfo() {
        String outPerName =
            this.getView().getModel().getDataEntity().getString("outpername");
        String telephone =
            this.getView().getModel().getDataEntity().getString("telephone");
        // 当姓名、手机号其中一个发生更新，且另外一个值不存在时，不进行外部人员查询
        if (StringUtils.isEmpty(outPerName) || StringUtils.isEmpty(telephone)) {
            return  true;
        }
        final Pair<Boolean, DynamicObject> innerAndOutSid =
            appRemPersonExternalService.queryWithIsExistInnerPerson(outPerName, telephone);
        DynamicObject outPerDynObj = innerAndOutSid.getRight();
        // The result is cached in serialized form so that confirmCallBack can restore it after a
        // "Yes" answer.
        String outPer = SerializationUtils.serializeToBase64(outPerDynObj);
        this.getView().getPageCache().put("outper", outPer);
        String billStatus = (String)this.getView().getModel().getValue("billstatus");
        // A match with an organisation member blocks the entry only while the bill status is "A";
        // in any other status the external fields are filled from the right-hand record.
        if (innerAndOutSid.getLeft() && "A".equals(billStatus)) {
            // 若根据姓名、手机号查询到外部人员库存在人员，则根据姓名带出该外部人员，用户不可编辑修改 。
            // 若根据姓名、手机号查询到是组织内人员时，提示：
            // “***”为组织内人员（**可输入姓名、手机号）。请确认姓名或手机号是否正确。
            String format = String.format(Locale.ROOT,ResManager.loadKDString("“%s”为组织内人员，请确认姓名或手机号是否正确。","AppRemInfoModulePlugin_1", "sihc-soecadm-formplugin", new Object[0]), outPerName);
            this.getView().showTipNotification(format);
            return false;
        }
        setOutSidInfo(outPerDynObj);
        return true;
    }

    /**
     * 清空外部人员信息
     */
    private void cleanOutPerInfo(){
        // Blanks the six personal fields that setOutSidInfo fills from an external record; name
        // and telephone are cleared separately by the caller.
        this.getView().getModel().setValue("comname", "");
        this.getView().getModel().setValue("gender", "");
        this.getView().getModel().setValue("birthyear", "");
        this.getView().getModel().setValue("age", "");
        this.getView().getModel().setValue("nation", "");
        this.getView().getModel().setValue("higedu", "");
    }

    private void setOutSidInfo(DynamicObject outPerDynObj) {
        // 若根据姓名、手机号查询到外部人员库存在人员，则根据姓名带出该外部人员，用户不可编辑修改 。
        if (outPerDynObj != null) {
            // The eight fields are copied one to one from the external record.
            this.getView().getModel().setValue("outpername", outPerDynObj.get("name"));
            this.getView().getModel().setValue("telephone", outPerDynObj.get("telephone"));
            this.getView().getModel().setValue("comname", outPerDynObj.get("comname"));
            this.getView().getModel().setValue("gender", outPerDynObj.get("gender"));
            this.getView().getModel().setValue("birthyear", outPerDynObj.get("birthyear"));
            this.getView().getModel().setValue("age", outPerDynObj.get("age"));
            this.getView().getModel().setValue("nation", outPerDynObj.get("nation"));
            this.getView().getModel().setValue("higedu", outPerDynObj.get("higedu"));
            // 同时带出外部人员信息的附件，并自动同步到新的附件控件中，用户可编辑修改，修改后不会同步回外部人员信息。
            AttachmentPanel attachmentPanel =
                this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            // External attachments are brought in only when the panel is empty, so files the user
            // already added are never replaced.
            if (attachmentData.isEmpty()) {
                this.setOutSideAttachmentPanel(outPerDynObj);
            }
        } else {
            // 若未查询到外部人员，则所有字段空白，附件清空
            AttachmentPanel attachmentPanel =
                this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            // With no external record, every attachment is removed from the panel; the panel stays
            // editable unless the form is open in view status.
            for (Map<String, Object> attachmentDatum : attachmentData) {
                // 移除附件记录
                attachmentPanel.remove(attachmentDatum);
            }
            final OperationStatus status = this.getView().getFormShowParameter().getStatus();
            this.getView().setEnable(!OperationStatus.VIEW.equals(status), "attachmentpanelap");
        }
    }

    /**
     * 根据外部人员，溯源附件，设置附件控件
     */
    @ExcludeGeneratedReport
    private void setOutSideAttachmentPanel(DynamicObject outPerDynObj) {
        if (outPerDynObj != null) {
            // Loads the stored attachments of the external record from its own attachment panel.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soecs_appremperson",
                outPerDynObj.getPkValue(), "attachmentpanelap", false);
            // With no stored attachments, the panel is emptied and made editable so the user can
            // add files.
            if (attachments.isEmpty()) {
                // 若未查询到外部人员附件，则附件清空
                AttachmentPanel attachmentPanel =
                    this.getControl("attachmentpanelap");
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                for (Map<String, Object> attachmentDatum : attachmentData) {
                    // 移除附件记录
                    attachmentPanel.remove(attachmentDatum);
                }
                // 允许编辑附件控件
                this.getView().setEnable(Boolean.TRUE, "attachmentpanelap");
            } else {
                AttachmentPanel attachmentPanel =
                    this.getControl("attachmentpanelap");
                // Each stored file is copied to a temporary URL under a fresh
                // "rc-upload-<millis>-<0..99>" uid. It is bound to the current entity with
                // billPkId "0", because the bill may not have a key yet.
                List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());
                for (Map<String, Object> attachment : attachments) {
                    Map<String, Object> newAttachment = new HashMap<>(16);
                    String url = (String)attachment.get("url");
                    String name = (String)attachment.get("name");
                    String tempUrl = saveAsTempFile(url, name);
                    newAttachment.put("url", tempUrl);
                    newAttachment.put("uid",
                        "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100));
                    newAttachment.put("name", name);
                    newAttachment.put("size", attachment.get("size"));
                    newAttachment.put("status", attachment.get("status"));
                    newAttachment.put("entityNum", getView().getEntityId());
                    newAttachment.put("billPkId", "0");
                    newAttachments.add(newAttachment);
                }
                // The copied files are uploaded to the panel, which is then made read-only so they
                // match the external record.
                attachmentPanel.upload(newAttachments);
                // 带出外部人员附件后，附件控件设为只读
                this.getView().setEnable(Boolean.FALSE, "attachmentpanelap");
            }
        }
        // The panel is refreshed even when the record is null, so earlier changes to it are shown.
        this.getView().updateView("attachmentpanelap");
    }

    /**
     * 复制附件的逻辑
     */
    @ExcludeGeneratedReport
    private String saveAsTempFile(String url, String name) {
        // Takes the text after "download.do?path="; a URL without that marker has no element at
        // index 1, and the lookup throws ArrayIndexOutOfBoundsException.
        String path = url.split("download.do\\?path=")[1];
        InputStream inputStream = fileService.getInputStream(path);
        // The copy lives in the temporary cache for 7200 seconds and comes back as a relative URL.
        String tempUrl = tempFileCache.saveAsUrl(name, inputStream, 7200);
        String address = RequestContext.get().getClientFullContextPath();
        // A context path without a trailing slash gets one before the relative URL is appended, so
        // the two parts never run together.
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    /**
     * 获取文件路径
     */
    @ExcludeGeneratedReport
    private String getPathfromDownloadUrl(String url) throws IOException {
        // Takes the text after the first "path=", decodes it again and normalises it with
        // FilePathUtil for the "attach" area.
        String path = StringUtils.substringAfter(url, "path=");
        path = java.net.URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * 人员为非干部时，清空所选员工
     */
    private void showIsCadreErrors(String appremType) {
        // Only the employee is cleared; the category parameter plays no part and no message is
        // shown.
        this.getModel().setValue("employee", null);
    }
}
