/*
 * Builds a tracking view for one motion whose id arrives as the "motionid" custom show parameter.
 * It fills a position combo from the motion's position records, then lists the persons linked to
 * the selected position in the "trackpersonentity" entry grid. Persons come from three sources in
 * a fixed order (registration bills, the recommendation result card, the motion's position card),
 * and the sources share one id list, so a person found by an earlier source is skipped by a later
 * one. Previous/next links between positions are kept as two JSON maps in the page cache, written
 * by setComboItems and read by the "last"/"next" operations and the button-enable logic.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soecadm.enums.WFGroupDecisionTypeEnum;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;
import kd.sihc.soecadm.common.dto.apprempre.MotionPreTrackPersonEntity;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * 任免预跟踪意见
 */
public class MotionPreTrackFormPlugin extends HRDynamicFormBasePlugin implements MotionPreConstants, AppRemRegConstants {

    private static final Log LOG = LogFactory.getLog(MotionPreTrackFormPlugin.class);


    /**
     * Used once per form initialisation to load the motion header that decides whether the
     * position panel is shown.
     */
    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = ServiceFactory.getService(MotionPreQueryService.class);
    /**
     * Opens the flow view for the registration bill behind a grid row when the "viewprocess"
     * operation runs.
     */
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = (AppRemRegFormService) kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(AppRemRegFormService.class);
    /**
     * Only flow nodes of this type have their status info checked in getCurrentActivity; nodes of
     * other types are walked through without being named.
     */
    private static final String HRACTIVITY = "HRActivity";
    /**
     * Key in a flow node's extension properties that holds a list of status maps, each read
     * through the STATUS key.
     */
    private static final String STATUSINFO = "statusInfo";
    private static final String STATUS = "status";
    /**
     * Full-width separator appended after every matched node name; the trailing one is cut off
     * with substringBeforeLast.
     */
    private static final String SPLIT = "；";
    /**
     * 刷新按钮
     */
    private static final String KEYS_REFRESH = "refreshap";


    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without this registration, click() would never receive the refresh button's event.
        this.addClickListeners(KEYS_REFRESH);
    }

    /**
     * 绑定数据之前
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Passing null makes setComboItems select the first position instead of restoring a
        // current one.
        initTrackForm(null);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

    }

    /**
     * 操作前事件监听
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = ((FormOperate) args.getSource());
        String key = formOperate.getOperateKey();
        // "last" reads the map of position to predecessor and "next" reads the map of position to
        // successor, so one setPositionValue serves both directions.
        if (HRStringUtils.equals(key, "last")) {
            String beforeComboMap = this.getPageCache().get("beforeComboMap");
            setPositionValue(beforeComboMap);

        } else if (HRStringUtils.equals(key, "next")) {
            String afterComboMap = this.getPageCache().get("afterComboMap");
            setPositionValue(afterComboMap);

        } else if (HRStringUtils.equals(key, "viewprocess")) {
            // setPerson hides this operation on rows whose status is empty or "A", so the
            // registration id read here comes from a row built from a bill in status B, C or D.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("trackpersonentity");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("trackpersonentity", entryCurrentRowIndex);
            long appRemRegId = entryRowEntity.getLong("appremregid");
            APP_REM_REG_FORM_SERVICE.showFlowConfirm(this.getView(), "motiontrack", appRemRegId
                    , new CloseCallBack(this, "flowflag"));
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // findPerson and its helpers read "motposition" from the model, so changing the combo
        // reloads the grid for the new position before the navigation buttons are re-evaluated.
        if (HRStringUtils.equals(propName, "motposition")) {
            findPerson();
            String motionPosition = (String) this.getModel().getValue("motposition");
            setButtonEnable(motionPosition);
        } else if (HRStringUtils.equals(propName, "appremstatus")) {

        }
    }

    /**
     * 按钮点击事件监听
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // Refresh passes the current position so the combo is rebuilt and its selection restored
        // rather than reset to the first item.
        if (key.equals(KEYS_REFRESH)) {
            String motionPosition = (String) this.getModel().getValue("motposition");
            initTrackForm(motionPosition);
        }

    }

    /**
     * 初始化表单
     */
    private void initTrackForm(String motionPosition) {
        // With no "motionid" parameter the form is left untouched: no combo items and no persons.
        String motionIdString = (String) this.getView().getFormShowParameter().getCustomParam("motionid");
        if (!HRStringUtils.isEmpty(motionIdString)) {
            Long motionId = Long.parseLong(motionIdString);
            QFilter idFilter = new QFilter("id", "=", motionId);
            DynamicObject motion = MOTIONPRE_QUERY_SERVICE.queryDynamicObjectByFilter(idFilter);
            String motionType = motion.getString("motiontype");
            motion.getString("motionmethod");
            // For motion type "2" the position panel is hidden, but the combo is still filled and
            // persons are still searched below.
            if (HRStringUtils.equals(motionType, "2")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"positionpanel"});
            }
            // Each record of "soecadm_motmeetpjf7" linked to this motion becomes one combo item,
            // and its id becomes the combo value.
            QFilter motionIdFilter = new QFilter("motionpreid", "=", motionId);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_motmeetpjf7");
            DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter[]{motionIdFilter});
            // With exactly one position there is nowhere to move, so the combo and both navigation
            // buttons are locked.
            if (dys.length == 1) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"motposition", "btn_last", "btn_next"});
            } else if (dys.length > 1) {

            }
            // setComboItems throws IOException only from JSON serialization; the error is logged
            // and the person search still runs.
            try {
                setComboItems(dys, motionPosition);
            } catch (IOException e) {
                LOG.error("MotionPreTrackFormPlugin.afterBindData:IOException");
            }
            // Runs after the combo value is set, so the person queries are filtered by the
            // selected position.
            findPerson();
        }
    }

    /**
     * A button is enabled only when the position has a neighbour in that direction. For positions
     * 11, 12, 13 the before map is {12:11, 13:12} and the after map is {11:12, 12:13}. At 11
     * "last" is disabled and "next" enabled; at 13 the reverse holds.
     */
    private void setButtonEnable(String position) {
        String beforeComboMap = this.getPageCache().get("beforeComboMap");
        String afterComboMap = this.getPageCache().get("afterComboMap");
        Map<String, String> beforeMap = getComboMap(beforeComboMap);
        Map<String, String> afterMap = getComboMap(afterComboMap);
        this.setEnable(position, beforeMap, "btn_last");
        this.setEnable(position, afterMap, "btn_next");
    }

    private void setEnable(String position, Map<String, String> comboMap, String buttonKey) {
        // A position that has no entry in the map, including a null position, leaves the button
        // disabled.
        if (HRStringUtils.isEmpty(comboMap.get(position))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{buttonKey});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{buttonKey});
        }
    }

    /**
     * Moves the combo to the neighbour of the current position. When there is no neighbour the
     * value is kept, and the buttons are then evaluated for an empty position, which disables
     * both.
     */
    private void setPositionValue(String comboMapString) {
        Map<String, String> comboMap = getComboMap(comboMapString);
        String motPosition = (String) this.getModel().getValue("motposition");
        String position = comboMap.get(motPosition);
        if (HRStringUtils.isNotEmpty(position)) {
            this.getModel().setValue("motposition", position);
        }
        setButtonEnable(position);
    }

    /**
     * Parses a cached JSON map. On IOException it returns an empty map, so callers see no
     * neighbours and disable the buttons.
     */
    private Map<String, String> getComboMap(String mapString) {
        try {
            return (Map<String, String>) HRJSONUtils.cast(mapString, Map.class);
        } catch (IOException e) {
            LOG.error("MotionPreTrackFormPlugin.getComboMap:IOException");
            return Maps.newHashMapWithExpectedSize(16);
        }
    }

    /**
     * 设置拟任免岗位
     *
     * @param dys
     */
    private void setComboItems(DynamicObject[] dys, String motionPosition) throws IOException {
        // Items are added in the order of the loaded array. The label is the type prefix followed
        // by the position name, and the value is the record id as a string.
        List<ComboItem> comboItems = new ArrayList<>(dys.length);
        Map<String, String> motionTypeNameMap = getMotionTypeNameMap();
        Map<String, String> beforeComboMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> afterComboMap = Maps.newHashMapWithExpectedSize(16);
        // last holds the previous record's id so that each pair of consecutive records is linked
        // in both maps. first keeps the first id as the default selection.
        String last = null;
        String first = null;
        for (DynamicObject dyn : dys) {
            String motionTypeMode = dyn.getString("motiontypemode");
            // A motiontypemode outside the keys "0" to "3" gives a null prefix, which string
            // concatenation renders as the text "null".
            String name = motionTypeNameMap.get(motionTypeMode);
            String positionName = dyn.getString("mmeetpjcardname");
            long motionPositionID = dyn.getLong("id");
            String motionPositionIdString = Long.toString(motionPositionID);
            ComboItem comboItem = new ComboItem(new LocaleString(name + positionName), motionPositionIdString);
            comboItems.add(comboItem);
            if (last != null) {
                afterComboMap.put(last, motionPositionIdString);
                beforeComboMap.put(motionPositionIdString, last);
            } else {
                first = motionPositionIdString;
            }
            last = motionPositionIdString;
        }
        // Stored as JSON in the page cache so that later events on this page (last/next operations
        // and combo changes) can read the links back.
        this.getPageCache().put("beforeComboMap", HRJSONUtils.toString(beforeComboMap));
        this.getPageCache().put("afterComboMap", HRJSONUtils.toString(afterComboMap));
        ComboEdit motionPositionEdit = this.getView().getControl("motposition");
        motionPositionEdit.setComboItems(comboItems);
        // With no requested position the first item is selected and "last" is disabled, because
        // the first item has no predecessor. "next" keeps whatever state it already had.
        if (HRStringUtils.isEmpty(motionPosition)) {
            this.getModel().setValue("motposition", first);
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_last"});
        } else {
            // A restored position gets both buttons recomputed from the freshly built maps.
            this.getModel().setValue("motposition", motionPosition);
            setButtonEnable(motionPosition);
        }
    }


    /**
     * Maps motiontypemode codes "0" to "3" to localized label prefixes used in front of position
     * names in the combo.
     */
    private Map<String, String> getMotionTypeNameMap() {
        Map<String, String> result = Maps.newHashMapWithExpectedSize(16);
        result.put("0", ResManager.loadKDString("标准岗位：", "MotionPreTrackFormPlugin_0", "sihc-soecadm-formplugin"));
        result.put("1", ResManager.loadKDString("岗位：", "MotionPreTrackFormPlugin_1", "sihc-soecadm-formplugin"));
        result.put("2", ResManager.loadKDString("职位：", "MotionPreTrackFormPlugin_2", "sihc-soecadm-formplugin"));
        result.put("3", ResManager.loadKDString("干部类别：", "MotionPreTrackFormPlugin_5", "sihc-soecadm-formplugin"));
        return result;
    }

    /**
     * 查询需要跟踪的人员
     */
    private void findPerson() {
        // Like initTrackForm, this does nothing when the form was opened without a motion id.
        String motionIdString = (String) this.getView().getFormShowParameter().getCustomParam("motionid");
        if (!HRStringUtils.isEmpty(motionIdString)) {
            Long motionId = Long.parseLong(motionIdString);
            // personIds is shared by the three finders in call order, so registration bills take
            // precedence over recommendation persons, and both take precedence over position-card
            // persons.
            List<MotionPreTrackPersonEntity> personEntityList = Lists.newArrayListWithExpectedSize(16);
            List<Long> personIds = Lists.newArrayListWithExpectedSize(16);
            //查询已登记的
            findAppRemRegPerson(personEntityList, motionId, personIds);
            //查询建议推荐的
            findDemrecPerson(personEntityList, motionId, personIds);

            //提名推荐的
            findMotionPerson(personEntityList, motionId, personIds);
            // Sorted by person number before the grid is rebuilt.
            List<MotionPreTrackPersonEntity> sortedPerson = personEntityList.stream().sorted(Comparator.comparing(MotionPreTrackPersonEntity::getAppRemPersonNumber)).collect(Collectors.toList());
            // Clearing first keeps repeated calls (combo change, refresh) from piling up rows.
            // When no person is found the grid stays empty.
            this.getModel().deleteEntryData("trackpersonentity");

            if (sortedPerson.isEmpty()) {
                return;
            }
            // All rows are created at once and then filled by index, with tag as the row number.
            this.getModel().batchCreateNewEntryRow("trackpersonentity", sortedPerson.size());
            int tag = 0;
            // Rows with an empty person number go after numbered ones. For example, two numbered
            // persons fill rows 0 and 1, and one unnumbered person fills row 2.
            List<MotionPreTrackPersonEntity> emptyNumberPerson = sortedPerson.stream().filter(person -> HRStringUtils.isEmpty(person.getAppRemPersonNumber())).collect(Collectors.toList());
            List<MotionPreTrackPersonEntity> persons = sortedPerson.stream().filter(person -> !HRStringUtils.isEmpty(person.getAppRemPersonNumber())).collect(Collectors.toList());
            for (MotionPreTrackPersonEntity person : persons) {
                setPerson(person, tag);
                tag++;
            }
            for (MotionPreTrackPersonEntity person : emptyNumberPerson) {
                setPerson(person, tag);
                tag++;
            }
        }
    }

    /**
     * Writes one person into grid row tag. Rows from the recommendation and position-card sources
     * carry null registration id and null status.
     */
    private void setPerson(MotionPreTrackPersonEntity person, int tag) {
        this.getModel().setValue("appremperson", person.getAppRemPerson(), tag);
        this.getModel().setValue("trackstatus", person.getTrackStatus(), tag);
        this.getModel().setValue("currentactivity", person.getCurrentActivity(), tag);
        this.getModel().setValue("appremregid", person.getAppremregid(), tag);
        String appRemStatus = person.getAppRemStatus();
        this.getModel().setValue("appremstatus", appRemStatus, tag);
        // The view-process action is hidden for rows that have no registration status or have
        // status "A". This covers every row from the two recommendation sources.
        if (HRStringUtils.isEmpty(appRemStatus) || HRStringUtils.equals("A", appRemStatus)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("trackpersonentity");
            List<String> opeIds = new ArrayList<>();
            opeIds.add("viewprocess");
            entryGrid.hideOperateItems("operationcolumnap", tag, opeIds);
        }
    }


    /**
     * Adds persons from the motion's position card who are not yet listed. A person is added only
     * when the entry's conclusion is non-empty and not "0" and a recommendation record exists for
     * the motion; such persons get track status "2".
     */
    private void findMotionPerson(List<MotionPreTrackPersonEntity> personEntityList, Long motionId, List<Long> personIds) {
        QFilter motionFilter = new QFilter("motionid", "=", motionId);
        String motionPosition = (String) this.getModel().getValue("motposition");
        // Without a selected position, the card is looked up by motion alone.
        if (HRStringUtils.isNotEmpty(motionPosition)) {
            motionFilter.and(new QFilter("id", "=", Long.parseLong(motionPosition)));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_motmeetpjcard");
        DynamicObject cadre = serviceHelper.loadDynamicObject(new QFilter[]{motionFilter});
        // Loaded once before the loop because the recommendation-record check is the same for
        // every entry.
        DynamicObject demRecPre = getDemRecPre(motionId);
        if (!HRObjectUtils.isEmpty(cadre)) {
            DynamicObjectCollection entrys = cadre.getDynamicObjectCollection("mmeetpsubentry");
            for (DynamicObject entry : entrys) {
                DynamicObject appRemPerson = entry.getDynamicObject("mappremperson");
                // Entries without a person are skipped.
                if (HRObjectUtils.isEmpty(appRemPerson)) {
                    continue;
                }
                Long appRemPersonId = appRemPerson.getLong("id");
                if (!personIds.contains(appRemPersonId)) {
                    String conclusion = entry.getString("motionconclusion");

                    String currentActivity = null;
                    String status = "";
                    if (!HRStringUtils.equals(conclusion, "0") && !HRStringUtils.isEmpty(conclusion) && !HRObjectUtils.isEmpty(demRecPre)) {
                        status = "2";
                        currentActivity = ResManager.loadKDString("民主推荐", "MotionPreTrackFormPlugin_4", "sihc-soecadm-formplugin");
                        MotionPreTrackPersonEntity personEntity = new MotionPreTrackPersonEntity(appRemPersonId
                                , status
                                , currentActivity
                                , null
                                , null
                                , appRemPerson.getString("number")
                        );
                        personEntityList.add(personEntity);
                        personIds.add(appRemPersonId);
                    }
                }
            }
        }

    }

    @ExcludeGeneratedReport
    private void findDemrecPerson(List<MotionPreTrackPersonEntity> personEntityList, Long motionId, List<Long> personIds) {
        DynamicObject demrecpre = getDemRecPre(motionId);
        if (demrecpre != null) {
            String motionPosition = (String) this.getModel().getValue("motposition");
            List<Long> existPersonIds = Lists.newArrayListWithCapacity(16);
            // tag becomes true when the recommendation status is "A". In that case only
            // recommended persons who also appear on the motion's position card are added.
            boolean tag = false;
            if (HRStringUtils.isNotEmpty(motionPosition)) {
                QFilter qFilter = new QFilter("motmeetpj", "=", Long.parseLong(motionPosition));
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_recrescard");
                DynamicObject recrescard = serviceHelper.loadDynamicObject(qFilter);

                String demrecstatus = demrecpre.getString("demrecstatus");
                if (HRStringUtils.equals(demrecstatus, "A")) {
                    tag = true;
                    QFilter motionFilter = new QFilter("motionid", "=", motionId);
                    if (HRStringUtils.isNotEmpty(motionPosition)) {
                        motionFilter.and(new QFilter("id", "=", Long.parseLong(motionPosition)));
                    }
                    HRBaseServiceHelper motionServiceHelper = new HRBaseServiceHelper("soecadm_motmeetpjcard");
                    DynamicObject cadre = motionServiceHelper.loadDynamicObject(new QFilter[]{motionFilter});
                    if (!HRObjectUtils.isEmpty(cadre)) {
                        DynamicObjectCollection entrys = cadre.getDynamicObjectCollection("mmeetpsubentry");
                        // Collects the person ids of position-card entries that have a person;
                        // these ids form the allow-list used when tag is true.
                        existPersonIds = entrys.stream().filter(entry -> entry.getDynamicObject("mappremperson") != null).map(entry -> entry.getLong("mappremperson.id")).collect(Collectors.toList());
                    }
                }

                // Reads the recommendation result card of the selected position. Each person not
                // already listed is added with the fixed activity label.
                if (recrescard != null) {
                    DynamicObjectCollection entrys = recrescard.getDynamicObjectCollection("rrecsubentry");

                    for (DynamicObject entry : entrys) {
                        DynamicObject appRemPerson = entry.getDynamicObject("rappremperson");
                        if (HRObjectUtils.isEmpty(appRemPerson)) {
                            continue;
                        }
                        Long appRemPersonId = appRemPerson.getLong("id");
                        if (!personIds.contains(appRemPersonId)) {
                            if (tag) {
                                if (existPersonIds.contains(appRemPersonId)) {
                                    String conclusion = entry.getString("conclusion");
                                    String trackStatus = "0";
                                    String currentActivity = ResManager.loadKDString("民主推荐", "MotionPreTrackFormPlugin_4", "sihc-soecadm-formplugin");
                                    // Conclusion "0" gives track status "2"; any other conclusion
                                    // leaves it at "0".
                                    if (HRStringUtils.equals(conclusion, "0")) {
                                        trackStatus = "2";
                                    }
                                    MotionPreTrackPersonEntity personEntity = new MotionPreTrackPersonEntity(appRemPersonId
                                            , trackStatus
                                            , currentActivity
                                            , null
                                            , null
                                            , appRemPerson.getString("number")
                                    );
                                    personEntityList.add(personEntity);
                                    personIds.add(appRemPersonId);
                                }
                            } else {

                                // When the recommendation status is not "A", every recommended
                                // person not already listed is added with the same status rule.
                                String conclusion = entry.getString("conclusion");
                                String trackStatus = "0";
                                String currentActivity = ResManager.loadKDString("民主推荐", "MotionPreTrackFormPlugin_4", "sihc-soecadm-formplugin");
                                if (HRStringUtils.equals(conclusion, "0")) {
                                    trackStatus = "2";
                                }
                                MotionPreTrackPersonEntity personEntity = new MotionPreTrackPersonEntity(appRemPersonId
                                        , trackStatus
                                        , currentActivity
                                        , null
                                        , null
                                        , appRemPerson.getString("number")
                                );
                                personEntityList.add(personEntity);
                                personIds.add(appRemPersonId);


                            }

                        }
                    }
                }
            }

        }
    }

    /**
     * Returns the recommendation record of the motion, or whatever loadDynamicObject yields when
     * none exists. Both recommendation-based finders call it and test the result.
     */
    private static DynamicObject getDemRecPre(Long motionId) {
        QFilter motionFilter = new QFilter("motionid", "=", motionId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_demrecpre");
        DynamicObject demrecpre = serviceHelper.loadDynamicObject(new QFilter[]{motionFilter});
        return demrecpre;
    }

    /**
     * Reads the motion's registration bills, newest modification first, filtered by the selected
     * position when there is one.
     */
    private void findAppRemRegPerson(List<MotionPreTrackPersonEntity> personEntityList, Long motionId, List<Long> personIds) {
        QFilter motionFilter = new QFilter("motionpre", "=", motionId);
        String motionPosition = (String) this.getModel().getValue("motposition");
        if (HRStringUtils.isNotEmpty(motionPosition)) {
            motionFilter.and(new QFilter("motpreposition", "=", Long.parseLong(motionPosition)));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");
        DynamicObject[] appRemRegs = serviceHelper.query("appremstatus,appremper,id,billsource", new QFilter[]{motionFilter}, "modifytime desc");
        // Statuses are processed in the order B, C, D, A because the skip rules for D and A depend
        // on which persons the earlier passes already listed.
        setPersonEntityList(personEntityList, personIds, appRemRegs, "B");
        setPersonEntityList(personEntityList, personIds, appRemRegs, "C");
        setPersonEntityList(personEntityList, personIds, appRemRegs, "D");
        setPersonEntityList(personEntityList, personIds, appRemRegs, "A");

    }

    @ExcludeGeneratedReport
    private void setPersonEntityList(List<MotionPreTrackPersonEntity> personEntityList, List<Long> personIds, DynamicObject[] appRemRegs, String targetAppRemStatus) {
        for (DynamicObject appRemReg : appRemRegs) {
            String appRemStatus = appRemReg.getString("appremstatus");
            if (HRStringUtils.equals(appRemStatus, targetAppRemStatus)) {
                Long appRemRegId = appRemReg.getLong("id");
                DynamicObject appRemPerson = appRemReg.getDynamicObject("appremper");
                // Bills without a person are skipped before any id is recorded.
                if (HRObjectUtils.isEmpty(appRemPerson)) {
                    continue;
                }
                Long appRemPersonId = appRemPerson.getLong("id");
                String billSource = appRemReg.getString("billsource");


                if (HRStringUtils.equals(targetAppRemStatus, "B") || HRStringUtils.equals(targetAppRemStatus, "C")) {
                    personIds.add(appRemPersonId);
                } else if ((HRStringUtils.equals(targetAppRemStatus, "D") && personIds.contains(appRemPersonId))
                        || (HRStringUtils.equals(targetAppRemStatus, "A") && HRStringUtils.equals(billSource, "0"))
                        || (HRStringUtils.equals(targetAppRemStatus, "A") && personIds.contains(appRemPersonId))
                ) {
                    continue;
                } else {
                    personIds.add(appRemPersonId);
                }
                // Track status is "1" for C, "2" for D and "0" otherwise.
                String trackStatus = "0";

                String currentActivity = null;
                if (HRStringUtils.equals("C", appRemStatus)) {
                    trackStatus = "1";
                } else if (HRStringUtils.equals("D", appRemStatus)) {
                    trackStatus = "2";
                    // For D bills, the activity is the names of flow nodes whose status matches
                    // TERMINATE. Names X and Y build "X；Y；", which becomes "X；Y".
                    WFFlowNode showFlowNode = (ServiceFactory.getService(AppRemRegService.class)).getShowWFFlowNodeWithAppRemRegBillId(appRemRegId);
                    StringBuilder stringBuilder = new StringBuilder();
                    List<String> nodeIds = com.google.common.collect.Lists.newArrayListWithCapacity(16);
                    this.getCurrentActivity(showFlowNode, stringBuilder, WFGroupDecisionTypeEnum.TERMINATE, nodeIds);
                    currentActivity = HRStringUtils.substringBeforeLast(stringBuilder.toString(), SPLIT);
                } else if (HRStringUtils.equals("B", appRemStatus)) {
                    // B bills use the same flow lookup but match nodes in WAIT status.
                    WFFlowNode showFlowNode = (ServiceFactory.getService(AppRemRegService.class)).getShowWFFlowNodeWithAppRemRegBillId(appRemRegId);
                    StringBuilder stringBuilder = new StringBuilder();
                    List<String> nodeIds = com.google.common.collect.Lists.newArrayListWithCapacity(16);
                    this.getCurrentActivity(showFlowNode, stringBuilder, WFGroupDecisionTypeEnum.WAIT, nodeIds);
                    currentActivity = HRStringUtils.substringBeforeLast(stringBuilder.toString(), SPLIT);
                } else if (HRStringUtils.equals("A", appRemStatus)) {
                    // A bills have no flow yet and get a fixed localized activity label.
                    currentActivity = ResManager.loadKDString("任免登记", "MotionPreTrackFormPlugin_3", "sihc-soecadm-formplugin");
                }
                MotionPreTrackPersonEntity personEntity = new MotionPreTrackPersonEntity(appRemPersonId
                        , trackStatus
                        , currentActivity
                        , appRemRegId
                        , appRemStatus
                        , appRemPerson.getString("number")
                );
                personEntityList.add(personEntity);
            }
        }

    }

    @ExcludeGeneratedReport
    private void getCurrentActivity(WFFlowNode flowNode, StringBuilder activityName, WFGroupDecisionTypeEnum wfGroupDecisionTypeEnum, List<String> nodeIds) {
        if (flowNode == null) {
            return;
        }
        if (HRACTIVITY.equals(flowNode.getType())) {
            List<Map<String, String>> nodeStatusInfo = getNodeStatusInfo(flowNode);
            for (Map<String, String> statusInfo : nodeStatusInfo) {
                if (HRStringUtils.equals(statusInfo.get(STATUS), wfGroupDecisionTypeEnum.getStatus())) {
                    String id = flowNode.getId();
                    if (!nodeIds.contains(id)) {
                        activityName.append(flowNode.getName().getLocaleValue()).append(SPLIT);
                        nodeIds.add(id);
                    }
                }
            }
        }
        for (WFFlowNode childNode : flowNode.getNextNodes()) {
            getCurrentActivity(childNode, activityName, wfGroupDecisionTypeEnum, nodeIds);
        }
    }

    /**
     * 获取流程快照中流程节点上的状态信息。
     *
     * @param wfFlowNode
     */
    private List<Map<String, String>> getNodeStatusInfo(WFFlowNode wfFlowNode) {
        // Returns the status list stored under STATUSINFO, or an empty list, so nodes without it
        // never match in getCurrentActivity.
        if (wfFlowNode.getExtProps().get(STATUSINFO) != null) {
            List<Map<String, String>> nodeInfo = (List<Map<String, String>>) wfFlowNode.getExtProps().get(STATUSINFO);
            return nodeInfo;
        }
        return Lists.newArrayListWithExpectedSize(10);
    }


}
