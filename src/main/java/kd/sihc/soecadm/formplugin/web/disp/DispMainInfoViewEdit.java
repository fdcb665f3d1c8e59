/*
 * Builds and edits a grid of appointment rows ("dispbatchapprem"), one row per person awaiting a
 * disciplinary decision, and hands the rows back to the parent view after a successful
 * "customsave". When the form opens with a serialized "waitdisp" collection, generateMainInfoView
 * loads it. For each field, getValue turns the source object into a cell value and records in the
 * page cache which rows have a locked main-post flag. beforeBindData then reads those cache
 * entries to enable or disable cells. Picker filters and property-change handlers keep company,
 * department and position consistent, using per-row write-back flags in the page cache to stop
 * their own cascades, and reject duplicate positions.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.ImmutableList;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.JobSelectDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemAffairsConstants;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.DiscDeciConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.ObjectUtils;

public class DispMainInfoViewEdit extends HRDataBaseEdit implements DiscDeciConstants, AppRemRegConstants, BeforeF7SelectListener, ActivityBillCommConstants {
    private static final Log LOG = LogFactory.getLog(DispMainInfoViewEdit.class);
    /**
     * Page-cache key prefix, joined with a row index. While present, the next company change on
     * that row is treated as a write-back by this plugin: the handler removes the key and skips
     * clearing adminorg, position and stposition.
     */
    public final static String IS_WRITE_BACK_1="isWriteBack1";
    /**
     * Page-cache key prefix, joined with a row index. While present, the next adminorg change on
     * that row keeps position and stposition; the handler then removes the key.
     */
    public final static String IS_WRITE_BACK_2="isWriteBack2";
    /**
     * Prefix of a per-row page-cache key, joined with the row's waitdisp id; set and removed by
     * getValue and read by beforeBindData.
     */
    private final String ISMAINPOST_EDIT = "ismainpostedit";
    /**
     * Looked up once for the class and shared by every instance; only getValue uses it.
     */
    private static final AppRemRegQueryService appRemRegQueryService = ServiceFactory.getService(AppRemRegQueryService.class);
    /**
     * Seven basedata fields get this plugin as their picker listener, so beforeF7Select can narrow
     * each one's choices; batch fill is turned off on all of them.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit aCompany = this.getView().getControl("company");
        aCompany.addBeforeF7SelectListener(this);
        aCompany.setF7BatchFill(false);

        BasedataEdit aOrg = this.getView().getControl("adminorg");
        aOrg.addBeforeF7SelectListener(this);
        aOrg.setF7BatchFill(false);

        BasedataEdit aPosition = this.getView().getControl("position");
        aPosition.addBeforeF7SelectListener(this);
        aPosition.setF7BatchFill(false);

        BasedataEdit aStdPosition = this.getView().getControl("stposition");
        aStdPosition.addBeforeF7SelectListener(this);
        aStdPosition.setF7BatchFill(false);

        BasedataEdit aJob = this.getView().getControl("job");
        aJob.addBeforeF7SelectListener(this);
        aJob.setF7BatchFill(false);

        BasedataEdit aJobLevel = this.getView().getControl("joblevel");
        aJobLevel.addBeforeF7SelectListener(this);
        aJobLevel.setF7BatchFill(false);

        BasedataEdit aJobGrade = this.getView().getControl("jobgrade");
        aJobGrade.addBeforeF7SelectListener(this);
        aJobGrade.setF7BatchFill(false);

        // postype only has batch fill turned off and gets no listener, so beforeF7Select never
        // filters its picker.
        BasedataEdit postype = this.getView().getControl("postype");//岗位类型
        postype.setF7BatchFill(false);
    }

    /**
     * afterCreateNewData:创建新数据.
     *
     * @param e
     * @see AbstractBasePlugIn#afterCreateNewData(EventObject)
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The rows are built only when "waitdisp" is a String, read as a Base64-serialized
        // DynamicObjectCollection; if the parameter is absent or of another type, the grid starts
        // empty.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("waitdisp");
        if (customParam instanceof String) {
            DynamicObjectCollection obj = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64((String) customParam);
            generateMainInfoView(obj);
        }
    }

    /**
     * beforeBindData:
     *
     * @param e
     * @see AbstractBasePlugIn#beforeBindData(EventObject)
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Row index i is used both for the entry object and for the grid cell, so entry order must
        // match grid order.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dispbatchapprem");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entity = (DynamicObject) entryEntity.get(i);
            // Only "1" (external) and "0" (internal) change cell states; any other value leaves
            // the row's cells as they were.
            String appremMethod = entity.getString("appremmethod");
            if (StringUtils.equals("1", appremMethod)) {
                //外部
                //禁用任职方式、岗位类型和主任职信息
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"postpattern", "postype", "ismainpost"});
                //启用成员类别
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"cadrecategory"});
            }
            if (StringUtils.equals("0", appremMethod)) {
                //内部
                //禁用成员类别
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"cadrecategory"});
                //启用任职方式、岗位类型和主任职信息
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"postpattern", "postype", "ismainpost"});
                // ISMAINPOST_EDIT is kept per row, keyed by the row's waitdisp. When present, the
                // row's ismainpost is locked.
                String ismainpostEdit = this.getPageCache().get(ISMAINPOST_EDIT + entity.getLong("waitdisp"));
                // A missing cache entry reads as null, and isEmpty is true for it, so ismainpost
                // is enabled; a row that getValue locked stays read-only.
                this.getView().setEnable(Boolean.valueOf(StringUtils.isEmpty(ismainpostEdit)), i, new String[]{"ismainpost"});

                // Example: with ismainpost "0", postype is always editable; with any other value,
                // postype is editable only when ismainpost is unlocked.
                String ismainpost = entity.getString("ismainpost");
                if ("0".equals(ismainpost)) {//非主任职
                    //岗位类型可编辑
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"postype"});
                } else {
                    //主任职信息可编辑时岗位类型才可编辑
                    this.getView().setEnable(Boolean.valueOf(StringUtils.isEmpty(ismainpostEdit)), i, new String[]{"postype"});
                }

            }
        }
    }

    /**
     * beforeF7Select:
     *
     * @param beforeF7SelectEvent
     * @see BeforeF7SelectListener#beforeF7Select(BeforeF7SelectEvent)
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters use the grid's current row, so the picker is narrowed by the company, department
        // or position already chosen on the row being edited.
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("dispbatchapprem");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dispbatchapprem");
        if ("company".equals(name)) {

            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");

            //只有集团或法人的行政组织才能被选择
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            //类型范围设置为1010集团和1020法人
            QFilter adminOrgTypeQFilter = new QFilter("orgtype.adminorgtypestd.id", "in", ImmutableList.of(1010L, 1020L));
            // The two filters are joined with AND, so an org must be both permitted and of one of
            // the two listed standard types.
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter.and(adminOrgTypeQFilter));
        } else if ("adminorg".equals(name)) {

            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", "false");

            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("id");
            //只有有权限的行政组织能被选择
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);

            //过滤所属集团
            //本插件的dispbatchapprem实体属性company字段为“所属集团”
            DynamicObject aCompany = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("company");
            if (aCompany != null) {
                // The row's company is matched by its boid when the company object has that
                // property, so history versions of the same company still match.
                QFilter filter = new QFilter("company", "=", getHisDyBoId(aCompany));
                beforeF7SelectEvent.addCustomQFilter(filter);
            }
        } else if ("stposition".equals(name)) {
            //过滤标准岗位
            //按所属部门获取可选的标准岗位
            DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("adminorg");
            // When no department is chosen yet, no standard-position filter is added.
            if (aOrg != null) {
                List<Long> standardPositionIds = PersonDomainService.getStandardPositionIds(getHisDyBoId(aOrg));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", standardPositionIds));
            }
        } else if ("position".equals(name)) {

            // Here the permission filter is applied to the position's adminorg field rather than
            // to id, so positions are limited to permitted departments.
            QFilter adminOrgFilter = AuthorityDomainService.getAdminOrgFilter("adminorg");
            beforeF7SelectEvent.addCustomQFilter(adminOrgFilter);
        } else if ("job".equals(name)) {

            //根据行政组织过滤设计岗位范围
            AuthorityDomainService.setOrgDesignRange(beforeF7SelectEvent);
        } else if ("joblevel".equals(name)) {
            //处理职务级别
            JobSelectDomainService.handleJobLevelF7SelectEvt(this.getView(), currentRowIndex, beforeF7SelectEvent);
        } else if ("jobgrade".equals(name)) {
            //处理职务序列
            JobSelectDomainService.handleJobGradeF7SelectEvt(this.getView(), currentRowIndex, beforeF7SelectEvent);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Errors from the change cascade are logged and not rethrown, so one failing handler does
        // not propagate out of propertyChanged.
        try {
            this.handlePositionPropertyChanged(e);
        } catch (Exception ex) {
            LOG.error("handlePositionPropertyChanged error ", ex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation does nothing beyond the base class.
        if (!operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only "customsave" passes the whole entry collection back to the parent; other successful
        // operations just run the base class behaviour.
        if("customsave".equals(operateKey)){
            this.getView().returnDataToParent(this.getModel().getEntryEntity("dispbatchapprem"));
        }
    }
    /**
     * 适用于批量处分
     *
     * @param waitdisps
     */
    private void generateMainInfoView(DynamicObjectCollection waitdisps) {

        IDataModel model = this.getModel();
        ((AbstractFormDataModel) model).beginInit();
        // The order in which fields are added fixes the column order: each row array built below
        // follows getFields() in this same order.
        TableValueSetter tableValueSetter = new TableValueSetter();
        //反写查询字段值到表单带出
        //人员
        tableValueSetter.addField("appremper");
        //是否主任职
        tableValueSetter.addField("ismainpost");
        //所属集团
        tableValueSetter.addField("company");
        //所属部门
        tableValueSetter.addField("adminorg");
        //职务
        tableValueSetter.addField("position");
        //标准职务
        tableValueSetter.addField("stposition");
        //设计岗位
        tableValueSetter.addField("job");
        //任职方式
        tableValueSetter.addField("postpattern");
        //待处分人员
        tableValueSetter.addField("waitdisp");
        //内部外部
        tableValueSetter.addField("appremmethod");
        //干部分类
        tableValueSetter.addField("appointtype");
        //职务级别
        tableValueSetter.addField("joblevel");
        //职务序列
        tableValueSetter.addField("jobgrade");
        //任免审批信息
        tableValueSetter.addField("appremid");
        //任免审批登记id
        tableValueSetter.addField("appremregid");
        //是否免去
        tableValueSetter.addField("isremjob");
        //岗位类型
        tableValueSetter.addField("postype");
        //成员类别
        tableValueSetter.addField("cadrecategory");

        List<String> fields = tableValueSetter.getFields();
        // One grid row per waitdisp object. getValue may query the registration service and update
        // the page cache for each row, so beforeBindData sees the lock state of every row.
        for (DynamicObject dy : waitdisps) {
            tableValueSetter.addRow(fields.stream().map(field ->
                    getValue(dy, field)
            ).toArray());
        }
        model.batchCreateNewEntryRow("dispbatchapprem", tableValueSetter);
        ((AbstractFormDataModel) this.getModel()).endInit();//数据构造完毕，结束初始化
        // Refreshes the grid so the batch-created rows are displayed.
        this.getView().updateView("dispbatchapprem");
    }

    private Object getValue(DynamicObject dy, String field) {
        // The order of checks matters. isremjob and appointtype are computed before the generic
        // reference check, every other field holding a DynamicObject becomes its id, ismainpost
        // runs its own rules, and anything else is returned as is.
        if ("isremjob".equals(field)) {
            //表单字段值为：1是 0否
            return StringUtils.isNotEmpty(dy.getString("apositionname")) ? "0" : "1";
        } else if ("appointtype".equals(field)) {
            //干部分类（从任免登记带出）
            DynamicObject appremObj = appRemRegQueryService.queryAppointTypeByAppremRegId(dy.getLong("appremregid")); 
            // Gives null when the registration has no appoint-type record; otherwise gives the id
            // of that record's appointtype.
            return HRObjectUtils.isEmpty(appremObj) ? null : appremObj.getDynamicObject("appointtype").getLong("id");
        } else if(dy.get(field) instanceof DynamicObject){
            // Reference cells are filled by id. For example, a company object yields the value of
            // company.id.
            return dy.get(field+".id");
        } else if ("ismainpost".equals(field)) {
            //是否主任职
        	if(!dy.getString("appremmethod").equals("0")){
        	  //外部
              this.getPageCache().remove(ISMAINPOST_EDIT + dy.getLong("waitdisp"));
              return dy.get(field);
        	}
        	// Full-time rows go through person source, academician flag and appointment type.
        	// Part-time rows are locked to "0". Any other post type falls through to the raw value
        	// with the cache left unchanged.
        	if(dy.getLong("postype.id") == AppRemAffairsConstants.POSTYPE_FULLTIME_ID){
        		//专职
        		String perSource=dy.containsProperty("persource")?dy.getString("persource"):dy.getDynamicObject("appremper").getString("type");
        		// A person source other than "0" unlocks the row and keeps the stored value.
        		if(!perSource.equals("0")){
        		  this.getPageCache().remove(ISMAINPOST_EDIT + dy.getLong("waitdisp"));
        		  return Objects.isNull(dy.get(field))?null:dy.get(field);
        		}
        		//院士
        		if(dy.get("isacrpersonnel").equals("1")){
        		  this.getPageCache().put(ISMAINPOST_EDIT + dy.getLong("waitdisp"), ISMAINPOST_EDIT);
                  return "1";//是
                }
        		//按任免类型决定主任职信息的取值及是否可编辑
        		DynamicObject appremObj = appRemRegQueryService.queryAppointTypeByAppremRegId(dy.getLong("appremregid"));
                String appremtype = appremObj == null ? null : appremObj.getString("appremtype");
                // Appointment type "0": "1" and locked if appointment data already exists,
                // otherwise null and unlocked. Type "1": unlocked with the stored value. Any other
                // type falls through to the raw value, leaving the cache as it was.
                if ("0".equals(appremtype)) {
                    //已存在任免数据时“主任职信息”默认选是且不可编辑
                    DynamicObject existApprem = appRemRegQueryService.queryAppremByIds(dy.getLong("appremregid"));
                    if (null != existApprem) {
                        this.getPageCache().put(ISMAINPOST_EDIT + dy.getLong("waitdisp"), ISMAINPOST_EDIT);
                        return "1";
                    }
                    this.getPageCache().remove(ISMAINPOST_EDIT + dy.getLong("waitdisp"));
                    return null;
                } else if ("1".equals(appremtype)) {
                    this.getPageCache().remove(ISMAINPOST_EDIT + dy.getLong("waitdisp"));
                	return dy.get(field);
                }
            	
        	}
        	else if(dy.getLong("postype.id") == AppRemAffairsConstants.POSTYPE_PARTTIME_ID){
        		//兼职
        		this.getPageCache().put(ISMAINPOST_EDIT + dy.getLong("waitdisp"), ISMAINPOST_EDIT);
                return "0";
        	}

        }
        return dy.get(field);
    }

    /**
     * 职务变更处理
     *
     * @param e
     */
    private void handlePositionPropertyChanged(PropertyChangedArgs e) {

        // The registration is looked up from the first selected row, while every edit below
        // targets the current row index.
        String name = e.getProperty().getName();//触发changed的属性
        EntryGrid entryGrid = this.getView().getControl("dispbatchapprem");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dispbatchapprem");

        // Nothing happens when no grid row is selected.
        if (selectRows.length <= 0) {
            return;
        }
        long appRemRegId = ((DynamicObject) entryEntity.get(selectRows[0])).getLong("appremregid");
        DynamicObject appRemRegInfo = ServiceFactory.getService(AppRemRegQueryService.class).getAppRemRegInfo(appRemRegId);
        // Without registration info for that id, no cascade or duplicate check runs.
        if (appRemRegInfo == null) {
            return;
        }

        DynamicObjectCollection aEntryEntity = this.getModel().getEntryEntity("dispbatchapprem");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dispbatchapprem");

        //职务相关字段变更时记录标识
        if (Stream.of("company", "adminorg", "position", "stposition", "job", "joblevel", "jobgrade").anyMatch(key -> HRStringUtils.equals(key, name))) {
            // Marks the page as having a position-related change; this method never clears the
            // mark.
            getPageCache().put("perpositionchange", "change");
        }
        if ("company".equals(name)) {
            String isWriteBack1 = this.getView().getPageCache().get(IS_WRITE_BACK_1+currentRowIndex);
            // The flag is taken and removed in one step, so it suppresses only one company change.
            if(isWriteBack1 != null) {
                this.getView().getPageCache().remove(IS_WRITE_BACK_1+currentRowIndex);
                return;
            }

            this.getModel().setValue("adminorg", null, currentRowIndex);
            this.getModel().setValue("position", null, currentRowIndex);
            this.getModel().setValue("stposition", null, currentRowIndex);
        } else if ("adminorg".equals(name)) {
            String isWriteBack2 = this.getView().getPageCache().get(IS_WRITE_BACK_2+currentRowIndex);
            // Example: the user picks position P in department D while the row holds department C.
            // isPositionRepeat sets this flag and writes D into adminorg. This branch then keeps P
            // instead of clearing it, and removes the flag.
            if (isWriteBack2 == null) {
                this.getModel().setValue("position", null, currentRowIndex);
                this.getModel().setValue("stposition", null, currentRowIndex);
            }else {
                this.getView().getPageCache().remove(IS_WRITE_BACK_2+currentRowIndex);
            }

            DynamicObject aCompany = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("company");
            DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("adminorg");
            // For postpattern "1", or when no company is set yet, company follows the org's own
            // company. The flag is set first so the company handler returns instead of clearing
            // this row's adminorg. An unchanged company raises no change, so it is removed after.
            if ("1".equals(((DynamicObject) aEntryEntity.get(currentRowIndex)).getString("postpattern")) ||
                    aCompany == null) {
                if (aOrg != null) {
                    this.getView().getPageCache().put(IS_WRITE_BACK_1+currentRowIndex, "1");
                    this.getModel().setValue("company", aOrg.getDynamicObject("company"), currentRowIndex);
                    this.getView().getPageCache().remove(IS_WRITE_BACK_1+currentRowIndex);
                }
            }
            // 校验设计岗位
            isJobRepeat(aEntryEntity, currentRowIndex);
            // 校验标准岗位
            isStdPositionRepeat(aEntryEntity, currentRowIndex);
        } else if ("position".equals(name)) {
            // Besides checking duplicates, this call writes the position's department into the
            // row.
            isPositionRepeat(aEntryEntity, currentRowIndex);
            // 设置职务级别和职务序列默认值
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if("stposition".equals(name)) {
            isStdPositionRepeat(aEntryEntity, currentRowIndex);
            // 设置职务级别和职务序列默认值
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("job".equals(name)) {
            isJobRepeat(aEntryEntity, currentRowIndex);
            // 设置职务级别和职务序列默认值
            setJobLevelAndGradeDefaultValue(currentRowIndex);
        } else if ("postype".equals(name)) {
        	//岗位类型为兼职时，禁用主任职信息字段
        	DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        	if(null==newValue){
        		return;
        	}
        	
        	// This path only sets the cell's enabled state; it does not touch the per-row
        	// ISMAINPOST_EDIT cache that beforeBindData reads.
        	if(newValue.getString("number").equals("1020_S")){//兼职
        		this.getModel().setValue("ismainpost", 0,currentRowIndex);
        		this.getView().setEnable(Boolean.FALSE,currentRowIndex,new String[]{"ismainpost"});
        	}else{
        		this.getView().setEnable(Boolean.TRUE,currentRowIndex,new String[]{"ismainpost"});
        	}
        	
        }
    }

    /**
     * 设置职务级别和职务序列默认值
     *
     * @param currentRowIndex
     */
    @ExcludeGeneratedReport
    private void setJobLevelAndGradeDefaultValue(int currentRowIndex) {
        //职务序列可选范围
        List<Long> jobGradeF7Range = JobSelectDomainService.getJobGradeF7Range(this.getView(), currentRowIndex);

        //职务级别可选范围
        List<Long> jobLevelF7Range = JobSelectDomainService.getJobLevelF7Range(this.getView(), currentRowIndex);

        // A default is set only when the range has exactly one entry. Example: range [5] sets 5,
        // while an empty range or [5, 6] clears the field.
        if (ObjectUtils.isNotEmpty(jobGradeF7Range) && jobGradeF7Range.size() == 1) {
            //职务序列
            this.getModel().setValue("jobgrade", jobGradeF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("jobgrade", null, currentRowIndex);
        }
        if (ObjectUtils.isNotEmpty(jobLevelF7Range) && jobLevelF7Range.size() == 1) {
            //职务级别
            this.getModel().setValue("joblevel", jobLevelF7Range.get(0), currentRowIndex);
        } else {
            this.getModel().setValue("joblevel", null, currentRowIndex);
        }
    }

    /**
     * 获取历史id，支持历史数据检索
     */
    @ExcludeGeneratedReport
    private long getHisDyBoId(DynamicObject dynamicObject) {
        // Uses boid when the object's type declares it, so history versions of one record compare
        // equal; otherwise the plain id is used.
        DynamicProperty boIdProperty = dynamicObject.getDynamicObjectType().getProperty("boid");
        // 如果没有boid属性，尝试取当前id
        if(boIdProperty == null) {
            return dynamicObject.getLong("id");
        }
        return (long)boIdProperty.getValue(dynamicObject);
    }

    /**
     * 判断当前录入的职务是否重复
     */
    @ExcludeGeneratedReport
    private void isPositionRepeat(DynamicObjectCollection aEntryEntity, int currentRowIndex) {

        // Rows already in the parent view's grid of the same name are checked too, so a person
        // cannot be given a position the parent form already holds for them.
        DynamicObjectCollection entryEntity = this.getView().getParentView().getModel().getEntryEntity("dispbatchapprem");
        DynamicObject aPosition = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("position");
        String currentAppremperId = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getString("appremper.id");

        if (aPosition == null) {
            // Clearing the position also clears department and company. Each flag is set just
            // before its setValue so that the matching handler skips its own clearing cascade.
            this.getView().getPageCache().put(IS_WRITE_BACK_2+currentRowIndex, "1");
            this.getModel().setValue("adminorg", null, currentRowIndex);

            this.getView().getPageCache().put(IS_WRITE_BACK_1+currentRowIndex, "1");
            this.getModel().setValue("company", null, currentRowIndex);


            return;
        }

        //判断岗位是否有重复的情况
        int count = 0;
        // A clash is another row of this grid with the same person and the same position id. The
        // first clash shows an error, clears the current row's joblevel, jobgrade, position and
        // job, and stops.
        for (int i = 0; i < aEntryEntity.size(); i++) {
            DynamicObject aPositionEx = ((DynamicObject) aEntryEntity.get(i)).getDynamicObject("position");
            String appermperId = ((DynamicObject) aEntryEntity.get(i)).getString("appremper.id");
            if (currentAppremperId.equals(appermperId) && aPositionEx != null) {
                if (i != currentRowIndex && aPositionEx.getLong("id") == aPosition.getLong("id")) {
                    count++;
                    if (count > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的岗位，请重新选择。", "AppointEntryPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
                        this.getModel().setValue("joblevel", null, currentRowIndex);
                        this.getModel().setValue("jobgrade", null, currentRowIndex);
                        this.getModel().setValue("position", null, currentRowIndex);
                        this.getModel().setValue("job", null, currentRowIndex);
                        return;
                    }
                }
            }
        }
        
        //判断父页面中此人是否已存在该职务的数据
        int positionCount=0;
        // Every parent row for the same person is compared, with no row skipped, so any parent row
        // holding this position rejects the choice.
        for(DynamicObject dynamicObject:entryEntity){
        	if(Objects.nonNull(dynamicObject)&&((DynamicObject)aEntryEntity.get(currentRowIndex)).getLong("appremper.id")==dynamicObject.getLong("appremper.id")){
        		DynamicObject object = dynamicObject.getDynamicObject("position");
        		if(!HRObjectUtils.isEmpty(object)&&object.getLong("id")==aPosition.getLong("id")){
        			positionCount++;
        			if(positionCount>0){
        				this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的岗位，请重新选择。", "AppointEntryPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
        				 this.getModel().setValue("joblevel", null, currentRowIndex);
                         this.getModel().setValue("jobgrade", null, currentRowIndex);
                         this.getModel().setValue("position", null, currentRowIndex);
                         this.getModel().setValue("job", null, currentRowIndex);
                         return;
        			}
        		}
        	}
        }

        DynamicObject aPositionOrg = aPosition.getDynamicObject("adminorg");
        DynamicObject aCurrentOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("adminorg");
        // The flag is set only when the position's department differs from the row's, where one of
        // them being null also counts as different. The later adminorg change then consumes it and
        // keeps the new position.
        if (aPositionOrg == null ? aCurrentOrg != null : aCurrentOrg == null || aPositionOrg.getLong("id") != aCurrentOrg.getLong("id")) {
            this.getView().getPageCache().put(IS_WRITE_BACK_2+currentRowIndex, "1");
        }
        this.getModel().setValue("adminorg", aPositionOrg, currentRowIndex);

    }

    /**
     * 判断录入的设计岗位是否重复
     */
    @ExcludeGeneratedReport
    private void isJobRepeat(DynamicObjectCollection aEntryEntity, int currentRowIndex) {
        // Design-job duplicates are checked only for postpattern "2"; other patterns return at
        // once.
        DynamicObject entity = ((DynamicObject) aEntryEntity.get(currentRowIndex));
        String aPostPattern = entity.getString("postpattern");
        if (!"2".equals(aPostPattern)) {
            return;
        }

        DynamicObject aJob = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("job");
        DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("adminorg");
        if (aJob == null || aOrg == null) {
            return;
        }

        //统计同一部门下相同设计岗位的行数
        int count = 0;
        // The current row matches itself, so a count above 1 means at least one other row has the
        // same department and job by boid. Example: rows 0 and 2 share department D and job J;
        // editing row 2 brings the count to 2 and clears row 2's job.
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aOrgEx = entry.getDynamicObject("adminorg");
            DynamicObject aJobEx = entry.getDynamicObject("job");
            if (aJobEx != null && aOrgEx != null && getHisDyBoId(aOrg) == getHisDyBoId(aOrgEx) && getHisDyBoId(aJob) == getHisDyBoId(aJobEx)) {
                count++;
                if (count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的职位，请重新选择。", "AppointEntryPlugin_5", "sihc-soecadm-formplugin", new Object[0]));
                    //设置空置
                    this.getModel().setValue("job", null, currentRowIndex);
                }
            }
        }

    }

    /**
     * 校验标准岗位唯一
     *
     * @param aEntryEntity
     * @param currentRowIndex
     */
    @ExcludeGeneratedReport
    private void isStdPositionRepeat(DynamicObjectCollection aEntryEntity, int currentRowIndex) {
        // Runs for every posting pattern and compares department and standard position by boid.
        DynamicObject aStdPosition = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("stposition");
        DynamicObject aOrg = ((DynamicObject) aEntryEntity.get(currentRowIndex)).getDynamicObject("adminorg");
        if (aStdPosition == null || aOrg == null) {
            return;
        }

        //统计同一部门下相同标准岗位的行数
        int count = 0;
        // As in isJobRepeat, the current row counts itself, so only a second match clears its
        // standard position.
        for (DynamicObject entry : aEntryEntity) {
            DynamicObject aOrgEx = entry.getDynamicObject("adminorg");
            DynamicObject aStdPositionEx = entry.getDynamicObject("stposition");
            if (aStdPositionEx != null && aOrgEx != null && getHisDyBoId(aOrg) == getHisDyBoId(aOrgEx) && getHisDyBoId(aStdPosition) == getHisDyBoId(aStdPositionEx)) {
                count++;
                if (count > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一部门下存在相同的标准岗位，请重新选择。", "AppointEntryPlugin_7", "sihc-soecadm-formplugin", new Object[0]));
                    //设置空置
                    this.getModel().setValue("stposition", null, currentRowIndex);
                }
            }
        }
    }

}
