/*
 * Applies one set of target organisation and position values to a batch of appointment and removal
 * collection records, whose ids arrive in the form's "id" custom parameter. When the page is
 * created, the records are loaded and their values fill the form. Field changes then cascade
 * between company, department, position, job, grade and level, using two page-cache flags so that
 * a written-back field does not clear the field that wrote it. Lookups for these fields are
 * narrowed by permission and by the current selections. After the form's own operation succeeds,
 * the entered values are copied onto every loaded record and the same operation key is run on them
 * as a batch. Attachments are then stored on the first record.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.domain.hdtc.ExtFieldsAssignService;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.hdtc.PropConstants;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.PropUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements both listener interfaces so that registerListener can attach this one instance to the
 * basedata fields and to the attachment panel.
 */
public class InputAppRemCollZMPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Created once per class and shared by all instances; it supplies the configured dismissal
     * position ("dismisspost") and dismissal job ("dismissposi") read in getParamConfig.
     */
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);
    /**
     * Shared helper that copies extended fields in both directions: from a record into the page in
     * afterCreateNewData, and from the page into a record in executeOperate.
     */
    private static final ExtFieldsAssignService extFieldsAssignService = new ExtFieldsAssignService();

    /**
     * Hooks beforeF7Select to the seven lookup fields it filters, and afterRemove to the
     * attachment panel; the casts require these controls to be basedata edits and an attachment
     * panel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit company = (BasedataEdit) getView().getControl("tcompany");
        company.addBeforeF7SelectListener(this);
        BasedataEdit position = (BasedataEdit) getView().getControl("tposition");
        position.addBeforeF7SelectListener(this);
        BasedataEdit aStdPosition = (BasedataEdit) getView().getControl("tstposition");
        aStdPosition.addBeforeF7SelectListener(this);
        BasedataEdit job = (BasedataEdit) getView().getControl("tjob");
        job.addBeforeF7SelectListener(this);
        BasedataEdit department = (BasedataEdit) getView().getControl("tdepartment");
        department.addBeforeF7SelectListener(this);
        BasedataEdit jobGrade = (BasedataEdit) getView().getControl("tjobgrade");
        jobGrade.addBeforeF7SelectListener(this);
        BasedataEdit jobLevel = (BasedataEdit) getView().getControl("tjoblevel");
        jobLevel.addBeforeF7SelectListener(this);
        AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Keeps dependent fields consistent: changing job, position or standard position resets grade
     * and level and presets them when only one option remains. Choosing a position writes its
     * department back, while changing company or department clears the fields below it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("tjob".equals(name)) {
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            setJobLevelAndGradeDefaultValue();
        } else if ("tposition".equals(name)) {
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            getModel().getDataEntity().getDynamicObject("tdepartment");
            // Example: choosing a position whose admin org is D sets flag 2 and then sets the
            // department to D. The department branch sees the flag, removes it and keeps the
            // position. If the pattern is "1" or no company is set, it writes back D's company
            // under flag 1, and the company branch consumes that flag and returns.
            DynamicObject tPosition = getModel().getDataEntity().getDynamicObject("tposition");
            // the department is written back from the position, so its change handler must keep the position;
            // an unchanged department raises no change, so the flag is removed after
            getView().getPageCache().put("IS_WRITE_BACK_2", "1");
            getModel().setValue("tdepartment", Objects.isNull(tPosition)?null:tPosition.getDynamicObject("adminorg"));
            getView().getPageCache().remove("IS_WRITE_BACK_2");
            // With no position there is no department to derive a company from, so the company is
            // cleared under flag 1, which stops the company branch from clearing department and
            // position again.
            if (Objects.isNull(tPosition)){
                getView().getPageCache().put("IS_WRITE_BACK_1", "1");
                getModel().setValue("tcompany", null);
            }
            setJobLevelAndGradeDefaultValue();
        } else if ("tcompany".equals(name)) {
            // Flag 1 marks a company change made by this plugin; it is consumed here so that only
            // a user's change clears department and position.
            String isWriteBack1 = getView().getPageCache().get("IS_WRITE_BACK_1");
            if (isWriteBack1!=null){
                getView().getPageCache().remove("IS_WRITE_BACK_1");
                return;
            }
            getModel().setValue("tdepartment", null);
            getModel().setValue("tposition", null);
        }  else if ("tdepartment".equals(name)) {
            String isWriteBack2 = getView().getPageCache().get("IS_WRITE_BACK_2");
            if (isWriteBack2==null){
                getModel().setValue("tposition", null);
                getModel().setValue("tstposition", null);
            }else{
                getView().getPageCache().remove("IS_WRITE_BACK_2");
            }
            DynamicObject aCompany = getModel().getDataEntity().getDynamicObject("tcompany");
            DynamicObject aOrg = getModel().getDataEntity().getDynamicObject("tdepartment");
            // Pattern "1" is the position pattern, whose company always follows the department;
            // for the other patterns the company is filled from the department only while it is
            // still empty.
            if("1".equals(getModel().getValue("tpostpattern")) || aCompany==null){
                // the company is written back from the department, so its change handler must keep the department
                getView().getPageCache().put("IS_WRITE_BACK_1", "1");
                if(aOrg!=null){
                    getModel().setValue("tcompany", aOrg.getDynamicObject("company"));
                }
                getView().getPageCache().remove("IS_WRITE_BACK_1");
            }
            // Only a chosen department can drive the preset; a cleared department leaves the
            // current values in place.
            if(aOrg!=null){
                getParamConfig(aOrg);
            }
        } else if ("tpostpattern".equals(name)) {
            // Reads the first change set entry only, taking its old and new pattern codes to
            // decide which field to clear.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            String positionKey = newValue == null ? "" : getPositionKey(newValue);
            // Example: switching from "0" to "2" clears "tstposition", the field of pattern "0",
            // so the previous pattern's value is not kept alongside the job field used by the new
            // pattern.
            if (HRStringUtils.isNotEmpty(positionKey) && StringUtils.isNotEmpty(oldValue)) {
                // clear the position field of the previous post pattern
                getModel().setValue(getPositionKey(oldValue), null);
            }
            DynamicObject aOrg = getModel().getDataEntity().getDynamicObject("tdepartment");
            getParamConfig(aOrg);
        } else if ("tstposition".equals(name)) {
            getModel().setValue("tjobgrade", null);
            getModel().setValue("tjoblevel", null);
            setJobLevelAndGradeDefaultValue();
        }
    }

    /**
     * Presets a value from the output-parameter configuration for the current pattern; any pattern
     * other than "0" or "2" gets no preset. The value set here fires propertyChanged again, which
     * resets grade and level.
     */
    private void getParamConfig(DynamicObject pOrg){
        String pPostPattern = (String) getModel().getValue("tpostpattern");
        // standard position: preset the configured dismissal position if the department offers it
        if ("0".equals(pPostPattern)){
            if (ObjectUtils.isEmpty(pOrg)) {
                return;
            }
            DynamicObject pstPosition = (DynamicObject) outParamConfigService.getConfigParamVal("dismisspost");
            // A configured entry whose "enable" is "0" is ignored, and so is a missing entry.
            if (ObjectUtils.isNotEmpty(pstPosition) && !"0".equals(pstPosition.getString("enable"))){
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(pOrg.getLong("boid"));
                // The configured standard position is applied only if it is among the standard
                // positions of the department, found by the department's boid.
                if (ObjectUtils.isNotEmpty(standardPositionIds) && standardPositionIds.contains(pstPosition.getLong("id"))){
                    getModel().setValue("tstposition", pstPosition);
                }
            }
        }
        // job: preset the configured dismissal job
        else if("2".equals(pPostPattern)){
            DynamicObject pJob = (DynamicObject) outParamConfigService.getConfigParamVal("dismissposi");
            // Unlike pattern "0", the job preset does not depend on the department, so it is
            // applied even when no department is chosen.
            if (ObjectUtils.isNotEmpty(pJob) && !"0".equals(pJob.getString("enable"))){
                getModel().setValue("tjob", pJob);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("tcompany".equals(name)) {
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");

            // Limits companies to admin orgs whose type standard is one of the two listed ids.
            QFilter adminOrgTypeQFilter = new QFilter("orgtype.adminorgtypestd.id", "in",
                    ImmutableList.of(1010L, 1020L));
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            beforeF7SelectEvent.addCustomQFilter(adminOrgTypeQFilter);

        }
        else if ("tdepartment".equals(name)) {
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");

            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);

            DynamicObject aCompany = getModel().getDataEntity().getDynamicObject("tcompany");
            // Without a company, departments are limited only by permission. With one, they must
            // belong to the company or one of its sub-orgs, found from the company's boid. If that
            // lookup is empty, no company filter is added.
            if(aCompany != null){
                Long aCompanyId = aCompany.getLong("boid");
                List<Map<String, Object>> result = AuthorityExternalService.batchGetAllSubOrg(ImmutableList.of(aCompanyId));
                if (ObjectUtils.isNotEmpty(result)) {
                    List<Object> collect = result.stream().map(stringObjectMap -> stringObjectMap.get("orgId")).collect(Collectors.toList());
                    QFilter filter = new QFilter("company", "in", collect);
                    beforeF7SelectEvent.addCustomQFilter(filter);
                }
            }

        } else if ("tstposition".equals(name)) {
            DynamicObject aOrg = getModel().getDataEntity().getDynamicObject("tdepartment");
            // Standard positions are limited to those of the chosen department; with no department
            // the lookup is left unfiltered.
            if (Objects.nonNull(aOrg)){
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(aOrg.getLong("boid"));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
        } else if ("tposition".equals(name)) {
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        } else if ("tjob".equals(name)) {
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("tjoblevel".equals(name)) {
            JobSelectDomainService.handleJobLevelF7SelectEvt(this.getView(),beforeF7SelectEvent);
        } else if ("tjobgrade".equals(name)) {
            JobSelectDomainService.handleJobGradeF7SelectEvt(this.getView(),beforeF7SelectEvent);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setEnable(Boolean.FALSE, "name", "rpositionname");
        DynamicObject[] appRemCollDOArr = this.getAppRemCollDOArr();
        if (appRemCollDOArr == null) {
            return;
        }
        // The removal target fields stay visible only if at least one record is of the REMOVE
        // type; an empty array hides them.
        boolean isRemoveExists = Arrays.stream(appRemCollDOArr).anyMatch(appRemCollDO -> AppRemTypeEnum.REMOVE.getNumber().equals(appRemCollDO.getString("type")));
        if (!isRemoveExists) {
            this.getView().setVisible(Boolean.FALSE, "t_flex");
        }
        List<DynamicObject> propList = extFieldsAssignService.getPropByEntityIdAndIsv(PropConstants.LOGICENTITYID_APPREMCOLL);
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            getModel().setValue("name", appRemCollDO.getString("fullname"));
            getModel().setValue("rpositionname", appRemCollDO.getString("rpositionname"));
            getModel().setValue("effectdate", appRemCollDO.get("effectdate"));
            getModel().setValue("dispbatchnumber", appRemCollDO.get("dispbatchnumber"));
            // Copies the extended fields from the record into the page's data entity, the reverse
            // of the direction used in executeOperate.
            extFieldsAssignService.assignExtFieldWithDynamicObjects(appRemCollDO, getModel().getDataEntity(true), propList);
            // Basedata fields are set from each record's stored ids, in the order company,
            // department, pattern, then the position and job fields.
            getModel().setValue("tcompany", appRemCollDO.getLong(PropUtils.getIdDot("tcompany")));
            getModel().setValue("tdepartment", appRemCollDO.getLong(PropUtils.getIdDot("tdepartment")));
            getModel().setValue("tpostpattern", appRemCollDO.getString("tpostpattern"));
            getModel().setValue("tposition", appRemCollDO.getLong(PropUtils.getIdDot("tposition")));
            getModel().setValue("tstposition", appRemCollDO.getLong(PropUtils.getIdDot("tstposition")));
            getModel().setValue("tjob", appRemCollDO.getLong(PropUtils.getIdDot("tjob")));
            getModel().setValue("tjobgrade", appRemCollDO.getLong(PropUtils.getIdDot("tjobgrade")));
            getModel().setValue("tjoblevel", appRemCollDO.getLong(PropUtils.getIdDot("tjoblevel")));
            getModel().setValue("tcadrecategory", appRemCollDO.getLong(PropUtils.getIdDot("tcadrecategory")));
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        setAttachmentHandle();
    }

    // shows the stored attachments of a single record in the attachment panel
    private void setAttachmentHandle(){
        // When exactly one record is open, stored attachments are added to the panel's current
        // list unless their uid is already shown. Rebinding after a failed operation therefore
        // does not duplicate entries. With several records only the panel's own list is rebound.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        if (ids.size() == 1){
            Long id = (Long)ids.get(0);
            List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments("soecadm_appremcoll", id, "attachmentpanel", true);
            List<Object> shownUids = attachmentDataList.stream().map(d -> d.get("uid")).collect(Collectors.toList());
            attachmentDatas.stream().filter(d -> !shownUids.contains(d.get("uid"))).forEach(attachmentDataList::add);
        }
        attachmentPanel.bindData(attachmentDataList);
    }

    @ExcludeGeneratedReport
    @Override
    public void afterRemove(UploadEvent evt){
        UploadListener.super.afterRemove(evt);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        // Storage is touched only for a single open record and only for the first removed entry.
        // An entry without a "uid" is left alone in storage.
        if (ids.size() == 1){
            Long id = (Long)ids.get(0);
            Object[] urls = evt.getUrls();
            if (((LinkedHashMap) urls[0]).containsKey("uid")){
                // removes an already stored attachment from the record
                Object uid = ((LinkedHashMap) urls[0]).get("uid");
                AttachmentServiceHelper.remove("soecadm_appremcoll", id, uid);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate)afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        this.executeOperate(operate);
    }

    /**
     * Returns an empty array, not null, when no ids were passed, so callers loop zero times.
     * Otherwise all listed records are loaded together.
     */
    private DynamicObject[] getAppRemCollDOArr() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        if (CollectionUtils.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        return AppRemCollRepository.getInstance().loadDynamicObjectArray(ids.toArray());
    }

    // presets job grade and job level when exactly one option is available
    @ExcludeGeneratedReport
    private void setJobLevelAndGradeDefaultValue() {
        // Example: a grade range of exactly one id, such as [42], sets grade 42. An empty range or
        // a range of two or more ids clears the grade, and the level is handled the same way.
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(this.getView());
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(this.getView());
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            getModel().setValue("tjobgrade", jobGradeF7Range.get(0));
        } else {
            getModel().setValue("tjobgrade", null);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            getModel().setValue("tjoblevel", jobLevelF7Range.get(0));
        } else {
            getModel().setValue("tjoblevel", null);
        }
    }

    /**
     * Applies the form to all records and runs the triggering operation's key on them as one batch
     * against "soecadm_appremcoll". The result goes back to the parent with the operation's name
     * and key, and is also shown on this page.
     */
    private void executeOperate(AbstractOperate operate) {
        List<DynamicObject> propList = extFieldsAssignService.getPropByEntityIdAndIsv(PropConstants.LOGICENTITYID_APPREMCOLL);
        DynamicObject[] appRemCollDOArr = this.getAppRemCollDOArr();
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            // copies the entered values onto each selected record
            appRemCollDO.set("fullname", getModel().getValue("name"));
            appRemCollDO.set("rpositionname", getModel().getValue("rpositionname"));
            appRemCollDO.set("effectdate",getModel().getValue("effectdate"));
            appRemCollDO.set("dispbatchnumber", getModel().getValue("dispbatchnumber"));
            appRemCollDO.set("tcompany", getModel().getValue("tcompany"));
            appRemCollDO.set("tdepartment", getModel().getValue("tdepartment"));
            appRemCollDO.set("tpostpattern", getModel().getValue("tpostpattern"));
            appRemCollDO.set("tposition", getModel().getValue("tposition"));
            appRemCollDO.set("tstposition", getModel().getValue("tstposition"));
            appRemCollDO.set("tjob", getModel().getValue("tjob"));
            appRemCollDO.set("tjobgrade", getModel().getValue("tjobgrade"));
            appRemCollDO.set("tjoblevel", getModel().getValue("tjoblevel"));
            appRemCollDO.set("tcadrecategory", getModel().getValue("tcadrecategory"));

            // Extended fields are copied only when the entity defines any.
            if (CollectionUtils.isNotEmpty(propList)) {
                extFieldsAssignService.assignExtFieldWithDynamicObjects(getModel().getDataEntity(true), appRemCollDO, propList);
            }

            // A registered implementation of the transfer extension point can adjust each record
            // after the standard fields are set. Without one, the empty default implementation
            // leaves the record as it is.
            PluginProxy<InputPageObjectTransferService> pluginProxy =  PluginProxy.create(new InputPageObjectTransferService() {}, InputPageObjectTransferService.class,
                    "kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService#transfer");
            pluginProxy.callReplaceIfPresent(transferPlugin -> {
                transferPlugin.transfer(getModel().getDataEntity(), appRemCollDO);
                return null;
            });
        }
        String operateKey = operate.getOperateKey();
        OperateOption option = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, "soecadm_appremcoll", appRemCollDOArr, option);
        getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult, "operateName", operate.getOperateName().getLocaleValue(), "operateKey", operateKey));
        getView().showOperationResult(operationResult);
        // Attachments are stored only after the batch succeeds, and before the view closes,
        // because uploadAttachments reads the panel. On failure the page stays open and the panel
        // is rebound.
        if (operationResult.isSuccess()){

            uploadAttachments();

            this.getView().close();
        }else {
            setAttachmentHandle();
        }
    }

    /**
     * Maps a pattern code to the form field that holds its target: "0" to standard position, "1"
     * to position, "2" to job. Any other code gives an empty string.
     */
    private String getPositionKey(String postPattern) {
        String positionKey = "";
        switch (postPattern) {
            case "0":
                positionKey = "tstposition";
                break;
            case "1":
                positionKey = "tposition";
                break;
            case "2":
                positionKey = "tjob";
                break;
            default:
                break;
        }
        return positionKey;
    }

    // moves the panel's temporary files to the file service and stores them on the first record
    private void uploadAttachments(){
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        // Only the first record's id is used, so with several selected records the attachments are
        // stored on that one alone.
        if (ids.isEmpty()){
            return;
        }
        Long id = (Long)ids.get(0);

        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        for (Map<String, Object> attachmentDatum : attachmentData) {
            String filePath = AttachmentServiceHelper.saveTempToFileService(attachmentDatum.get("url").toString(), "soecadm",
                    "soecadm_appremcoll", id , attachmentDatum.get("name").toString());
            // Each entry's temporary url is replaced by its saved path before the upload, so the
            // stored attachment refers to the file service copy.
            attachmentDatum.put("url", filePath);
        }
        AttachmentServiceHelper.upload("soecadm_appremcoll",id, "attachmentpanel", attachmentData);
    }

}
