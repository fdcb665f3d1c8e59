/*
 * Runs the entry page for a batch of appointment and removal summary records whose ids arrive in
 * the show parameter "id". afterCreateNewData loads those records and fills two grids:
 * "entryentity" gets one row per person, and "tentryentity" gets target organization rows for the
 * records that need one. propertyChanged keeps each target row consistent, using page-cache flags
 * "IS_WRITE_BACK_1"/"IS_WRITE_BACK_2" plus the row index to tell code-driven changes from user
 * edits. For finish, beforeDoOperation and confirmCallBack run a confirm-then-retry loop through
 * the "is_confirm" cache key. After a successful page operation, executeOperate copies grid values
 * onto freshly loaded records, runs the backend operation, uploads attachments and closes the
 * page.
 */
package kd.sihc.soecadm.formplugin.web.appremcoll;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.service.appremcoll.AppRemCollApplicationServiceImpl;
import kd.sihc.soecadm.business.application.service.appremcoll.supply.AppRemCollDomainService;
import kd.sihc.soecadm.business.application.service.validate.IDateValidateApplicationService;
import kd.sihc.soecadm.business.application.service.validate.impl.DateValidateApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.domain.hdtc.ExtFieldsAssignService;
import kd.sihc.soecadm.business.domain.repository.appremcoll.AppRemCollRepository;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.hdtc.PropConstants;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;
import kd.sihc.soecadm.common.enums.personnelaffairs.AppRemTypeEnum;
import kd.sihc.soecadm.common.utils.CommonErrorMsgUtils;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;
import kd.sihc.soecadm.common.utils.PropUtils;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 任免汇总-录入页插件
 */
public class InputAppRemCollPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, UploadListener, TipsListener {

    /**
     * Written to only by confirmCallBack, to record the cached list of bill ids before they are
     * flagged.
     */
    private static final Log log = LogFactory.getLog(InputAppRemCollZRPlugin.class);
    
