/*
 * Backs a batch-fill dialog whose fields are copied into the selected rows of an entry grid on the
 * parent form. The custom parameter "op_key" picks an entry in PROP_MAP, which lists the fields to
 * show and copy, and an entry in ENTRY_MAP, which names the parent grid. preOpenForm sizes the
 * dialog from that field count. beforeBindData shows only those fields and may preselect the two
 * F7 values. On OK, click reads the parent grid's selected rows, batchFill writes each non-empty
 * dialog value into them, and the dialog closes.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

public class BatchFillFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(BatchFillFormPlugin.class);
    private static final String BTN_OK = "btnok";
    /**
     * Keyed by op_key, giving the dialog fields to show and copy; each name is used both on this
     * dialog's model and as a column of the parent entry, so it must exist on both.
     */
    private static final Map<String, List<String>> PROP_MAP = new HashMap<>(16);
    /**
     * Keyed by the same op_key values as PROP_MAP, giving the key of the parent's entry grid whose
     * selected rows receive the values.
     */
    private static final Map<String, String> ENTRY_MAP = new HashMap<>(16);
    static {
        List<String> propList = Arrays.asList("rappointtype", "rapptreasongroup");
        PROP_MAP.put("batchfill", propList);
        ENTRY_MAP.put("batchfill", "motionrentry");
        propList = Arrays.asList("rmotionconclusion", "rmotionopinion");
        PROP_MAP.put("mbatchfill", propList);
        ENTRY_MAP.put("mbatchfill", "mmotionrentry");
        propList = Arrays.asList("recommedsrc", "reference", "recommendreason");
        PROP_MAP.put("pjbatchfill", propList);
        ENTRY_MAP.put("pjbatchfill", "mpsubentry");
        propList = Arrays.asList("motionconclusion", "motionopinion");
        PROP_MAP.put("mpjbatchfill", propList);
        ENTRY_MAP.put("mpjbatchfill", "mmeetpsubentry");
        propList = Arrays.asList("conclusion", "opinion");
        PROP_MAP.put("resbatchfill", propList);
        ENTRY_MAP.put("resbatchfill", "rrecsubentry");
        //公示
        propList = Arrays.asList("isrecfb", "isinitinvest", "investsit", "notinvestrsn", "pubresult");
        PROP_MAP.put("pub_batchinput", propList);
        ENTRY_MAP.put("pub_batchinput", "per_entity");

        propList = Arrays.asList("effectdate", "dispbatchnumber");
        PROP_MAP.put("coll_batchinput", propList);
        ENTRY_MAP.put("coll_batchinput", "entryentity");

        //处分批量录入
        propList = Collections.singletonList("actuallyeffectdate");
        PROP_MAP.put("disp_batchinput", propList);
        ENTRY_MAP.put("disp_batchinput", "dispbatchapprem");

        //核实情况录入
        propList = Arrays.asList("verdate", "verifier", "conobs", "versitexplan");
        PROP_MAP.put("subcheck_batchinput", propList);
        ENTRY_MAP.put("subcheck_batchinput", "entryentity");
        // This list joins the "mpjbatchfill" and "pjbatchfill" field names but writes them into
        // "entryentity".
        propList = Arrays.asList("motionconclusion", "motionopinion","recommedsrc","reference","recommendreason");
        PROP_MAP.put("mpbatchfill", propList);
        ENTRY_MAP.put("mpbatchfill", "entryentity");
        propList = Arrays.asList("conclusion", "opinion");
        PROP_MAP.put("drbatchfill", propList);
        ENTRY_MAP.put("drbatchfill", "resentryentity");
    }
    /**
     * These services are resolved once when the class loads and are shared by every instance;
     * initMotionPreRWithAppTypeAndAppresonGoup uses them, while beforeF7Select looks the services
     * up again on each call.
     */
    private static final AppointTypeQueryService APPOINT_TYPE_QUERY_SERVICE = ServiceFactory.getService(AppointTypeQueryService.class);
    private static final ApptReasonGroupQueryService APPT_REASON_GROUP_QUERY_SERVICE = ServiceFactory.getService(ApptReasonGroupQueryService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
        BasedataEdit appointType = this.getView().getControl("rappointtype");
        BasedataEdit reasonGroup = this.getView().getControl("rapptreasongroup");
        // The F7 filters are attached only when both controls are on the form, so layouts that
        // lack them skip this.
        if(appointType != null && reasonGroup != null) {
            appointType.addBeforeF7SelectListener(this);
            reasonGroup.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter showParameter = args.getFormShowParameter();
        String openKey = (String) showParameter.getCustomParam("op_key");
        List<String> fieldList = PROP_MAP.get(openKey);
        String formId = showParameter.getFormId();
        if(!"soecadm_batchfill_twocol".equals(formId)){
            StyleCss style = new StyleCss();
            style.setHeight(76 + fieldList.size() * 66 + "px");
            showParameter.getOpenStyle().setInlineStyleCss(style);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("rappointtype".equals(name)) {
            QFilter appremTypeFilter = ServiceFactory.getService(AppointTypeQueryService.class).getAppointTypeFilter("2");
            beforeF7SelectEvent.addCustomQFilter(appremTypeFilter);
        } else if ("rapptreasongroup".equals(name)) {
            QFilter reasonGroupFilter = ServiceFactory.getService(ApptReasonGroupQueryService.class).getApptReasonGroupFilter("2");
            beforeF7SelectEvent.addCustomQFilter(reasonGroupFilter);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String openKey = (String) this.getView().getFormShowParameter().getCustomParam("op_key");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<IDataEntityProperty> properties = dataEntity.getDataEntityType().getJsonSerializerProperties();
        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            this.getView().setVisible(false, fieldName);
        }
        List<String> fieldList = PROP_MAP.get(openKey);
        if (CollectionUtils.isEmpty(fieldList)) {
            LOG.error("BatchFillFormPlugin beforeBindData fieldList is null, openKey:{}", openKey);
            return;
        }
        fieldList.forEach(field -> this.getView().setVisible(true, field));
        this.initMotionPreRWithAppTypeAndAppresonGoup();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button bt = (Button) evt.getSource();
        String key = bt.getKey();
        if (key.equals(BTN_OK)) {
            IFormView parentView = this.getView().getParentView();
            String openKey = (String) this.getView().getFormShowParameter().getCustomParam("op_key");
            List<String> fieldList = PROP_MAP.get(openKey);
            if (CollectionUtils.isEmpty(fieldList)) {
                LOG.error("BatchFillFormPlugin click btn_ok fieldList is null, openKey:{}", openKey);
                return;
            }
            String entryEntityName = ENTRY_MAP.get(openKey);
            EntryGrid entryGrid = parentView.getControl(entryEntityName);
            // Every row selected in the parent grid at the moment of the click receives the same
            // values.
            int[] selectRows = entryGrid.getSelectRows();
            this.batchFill(fieldList, selectRows);
            // The writes went to the parent view, so its pending updates are sent to the client
            // before this dialog closes.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    /**
     * Copies field by field into each selected parent row. A dialog field is copied only when it
     * has a value, so blank fields leave the parent rows unchanged.
     */
    private void batchFill(List<String> fieldList, int[] selectRows) {
        List<String> rMotionProps = PROP_MAP.get("batchfill");
        List<String> rMMotionProps = PROP_MAP.get("mbatchfill");
        for (int selectRow : selectRows) {
            for (String field : fieldList) {
                // A value counts as present when it is non-null, its string form is not empty, it
                // is not empty by HRObjectUtils, and, for a multi-select basedata field, its
                // collection has at least one element.
                if (null != this.getModel().getValue(field) && !HRStringUtils.isEmpty(this.getModel().getValue(field).toString()) && !HRObjectUtils.isEmpty(this.getModel().getValue(field)) && (!(this.getModel().getValue(field) instanceof MulBasedataDynamicObjectCollection) || ((MulBasedataDynamicObjectCollection) this.getModel().getValue(field)).size() != 0)) {
                    // For the "batchfill" fields, a parent row whose "isremjob" value equals "0"
                    // is skipped and keeps its old value.
                    if (rMotionProps.contains(field)) {
                        Object isRemJob = this.getView().getParentView().getModel().getValue("isremjob", selectRow);
                        if (HRStringUtils.equals((String) isRemJob, "0")) {
                            continue;
                        }
                    }
                    this.getView().getParentView().getModel().setValue(field, this.getModel().getValue(field), selectRow);
                    // Refreshes the changed cell of the parent grid so the new value shows.
                    this.getView().getParentView().updateView(field,selectRow);
                }
            }
        }
    }

    /**
     * Preselects the appointment type and reason group on dialog load, but only when each query
     * for "2" returns exactly one record; zero or several results leave the field empty for the
     * user to pick.
     */
    private void initMotionPreRWithAppTypeAndAppresonGoup() {
        BasedataEdit appointTypeCtl = this.getView().getControl("rappointtype");
        BasedataEdit reasonGroupCtl = this.getView().getControl("rapptreasongroup");
        if (appointTypeCtl == null || reasonGroupCtl == null) {
            return;
        }
        DynamicObject[] appointType = APPOINT_TYPE_QUERY_SERVICE.getAppointType("2");
        DynamicObject[] apptReasonGroup = APPT_REASON_GROUP_QUERY_SERVICE.getApptReasonGroup("2");
        if (ArrayUtils.isNotEmpty(appointType) && appointType.length == 1) {
            this.getView().getModel().setValue("rappointtype", appointType[0].get("id"));
        }
        if (ArrayUtils.isNotEmpty(apptReasonGroup) && apptReasonGroup.length == 1) {
            this.getView().getModel().setValue("rapptreasongroup", apptReasonGroup[0].get("id"));
        }
    }
}