    /**
     * Resolved once per class load and shared by all page instances; getParamConfig reads the
     * configured default standard position ("dismisspost") and default job ("dismissposi") from
     * it.
     */
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);

    /**
     * Shared instance that supplies the extension field definitions for the summary logic entity,
     * both when rows are filled and when grid values are copied back to the records.
     */
    private static final ExtFieldsAssignService extFieldsAssignService = new ExtFieldsAssignService();

    /**
     * Maps a page operate key to the operation run against "soecadm_appremcoll" in executeOperate;
     * only "save" and "finish" are present, and "finish" runs "multi_finish" on the records.
     */
    private static final Map<String, String> OPERATE_MAP = new HashMap<>();

    static {
        OPERATE_MAP.put("save", "save");
        OPERATE_MAP.put("finish", "multi_finish");
    }
    
    /**
     * The three position fields of a target row; the post pattern picks exactly one of them, and
     * setTEntryFieldEnable keeps that one editable and locks the other two.
     */
    private final List<String> positionKeyList;

    public InputAppRemCollPlugin() {
        this.positionKeyList = Lists.newArrayList("tstposition", "tposition", "tjob");
    }

    @Override
    public void registerListener(EventObject e) {
        // Every target-row basedata field routes its F7 lookup to beforeF7Select so the choices
        // can be narrowed by permission and by the row's other fields.
        super.registerListener(e);
        // 调任信息-录入页--目标调配岗位事件
        BasedataEdit aCompany = this.getView().getControl("tcompany");
        aCompany.addBeforeF7SelectListener(this);
        aCompany.setF7BatchFill(false);
        BasedataEdit aOrg = this.getView().getControl("tdepartment");
        aOrg.addBeforeF7SelectListener(this);
        aOrg.setF7BatchFill(false);
        BasedataEdit aPosition = this.getView().getControl("tposition");
        aPosition.addBeforeF7SelectListener(this);
        aPosition.setF7BatchFill(false);
        // The standard position field keeps its default batch-fill setting; only its F7 listener
        // is added.
        BasedataEdit aStdPosition = this.getView().getControl("tstposition");
        aStdPosition.addBeforeF7SelectListener(this);
        BasedataEdit aJob = this.getView().getControl("tjob");
        aJob.addBeforeF7SelectListener(this);
        aJob.setF7BatchFill(false);
        BasedataEdit aJobLevel = this.getView().getControl("tjoblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        aJobLevel.setF7BatchFill(false);
        BasedataEdit aJobGrade = this.getView().getControl("tjobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        aJobGrade.setF7BatchFill(false);
        BasedataEdit appRemPer = this.getView().getControl("tappremper");
        appRemPer.addBeforeF7SelectListener(this);
        appRemPer.setF7BatchFill(false);
        // 提示事件监听
        AdvContainer advconAp = this.getView().getControl("advconap");
        advconAp.addTipsListener(this);
        Toolbar toolBar = this.getView().getControl("advcontoolbarap");
        toolBar.addTipsListener(this);
        // afterRemove hears the attachment panel only once registered
        this.getView().<AttachmentPanel>getControl("attachmentpanelap").addUploadListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // 获取组织列表
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("tentryentity");
        // 获取当前行索引
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("tentryentity");
        // 调任信息-录入页--目标调配岗位事件
        if ("tcompany".equals(name)) {
            // The organization F7 is opened with the struct project selector hidden, for both
            // company and department.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            // Companies are limited to the permitted admin organizations whose standard org type
            // id is 1010 or 1020.
            QFilter adminOrgTypeQFilter = new QFilter("orgtype.adminorgtypestd.id", "in", ImmutableList.of(1010L, 1020L));
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            beforeF7SelectEvent.addCustomQFilter(adminOrgTypeQFilter);
        } else if ("tdepartment".equals(name)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
            // 获取当前行公司Id
            DynamicObject aCompany = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("tcompany");
            // With no company on the row, only the permission filter applies and any permitted
            // department can be picked.
            if (aCompany != null) {
                Long aCompanyId = aCompany.getLong("boid");
                List<Map<String, Object>> result = AuthorityExternalService.batchGetAllSubOrg(ImmutableList.of(aCompanyId));
                // 判断非空
                if (ObjectUtils.isNotEmpty(result)) {
                    // Collects the "orgId" of each sub-organization so departments are restricted
                    // to those whose company is under the row's company.
                    List<Object> collect = result.stream().map(stringObjectMap -> stringObjectMap.get("orgId")).collect(Collectors.toList());
                    QFilter qFilter = new QFilter("company", "in", collect);
                    beforeF7SelectEvent.addCustomQFilter(qFilter);
                }
            }
        } else if ("tstposition".equals(name)) {
            // 调配岗位
            DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("tdepartment");
            // With no department on the row, standard positions are left unfiltered; otherwise
            // only the standard positions of that department's boid are offered.
            if (Objects.nonNull(aOrg)) {
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(aOrg.getLong("boid"));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
        } else if ("tposition".equals(name)) {
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        } else if ("tjob".equals(name)) {
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("tjoblevel".equals(name)) {
            JobSelectDomainService.handleCollJobLevelF7SelectEvt(this.getView(), currentRowIndex, beforeF7SelectEvent);
        } else if ("tjobgrade".equals(name)) {
            JobSelectDomainService.handleCollJobGradeF7SelectEvt(getView(), currentRowIndex, beforeF7SelectEvent);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取数据源数据
        DynamicObject[] appRemCollDOArr = this.getAppRemCollDOArr();
        // getAppRemCollDOArr returns an empty array rather than null when no ids were passed; in
        // that case the loops add nothing and "t_flex" ends up hidden.
        if (appRemCollDOArr == null) {
            return;
        }

        // 隐藏弹性域
        boolean isRemoveExists = Arrays.stream(appRemCollDOArr).anyMatch(appRemCollDO -> AppRemTypeEnum.REMOVE.getNumber().equals(appRemCollDO.getString("type")));
        // The panel is shown only if at least one record has the removal type; it may still be
        // hidden below when no target rows were built.
        if (!isRemoveExists) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"t_flex"});
        }

        // Keyed by record id; the value is unboxed per record in the loop, so an entry is expected
        // for every loaded id.
        Map<Long, Boolean> needTempPosition = (ServiceFactory.getService(AppRemCollApplicationServiceImpl.class))
                .isNeedTempPosition(appRemCollDOArr);
        // 转换数据
        TableValueSetter appRemTVS = new TableValueSetter();
        TableValueSetter tempPosTVS = new TableValueSetter();

        List<DynamicObject> propList = extFieldsAssignService.getPropByEntityIdAndIsv(PropConstants.LOGICENTITYID_APPREMCOLL);
        // 获取实体数据，用于判断字段是否存在
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            appRemTVS.addField("name", appRemCollDO.getString("fullname"))
                    .addField("number", appRemCollDO.getString("fullnumber"))
                    .addField("rpositionname", appRemCollDO.getString("rpositionname"))
                    .addField("apositionname", appRemCollDO.getString("apositionname"))
                    .addField("postype", appRemCollDO.getLong(PropUtils.getIdDot("postype")))
                    .addField("ismainpost", appRemCollDO.get("ismainpost"))
                    .addField("effectdate", appRemCollDO.get("effectdate"))
                    .addField("id", appRemCollDO.get("id"))
                    .addField("type", appRemCollDO.get("type"))
                    .addField("appremper", appRemCollDO.get("appremper"))
                    .addField("dispbatchnumber", appRemCollDO.get("dispbatchnumber"));

            // An extension property is copied only when both the grid row type and the record
            // carry it; basedata fields go across as ids and all other field types as raw values.
            if (CollectionUtils.isNotEmpty(propList)) {
                propList.forEach(prop -> {
                    String propStr = prop.getString("propkey");
                    // 获取实体所有属性名称
                    List<String> propNameList = entryEntity.getDynamicObjectType().getProperties().stream().map(IMetadata::getName)
                            .collect(Collectors.toList());
                    // 若存在该属性，加以赋值
                    if (propNameList.contains(propStr) && appRemCollDO.containsProperty(propStr)) {
                        if ("BasedataField".equals(prop.getString("fieldtype"))) {
                            appRemTVS.addField(propStr, appRemCollDO.getLong(PropUtils.getIdDot(propStr)));
                        } else {
                            appRemTVS.addField(propStr, appRemCollDO.get(propStr));
                        }
                    }
                });
            }

            // Each target row stores the record id in "tid", which executeOperate later uses to
            // match the row back to its record.
            if (needTempPosition.get(appRemCollDO.getLong("id"))) {
                tempPosTVS.addField("tname", appRemCollDO.getString("fullname"))
                        .addField("tnumber", appRemCollDO.getString("fullnumber"))
                        .addField("tcompany", appRemCollDO.getLong(PropUtils.getIdDot("tcompany")))
                        .addField("tdepartment", appRemCollDO.getLong(PropUtils.getIdDot("tdepartment")))
                        .addField("tpostpattern", appRemCollDO.getString("tpostpattern"))
                        .addField("tposition", appRemCollDO.getLong(PropUtils.getIdDot("tposition")))
                        .addField("tstposition", appRemCollDO.getLong(PropUtils.getIdDot("tstposition")))
                        .addField("tjob", appRemCollDO.getLong(PropUtils.getIdDot("tjob")))
                        .addField("tjobgrade", appRemCollDO.getLong(PropUtils.getIdDot("tjobgrade")))
                        .addField("tjoblevel", appRemCollDO.getLong(PropUtils.getIdDot("tjoblevel")))
                        .addField("tid", appRemCollDO.getLong("id"))
                        .addField("tappremper", appRemCollDO.getLong(PropUtils.getIdDot("appremper")))
                        .addField("tcadrecategory", appRemCollDO.getLong(PropUtils.getIdDot("tcadrecategory")));
            }
        }
        // The cast gives access to batchCreateNewEntryRow with a TableValueSetter, creating all
        // rows in one call.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 自动填充
        model.batchCreateNewEntryRow("entryentity", appRemTVS);

        // With no target rows built, "t_flex" is hidden even when a removal record exists.
        if (0 == tempPosTVS.getCount()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"t_flex"});
        } else {
            model.batchCreateNewEntryRow("tentryentity", tempPosTVS);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 数据绑定完成后，设置组织列表岗位枚举禁用
        DynamicObjectCollection tentryentity = this.getModel().getEntryEntity("tentryentity");
        for (int i = 0; i < tentryentity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) tentryentity.get(i);
            // 获取岗位模式数据
            String tpostpattern = dynamicObject.getString("tpostpattern");
            setTEntryFieldEnable(i, getPositionKey(tpostpattern));
        }
        // The pinned columns are set here, after the grid has its data.
        this.setColumnHandle();
    }

    @ExcludeGeneratedReport
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        FormShowParameter showParameter = getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        if (ids.size() == 1) {
            Long id = (Long) ids.get(0);
            Object[] urls = evt.getUrls();
            if (((LinkedHashMap) urls[0]).containsKey("uid")) {
                Object uid = ((LinkedHashMap) urls[0]).get("uid");
                AttachmentServiceHelper.remove("soecadm_appremcoll", id, uid);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        super.propertyChanged(args);
        // 获取字段
        String name = args.getProperty().getName();
        // 获取修改index
        int currentRowIndex = args.getChangeSet()[0].getRowIndex();
        // 目标组织列表
        DynamicObjectCollection tEntryEntity = this.getModel().getEntryEntity("tentryentity");

        if ("effectdate".equals(name)) {
            // 有效日期事件
            effectDateHandle(args);
        } else if ("tcompany".equals(name)) {
            // 组织列表-公司事件
            String isWriteBack1 = this.getView().getPageCache().get("IS_WRITE_BACK_1" + currentRowIndex);
            // The flag means the company was written by the department or position handler, so it
            // is consumed and the department and position are kept.
            if (isWriteBack1 != null) {
                this.getView().getPageCache().remove("IS_WRITE_BACK_1" + currentRowIndex);
                return;
            }
            // A company picked by the user clears the department and position of that row, since
            // they may belong to another company.
            this.getModel().setValue("tdepartment", null, currentRowIndex);
            this.getModel().setValue("tposition", null, currentRowIndex);
        } else if ("tdepartment".equals(name)) {
            // 组织列表-部门事件
            String isWriteBack2 = this.getView().getPageCache().get("IS_WRITE_BACK_2" + currentRowIndex);
            // A department picked by the user clears both position fields; when the department was
            // filled from a chosen position, the flag is consumed and that position is kept.
            if (isWriteBack2 == null) {
                this.getModel().setValue("tposition", null, currentRowIndex);
                this.getModel().setValue("tstposition", null, currentRowIndex);
            } else {
                this.getView().getPageCache().remove("IS_WRITE_BACK_2" + currentRowIndex);
            }

            // 设置反向带出公司
            DynamicObject aCompany = ((DynamicObject) tEntryEntity.get(currentRowIndex)).getDynamicObject("tcompany");
            DynamicObject aOrg = ((DynamicObject) tEntryEntity.get(currentRowIndex)).getDynamicObject("tdepartment");
            // The company is filled from the department's company when the pattern is "1" or no
            // company is set yet; the flag stops the company handler from clearing the department
            // just chosen, and is removed afterwards because an unchanged value raises no change.
            if ("1".equals(((DynamicObject) tEntryEntity.get(currentRowIndex)).getString("tpostpattern"))
                    || aCompany == null) {
                this.getView().getPageCache().put("IS_WRITE_BACK_1" + currentRowIndex, "1");
                if (aOrg != null) {
                    this.getModel().setValue("tcompany", aOrg.getDynamicObject("company"),
                            currentRowIndex);
                }
                this.getView().getPageCache().remove("IS_WRITE_BACK_1" + currentRowIndex);
            }

            // Once a department exists, getParamConfig may default the standard position of the
            // row.
            if (aOrg != null) {
                getParamConfig(currentRowIndex);
            }
        } else if (HRStringUtils.equals(name, "tpostpattern")) {
            // Changing the pattern clears the field of the old pattern and enables the field of
            // the new one; a pattern that maps to no field changes neither, but the configured
            // defaults are still tried.
            String newValue = (String) args.getChangeSet()[0].getNewValue();
            String oldValue = (String) args.getChangeSet()[0].getOldValue();
            String positionKey = newValue == null ? "" : getPositionKey(newValue);
            if (HRStringUtils.isNotEmpty(positionKey)) {
                if (StringUtils.isNotEmpty(oldValue)) {
                    getModel().setValue(getPositionKey(oldValue), null, currentRowIndex);
                }
                setTEntryFieldEnable(currentRowIndex, positionKey);
            }
            getParamConfig(currentRowIndex);

        } else if ("tstposition".equals(name)) {
            // Grade and level are cleared whenever the standard position, position or job changes,
            // then set again only if the new choice allows exactly one value.
            this.getModel().setValue("tjobgrade", null);
            this.getModel().setValue("tjoblevel", null);
            // 职务等级与职务级别默认值
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("tposition".equals(name)) {
            this.getModel().setValue("tjobgrade", null);
            this.getModel().setValue("tjoblevel", null);
            DynamicObject tPosition = ((DynamicObject) tEntryEntity.get(currentRowIndex)).getDynamicObject("tposition");
            // The position's admin org is written as the department under flag 2, so the
            // department handler keeps the position and may still fill the company.
            this.getView().getPageCache().put("IS_WRITE_BACK_2" + currentRowIndex, "1");
            this.getModel().setValue("tdepartment", Objects.isNull(tPosition) ? null : tPosition.getDynamicObject("adminorg"),
                    currentRowIndex);
            this.getView().getPageCache().remove("IS_WRITE_BACK_2" + currentRowIndex);
            // Clearing the position also clears department and company. The flag stops the company
            // handler from clearing fields again; an empty company raises no change, so it is
            // removed after.
            if (Objects.isNull(tPosition)) {
                this.getView().getPageCache().put("IS_WRITE_BACK_1" + currentRowIndex, "1");
                this.getModel().setValue("tcompany", null, currentRowIndex);
                this.getView().getPageCache().remove("IS_WRITE_BACK_1" + currentRowIndex);
            }
            // 职务等级与职务级别默认值
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("tjob".equals(name)) {
            this.getModel().setValue("tjobgrade", null);
            this.getModel().setValue("tjoblevel", null);
            // 职务等级与职务级别默认值
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("defeffectdate".equals(name)) {
            // The header default date is copied to every people row; each setValue raises an
            // "effectdate" change, which runs effectDateHandle for that row.
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            Date defEffectDate = (Date)this.getModel().getValue("defeffectdate");
            for (int index = 0; index < entryEntity.size(); index++) {
                this.getModel().setValue("effectdate", defEffectDate, index);
            }
        }
    }

    /**
     * Fills a configured default into the current target row by post pattern. For "0", the
     * configured standard position is set only if it is enabled and among the department's
     * standard positions; e.g. with positions [11, 12] a configured id 12 is set while id 13 is
     * ignored. For "2", the configured job is set when enabled. For "1", nothing is set.
     */
    private void getParamConfig(int currentRowIndex) {
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("tentryentity");
        String postPattern = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getString("tpostpattern");
        if ("0".equals(postPattern)) {
            DynamicObject org = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("tdepartment");
            if (ObjectUtils.isEmpty(org)) {
                return;
            }
            DynamicObject pstPosition = (DynamicObject) outParamConfigService.getConfigParamVal("dismisspost");
            // A config whose "enable" is "0" counts as switched off, and no default is applied.
            if (ObjectUtils.isNotEmpty(pstPosition) && !"0".equals(pstPosition.getString("enable"))) {
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(org.getLong("boid"));
                if (ObjectUtils.isNotEmpty(standardPositionIds) && standardPositionIds.contains(pstPosition.getLong("id"))) {
                    this.getModel().setValue("tstposition", pstPosition, currentRowIndex);
                }
            }
        } else if ("2".equals(postPattern)) {
            DynamicObject pJob = (DynamicObject) outParamConfigService.getConfigParamVal("dismissposi");
            if (ObjectUtils.isNotEmpty(pJob) && !"0".equals(pJob.getString("enable"))) {
                this.getModel().setValue("tjob", pJob, currentRowIndex);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), "finish")) {
            DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("entryentity");
            AppRemCollDomainService appRemCollDomainService = new AppRemCollDomainService();
            List<DateValidateDTO> dateValidateDTOList = appRemCollDomainService.generateEntityDateValidateDto(entryEntityList);
            IDateValidateApplicationService iDateValidateApplicationService = new DateValidateApplicationServiceImpl();
            List<ResponseDTO<?>> responseDTOList = iDateValidateApplicationService.secondFormHandle(dateValidateDTOList);
            // With no validation responses at all, finish proceeds without asking.
            if (CollectionUtils.isEmpty(responseDTOList)) {
                return;
            }
            ResponseDTO<?> failDTO = responseDTOList.stream().filter(dto -> !dto.getSuccess())
                    .findFirst().orElse(null);
            if (Objects.nonNull(failDTO)) {
                String isConfirm = this.getPageCache().get("is_confirm");
                if (StringUtils.isEmpty(isConfirm)) {
                    // The result of each failed response is taken as the id of the record to flag
                    // once the user confirms.
                    List<Long> longList = responseDTOList.stream().filter(dto -> !dto.getSuccess()).map(responseDTO -> (Long) responseDTO.getResult())
                            .collect(Collectors.toList());
                    this.getPageCache().put("appRemCollBillIdList", SerializationUtils.toJsonString(longList));
                    this.getView().showConfirm(failDTO.getMessage(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("finish", this));
                    args.setCancel(true);
                    return;
                } else  {
                    if ("0".equals(isConfirm)) {
                        this.getPageCache().remove("is_confirm");
                        args.setCancel(true);
                        return;
                    }
                    if ("1".equals(isConfirm)) {
                        this.getPageCache().remove("is_confirm");
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (HRStringUtils.equals("finish", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String appRemCollBillIdList = this.getPageCache().get("appRemCollBillIdList");
                log.info("InputAppRemCollZRPlugin.confirmCallBack.appRemCollBillIdList is -> {}", appRemCollBillIdList);
                if (!HRStringUtils.isEmpty(appRemCollBillIdList)) {
                    List<Long> longList = (List<Long>) SerializationUtils.fromJsonString(appRemCollBillIdList, List.class);
                    DynamicObject[] appRemColls = AppRemCollRepository.getInstance().queryByAppRemCollId(longList);
                    for (DynamicObject appRemColl : appRemColls) {
                        appRemColl.set("isterminatereg", Boolean.TRUE);
                    }
                    AppRemCollRepository.getInstance().save(appRemColls);
                }
                this.getPageCache().put("is_confirm","1");
            } else {
                this.getPageCache().put("is_confirm","0");
            }
            this.getView().invokeOperation("finish");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        executeOperate(operate);
    }

    /**
     * 有效日期填值事件
     *
     * @param args
     */
    private void effectDateHandle(PropertyChangedArgs args) {
        // 获取任免人员信息
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 获取组织
        DynamicObjectCollection tEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("tentryentity");
        // 获取修改行
        int currentRowIndex = args.getChangeSet()[0].getRowIndex();

        DynamicObject currentEntry = entryEntity.get(currentRowIndex);
        // 1.判断当前行任职类型是否为1（即为首要职务）
        if("0".equals(currentEntry.getString("ismainpost"))){
            return;
        }

        String number = currentEntry.getString("number");
        // 2.判断当前行的工号是否同时有始任/迁入、离任/迁出职务，事务类型都为首要职务
        Map<String, List<DynamicObject>> entryEntityMap = entryEntity.stream().filter(entry -> "1".equals(entry.getString("ismainpost")) && number.equals(entry.getString("number")))
                .collect(Collectors.groupingBy(entry -> entry.getString("type")));
        if(MapUtils.isEmpty(entryEntityMap) || CollectionUtils.isEmpty(entryEntityMap.get(AppRemTypeEnum.APPOINT.getNumber()))
                || CollectionUtils.isEmpty(entryEntityMap.get(AppRemTypeEnum.REMOVE.getNumber()))) {
            return;
        }

        // 获取调配信息中是否存在相同工号的组织列表
        DynamicObject tSameNumberEntry = tEntryEntity.stream().filter(entry -> number.equals(entry.getString("tnumber")))
                .findFirst().orElse(null);

        // 3.始任日期的有效日期≠离任日期的有效日期，则需要录入目标组织
        DynamicObject appEntryEntity  = entryEntityMap.get(AppRemTypeEnum.APPOINT.getNumber()).get(0);
        DynamicObject remEntryEntity = entryEntityMap.get(AppRemTypeEnum.REMOVE.getNumber()).get(0);
        Date appEffectDate = appEntryEntity.getDate("effectdate");
        Date remEffectDate = remEntryEntity.getDate("effectdate");

        Boolean isTempView = tempHandle(appEffectDate, remEffectDate);
        if(isTempView) {
            // A target row already exists for this number, so no duplicate is added.
            if(!Objects.isNull(tSameNumberEntry)) {
                return;
            }
            // 始任日期≠离任日期
            // 新增一行，填充基本信息
            this.getView().setVisible(Boolean.TRUE, new String[]{"t_flex"});

            DynamicObjectCollection newTEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("tentryentity");
            int index = newTEntryEntity.size();
            this.getModel().batchCreateNewEntryRow("tentryentity", 1);
            this.getModel().setValue("tname", remEntryEntity.get("name"), index);
            this.getModel().setValue("tnumber", remEntryEntity.get("number"), index);
            // The new row's "tid" is the removal record's id, so executeOperate writes the target
            // fields onto the removal record.
            this.getModel().setValue("tid", remEntryEntity.get("id"), index);
            this.getModel().setValue("tappremper", remEntryEntity.get("appremper"), index);
        } else {
            // 始任日期＝离任日期，删除目标组织
            if(Objects.isNull(tSameNumberEntry)) {
                return;
            }
            // The matching row is found by number, and its position in the collection is the index
            // passed to deleteEntryRows.
            int index = tEntryEntity.indexOf(tSameNumberEntry);
            this.getModel().deleteEntryRows("tentryentity", new int[]{index});
            DynamicObjectCollection newTEntryEntity = this.getModel().getEntryEntity("tentryentity");
            if (0 == newTEntryEntity.size()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"t_flex"});
            }
        }
    }

    /**
     * Returns true when either date is missing or the two differ; e.g. a removal with no date yet
     * still counts as needing a target row.
     */
    private Boolean tempHandle(Date appEffectDate, Date remEffectDate) {
        return  (Objects.isNull(remEffectDate) || Objects.isNull(appEffectDate) || !appEffectDate.equals(remEffectDate));
    }

    /**
     * Sets grade and level only when the F7 range for the row holds exactly one id; e.g. a grade
     * range of [501] sets 501, while an empty range or one of two ids clears the field.
     */
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        List<Long> jobGradeF7Range = JobSelectDomainService.getCollJobGradeF7Range(this.getView(), currentRowIndex);
        List<Long> jobLevelF7Range = JobSelectDomainService.getCollJobLevelF7Range(this.getView(), currentRowIndex);

        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            this.getModel().setValue("tjobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("tjobgrade", null, currentRowIndex);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            this.getModel().setValue("tjoblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("tjoblevel", null, currentRowIndex);
        }
    }

    private DynamicObject[] getAppRemCollDOArr() {
        // 获取从列表传入的GridID
        FormShowParameter showParameter = getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        if (CollectionUtils.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        return AppRemCollRepository.getInstance().loadDynamicObjectArray(ids.toArray());
    }

    /**
     * 设置调任信息-录入页--组织列表-岗位模式的禁用关系
     *
     * @param currentRowIndex 当前行索引
     * @param positionKey     所取key
     */
    private void setTEntryFieldEnable(int currentRowIndex, String positionKey) {
        this.getView().setEnable(Boolean.TRUE, currentRowIndex, positionKey);
        this.getView().setEnable(Boolean.FALSE, currentRowIndex,
                positionKeyList.stream().filter(key -> !HRStringUtils.equals(key, positionKey)).toArray(String[]::new));
    }

    /**
     * 根据岗位模式枚举key获取岗位textKey
     *
     * @param postPattern 字段值
     * @return 返回岗位字段key，无匹配时返回空串
     */
    private String getPositionKey(String postPattern) {
        // An unknown pattern falls through to the empty string, which callers treat as no position
        // field.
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

    /**
     * 设置表格字段是否锁定
     */
    private void setColumnHandle() {

        EntryGrid entryGrid = this.getView().getControl("entryentity");

        Optional.ofNullable(entryGrid).ifPresent(entry -> {
            entry.setColumnProperty("name", "isFixed", Boolean.TRUE);
            entry.setColumnProperty("number", "isFixed", Boolean.TRUE);
            entry.setColumnProperty("effectdate", "isFixed", Boolean.TRUE);
        });
    }

    /**
     * Reloads the records and, for each one, copies the effective date, batch number and extension
     * fields from the people row with the same id, and the target fields from the target row whose
     * "tid" matches. It then runs the backend operation with a map of id to effective date; after
     * success it uploads attachments and closes.
     */
    private void executeOperate(AbstractOperate operate) {

        DynamicObject[] appRemCollDOArr = getAppRemCollDOArr();

        List<DynamicObject> propList = extFieldsAssignService.getPropByEntityIdAndIsv(PropConstants.LOGICENTITYID_APPREMCOLL);
        for (DynamicObject appRemCollDO : appRemCollDOArr) {
            // 获取任免人员信息
            DynamicObjectCollection appRemEntry = this.getModel().getEntryEntity("entryentity");
            // The people grid is read again on each pass, and only the first row with the record's
            // id is used.
            appRemEntry.stream().filter(row -> row.getLong("id") == appRemCollDO.getLong("id"))
                    .findFirst().ifPresent(row -> {
                        appRemCollDO.set("effectdate", row.getDate("effectdate"));
                        appRemCollDO.set("dispbatchnumber", row.get("dispbatchnumber"));
                        if (CollectionUtils.isNotEmpty(propList)) {
                            extFieldsAssignService.assignExtFieldWithDynamicObjects(row, appRemCollDO, propList);
                        }

                    });
            // 获取调配信息
            DynamicObjectCollection tempPosEntry = this.getModel().getEntryEntity("tentryentity");
            Optional<DynamicObject> option = tempPosEntry.stream().filter(row -> row.getLong("tid") == appRemCollDO.getLong("id"))
                    .findFirst();
            if (option.isPresent()) {
                appRemCollDO.set("tcompany", option.get().get("tcompany"));
                appRemCollDO.set("tdepartment", option.get().get("tdepartment"));
                appRemCollDO.set("tpostpattern", option.get().get("tpostpattern"));
                appRemCollDO.set("tposition", option.get().get("tposition"));
                appRemCollDO.set("tstposition", option.get().get("tstposition"));
                appRemCollDO.set("tjob", option.get().get("tjob"));
                appRemCollDO.set("tjobgrade", option.get().get("tjobgrade"));
                appRemCollDO.set("tjoblevel", option.get().get("tjoblevel"));
                appRemCollDO.set("tcadrecategory", option.get().get("tcadrecategory"));
            } else {
                appRemCollDO.set("tcompany", 0L);
                appRemCollDO.set("tdepartment", 0L);
                appRemCollDO.set("tpostpattern", "");
                appRemCollDO.set("tposition", 0L);
                appRemCollDO.set("tstposition", 0L);
                appRemCollDO.set("tjob", 0L);
                appRemCollDO.set("tjobgrade", 0L);
                appRemCollDO.set("tjoblevel", 0L);
                appRemCollDO.set("tcadrecategory", 0L);

            }
            // 输入卡信息传递
            PluginProxy<InputPageObjectTransferService> pluginProxy = PluginProxy
                    .create(new InputPageObjectTransferService() {
                            },
                            InputPageObjectTransferService.class,
                            "kd.sdk.sihc.soecadm.extpoint.InputPageObjectTransferService#transfer");
            pluginProxy.callReplaceIfPresent(service -> {
                service.transfer(this.getModel().getDataEntity(),appRemCollDO);
                return null;
            });
        }
        String operateKey = operate.getOperateKey();

        OperateOption option = OperateOption.create();
        DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("entryentity");
        // Maps each people row's id to its effective date; it is passed to the operation as the
        // JSON variable "date_map".
        Map<Long, Date> map = new HashMap<>(1);
        entryEntityList.forEach(entryEntity -> map.put(entryEntity.getLong("id"), entryEntity.getDate("effectdate")));
        option.setVariableValue("date_map", JSON.toJSONString(map));

        if ("finish".equals(operateKey)) {
            // "operate_finish" runs first; the "multi_finish" operation and the return to the
            // parent happen only if operateResultHandle reports success.
            OperationResult operateFinishResult = OperationServiceHelper.executeOperate("operate_finish", "soecadm_appremcoll", appRemCollDOArr, option);
            if (operateResultHandle(operateFinishResult, entryEntityList.size(), operate)) {
                OperationResult operationResult = OperationServiceHelper.executeOperate(OPERATE_MAP.get(operateKey), "soecadm_appremcoll", appRemCollDOArr, option);
                // The parent page receives the result, the localized operation name and the
                // backend operate key.
                this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult,
                        "operateName", operate.getOperateName().getLocaleValue(),
                        "operateKey", OPERATE_MAP.get(operateKey)));
                this.getView().showOperationResult(operationResult);
                if (operationResult.isSuccess()) {
                    // Attachments are uploaded only after the operation succeeds, and the page is
                    // then closed.
                    uploadAttachments();
                    this.getView().close();
                }
            }
        } else {
            OperationResult operationResult = OperationServiceHelper.executeOperate(OPERATE_MAP.get(operateKey), "soecadm_appremcoll", appRemCollDOArr, option);
            this.getView().returnDataToParent(ImmutableMap.of("operationResult", operationResult,
                    "operateName", operate.getOperateName().getLocaleValue(),
                    "operateKey", OPERATE_MAP.get(operateKey)));
            this.getView().showOperationResult(operationResult);
            if (operationResult.isSuccess()) {
                uploadAttachments();
                this.getView().close();
            }
        }
    }

    /**
     * Returns false and shows errors when the operation failed, and returns true otherwise. Record
     * numbers in the messages are converted to names first. With one row, the first validation
     * message is shown as a tip, or the plain result if there is none; with more rows, a result
     * form opens whose title reports the total with zero successes.
     */
    private Boolean operateResultHandle(OperationResult operationResult, Integer totalCount, AbstractOperate operate) {
        if (!operationResult.isSuccess()) {
            OperateResultNumberConvertName.processOperateInfoMessage(operationResult, "soecadm_appremcoll");

            String titleMessage = CommonErrorMsgUtils.getPartSuccessMsg(totalCount, operate.getOperateName().getLocaleValue(), 0);
            List<ValidateResult> validateErrorList = operationResult.getValidateResult().getValidateErrors();
            List<String> errorMsgList = validateErrorList.stream()
                    .flatMap(validateError -> validateError.getAllErrorInfo().stream().map(OperateInfo::getMessage))
                    .collect(Collectors.toList());
            if (1 == totalCount && errorMsgList.isEmpty()) {
                this.getView().showOperationResult(operationResult);
            } else if (1 == totalCount) {
                this.getView().showTipNotification(errorMsgList.get(0));
            } else {
                FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam(titleMessage, errorMsgList, false);
                this.getView().showForm(showParameter);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Saves each temporary file in the panel to the file service under every record id, rewrites
     * its url and uid, and uploads the list to that record's "attachmentpanel".
     */
    private void uploadAttachments() {
        // 获取从列表传入的ID
        FormShowParameter showParameter = getView().getFormShowParameter();
        List<Object> ids = (List<Object>) showParameter.getCustomParam("id");
        // No record ids means there is nothing to attach the files to.
        if (ids.isEmpty()) {
            return;
        }
        for (Object id : ids) {
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            for (Map<String, Object> attachmentDatum : attachmentData) {
                String filePath = AttachmentServiceHelper.saveTempToFileService(attachmentDatum.get("url").toString(),
                        "soecadm",
                        "soecadm_appremcoll",
                        id,
                        attachmentDatum.get("name").toString());
                attachmentDatum.put("url", filePath);
                // The new uid joins the current milliseconds with a random number from 0 to 99.
                attachmentDatum.put("uid", "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100));
            }
            AttachmentServiceHelper.upload("soecadm_appremcoll", id, "attachmentpanel", attachmentData);
        }
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonMsg_0", "sihc-soecadm-formplugin", new Object[0]));
            beforeShowTipsEvent.setCancel(true);
        }
        Map<String, Object> custom = new HashMap<>(16);
        custom.put("op_key", "coll_batchinput");
        beforeShowTipsEvent.setParamsMap(custom);
    }

    /**
     * Nothing is done after the tip is shown; all checks happen in beforeShowTips.
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
    }
}
