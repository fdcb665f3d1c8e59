/*
 * Drives the publication batch bill form. Before binding it sets button visibility, a new bill
 * number and the date-picker bounds. Toolbar clicks, field changes and form-specific captions are
 * routed through lookup maps filled in the constructor. Picking people opens a filtered
 * multi-select list, and its close callback hands the chosen ids to the batch application service.
 * Deleting rows keeps the removed ids in the page cache. Before save or enter-save, the rich text
 * of the template child page (page id cached under "tmpl_pageId") is copied into the model and the
 * cached template parameters are compared with freshly built ones. A mismatch asks for
 * confirmation, and the confirm callback sets "is_confirm_enter" and reruns the stored operation.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.domain.config.AppConfigService;
import kd.sihc.soebs.business.domain.integration.IntegrateDocSysService;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.publication.IPubBatApplicationService;
import kd.sihc.soecadm.business.application.service.publication.impl.PubBatApplicationService;
import kd.sihc.soecadm.business.domain.publication.IPubTempDomainService;
import kd.sihc.soecadm.business.domain.publication.impl.PubTempDomainService;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;
import kd.sihc.soecadm.common.enums.publication.PubOperateEnum;
import kd.sihc.soecadm.common.utils.DateUtils;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 公示批次单据插件
 */
public class PubBatPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * The service objects are static, so one set of instances serves every page that uses this
     * plugin.
     */
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();

    private static final IPubBatApplicationService pubBatApplicationService = new PubBatApplicationService();

    private static final IPubQueryService pubQueryService = new PubQueryService();

    private static final IPubTempDomainService pubTempDomainService = new PubTempDomainService();

    private static final TempManageQueryService tempManageQueryService = ServiceFactory.getService(TempManageQueryService.class);

    /**
     * Upper bound on characters in pubcontent_tag, checked in beforeDoOperation; for example,
     * 50001 characters cancels the save with a tip.
     */
    private static final int MAX_CONTENT_LEN = 50000;

    private static final Log logger = LogFactory.getLog(PubBatPlugin.class);

    private static final HrcsBizDataPermissionService hrcsBizDataPermissionService = kd.sihc.soecadm.business.servicehelper.ServiceFactory
            .getService(HrcsBizDataPermissionService.class);

    /**
     * Maps a toolbar item key to its handler, looked up in itemClick; keys not in the map are
     * ignored there.
     */
    private final Map<String, Consumer<IFormView>> ITEM_CLICK_MAP = Maps.newHashMapWithExpectedSize(16);

    /**
     * Maps a form id to a handler that edits the show parameter before the form opens; preOpenForm
     * loads the batch record and passes it in.
     */
    private final Map<String, BiConsumer<DynamicObject, BillShowParameter>> LAB_MAP = Maps
            .newHashMapWithExpectedSize(16);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        String formId = formShowParameter.getFormId();
        // Only form ids that are LAB_MAP keys are handled; the pk is cast to Long, so these forms
        // must be opened with a Long pk.
        if (LAB_MAP.containsKey(formId)) {
            DynamicObject pubBat = pubQueryService.getPubBatById((Long) pkId);
            LAB_MAP.get(formId).accept(pubBat, formShowParameter);
        }
    }

    /**
     * 字段值变化对应的处理方法
     */
    private final Map<String, Consumer<Object>> PROPERTY_CHANGE_MAP = new HashMap<>();

    /**
     * Fields whose change makes propertyChanged write "1" under "isChanged" in the page cache.
     */
    private final List<String> PROPERTY_CHANGE_TEMP_LIST = new ArrayList<>();

    /**
     * Toolbar keys that mark the page as changed in itemClick, after any mapped handler has
     * already run.
     */
    private final List<String> ADD_NEW_ENTRY_LIST = new ArrayList<>();

    /**
     * Handlers are keyed by toolbar item, form id and field name. The maps belong to this instance, so
     * the handlers act on this page's own view even while other pages are open.
     */
    public PubBatPlugin() {
        ITEM_CLICK_MAP.put("btn_add", this::addPubPerHandle);
        ITEM_CLICK_MAP.put("btn_del", this::delPubPerHandle);

        LAB_MAP.put("soecadm_pubbat_aldyinp", this::aldyInpHandle);
        LAB_MAP.put("soecadm_pubbat_aldycompl", this::aldyComplHandle);

        PROPERTY_CHANGE_MAP.put("pubstartdate", this::startDateHandle);
        PROPERTY_CHANGE_MAP.put("pubenddate", this::endDateHandle);
        PROPERTY_CHANGE_MAP.put("pubtmpl", this::tmplHandle);

        PROPERTY_CHANGE_TEMP_LIST.add("pubpername");
        PROPERTY_CHANGE_TEMP_LIST.add("pubperno");
        PROPERTY_CHANGE_TEMP_LIST.add("aposname");
        PROPERTY_CHANGE_TEMP_LIST.add("pubtitle");
        PROPERTY_CHANGE_TEMP_LIST.add("pubstartdate");
        PROPERTY_CHANGE_TEMP_LIST.add("pubenddate");
        PROPERTY_CHANGE_TEMP_LIST.add("pubinscorg");
        PROPERTY_CHANGE_TEMP_LIST.add("pubmode");
        PROPERTY_CHANGE_TEMP_LIST.add("pubscope");
        PROPERTY_CHANGE_TEMP_LIST.add("recdept");
        PROPERTY_CHANGE_TEMP_LIST.add("receiver");
        PROPERTY_CHANGE_TEMP_LIST.add("recphone");
        PROPERTY_CHANGE_TEMP_LIST.add("recemail");
        PROPERTY_CHANGE_TEMP_LIST.add("ispubtmpl");

        ADD_NEW_ENTRY_LIST.add("btn_del");
        ADD_NEW_ENTRY_LIST.add("add_entry");
        ADD_NEW_ENTRY_LIST.add("del_entry");
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Clicks on both toolbars reach itemClick; F7 selection on the pubtmpl field is routed to
        // beforeF7Select on this plugin.
        addItemClickListeners("toolbar_operation");
        addItemClickListeners("toolbar_rec");
        BasedataEdit basedataEdit = this.getControl("pubtmpl");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        // 根据是否集成公示系统控制推送相关按钮的显示
        Boolean integrationOASys = IntegrateDocSysService.getInstance().isIntegrationPubSys();
        this.getView().setVisible(integrationOASys, PubOperateEnum.BAR_PUSHPUB.getCode(),
                PubOperateEnum.BTN_ENTERANDPUSH.getCode());

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // An empty billno marks a new bill, which gets a number from the code rule and the default
        // ispubtmpl from app config; a bill that has a number keeps its stored flag.
        if (StringUtils.isEmpty(dataEntity.getString("billno"))) {
            dataEntity.set("billno", CodeRuleServiceHelper.getNumber("soecadm_pubbat", dataEntity, null));
            dataEntity.set("ispubtmpl", AppConfigService.getInstance().getIsPubTmpl());
        }
        boolean isPubTmpl = dataEntity.getBoolean("ispubtmpl");
        BasedataEdit pubTmpl = this.getControl("pubtmpl");
        // Template mode makes pubtmpl mandatory, shows btn_view only in view status, hides the
        // attachment panel and save buttons, and renders the template form.
        if (isPubTmpl) {
            pubTmpl.setMustInput(true);
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            this.getView().setVisible(OperationStatus.VIEW.equals(status), "btn_view");
            this.getView()
                    .setVisible(false, "flex_attachment", PubOperateEnum.BAR_SAVE.getCode(),
                            PubOperateEnum.BTN_SAVE.getCode());
            pubTempDomainService.showTempFormHandle(this.getView(), false);
        } else {
            pubTmpl.setMustInput(false);
            // Without a template, the entry's pubperid values are joined with commas and cached
            // under "pubPerId"; for example, rows with ids 11 and 12 give "11,12".
            String pubPerIdStr = dataEntity.getDynamicObjectCollection("per_entity").stream()
                    .map(perEntry -> String.valueOf(perEntry.getLong("pubperid"))).collect(Collectors.joining(","));
            this.getPageCache().put("pubPerId", pubPerIdStr);
            this.getView().setVisible(false, "flex_pubtmpl", PubOperateEnum.BTN_PREVIEW.getCode(),
                    PubOperateEnum.BAR_PREVIEW.getCode());
        }
        // 控制时间的范围
        dateHandle(dataEntity);

        // 操作组织赋值
        IFormView parentView = this.getView().getParentView();
        // Org is copied only when the parent page is a bill view; other parents leave org
        // untouched.
        if (Objects.nonNull(parentView) && parentView instanceof IBillView) {
            this.valueHandle(parentView);
        }
        // 带有openfromrec参数打开时隐藏相关控件
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getCustomParam("openfromrec") != null) {
            this.getView().setVisible(false ,"advconap1","flex_pubtmpl","pubinscorg");
        }
        // 设置创建和修改时间
        setTimeLable();
    }

    /**
     * 操作组织赋值
     *
     * @param parentView 父页面
     */
    private void valueHandle(IFormView parentView) {
        // Reads the parent's data entity and copies its org value onto this bill through the
        // model.
        DynamicObject pubPer = parentView.getModel().getDataEntity(true);
        this.getModel().setValue("org", pubPer.get("org"));
    }

    /**
     * 日期控件处理
     *
     * @param dataEntity 实体
     */
    private void dateHandle(DynamicObject dataEntity) {
        // Bounds the pickers from the stored dates so that end cannot precede start and start
        // cannot follow end; a null date leaves the other picker as it is.
        Date startDate = this.getModel().getDataEntity(true).getDate("pubstartdate");
        Date endDate = this.getModel().getDataEntity(true).getDate("pubenddate");
        if (Objects.nonNull(startDate)) {
            DateEdit endDateEdit = this.getControl("pubenddate");
            endDateEdit.setMinDate(startDate);
        }
        if (Objects.nonNull(endDate)) {
            DateEdit startDateEdit = this.getControl("pubstartdate");
            startDateEdit.setMaxDate(endDate);
        }
        // Fills the create and modify time labels with values formatted for the soecadm_pubbat
        // fields.
        Date createTime = dataEntity.getDate("createtime");
        Date modifyTime = dataEntity.getDate("modifytime");
        Label createTimeLbl = this.getControl("lbl_createtime");
        createTimeLbl.setText(HRInteDateTimeUtil.formatDate("soecadm_pubbat", "createtime", createTime));
        Label modifyTimeLbl = this.getControl("lbl_modifytime");
        modifyTimeLbl.setText(HRInteDateTimeUtil.formatDate("soecadm_pubbat", "modifytime", modifyTime));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String keyName = args.getProperty().getName();
        // Only the first change-set entry's new value reaches the mapped handler.
        if (PROPERTY_CHANGE_MAP.containsKey(keyName)) {
            Object newValue = args.getChangeSet()[0].getNewValue();
            PROPERTY_CHANGE_MAP.get(keyName).accept(newValue);
        }
        // A pubperid change clears the model's data-changed flag, so filling person ids does not
        // count as an edit.
        if (HRStringUtils.equals(keyName, "pubperid")) {
            this.getModel().setDataChanged(false);
        }
        if (PROPERTY_CHANGE_TEMP_LIST.contains(keyName)) {
            this.getPageCache().put("isChanged", "1");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The mapped handler gets this page's view; unmapped keys fall through to the
        // change-marking check below.
        if (ITEM_CLICK_MAP.containsKey(evt.getItemKey())) {
            ITEM_CLICK_MAP.get(evt.getItemKey()).accept(this.getView());
        }

        if (ADD_NEW_ENTRY_LIST.contains(evt.getItemKey())) {
            this.getPageCache().put("isChanged", "1");
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only save and enter-save are checked here; every other operation passes straight
        // through.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (PubOperateEnum.BTN_SAVE.getCode().equals(operateKey) ||
                PubOperateEnum.BAR_ENTERSAVE.getCode().equals(operateKey)) {
            String tmplPageId = this.getPageCache().get("tmpl_pageId");
            // With no cached template page id, both the comparison and the length check are
            // skipped and the operation proceeds.
            if (StringUtils.isEmpty(tmplPageId)) {
                return;
            }
            // The child page's rich text is copied into pubcontent_tag first, so the saved content
            // follows the editor and the length check sees it.
            IFormView tempView = this.getView().getView(tmplPageId);
            RichTextEditor editor = tempView.getControl("emailrichtext");
            String textContent = editor.getText();
            this.getModel().setValue("pubcontent_tag", textContent);

            // 未确认过时，公示参数发生变化则提示用户确认后再提交
            String isConfirmEnter = this.getView().getPageCache().get("is_confirm_enter");
            if (StringUtils.isEmpty(isConfirmEnter)) {
                // The "pubtmpl" JSON in the page cache is the earlier parameter snapshot.
                // compareMaps only walks the keys of its first argument, so it is called in both
                // directions to catch keys present on either side only.
                Map<String, Object> customParamMap = JSONObject.parseObject(this.getView().getPageCache().get("pubtmpl"));
                Map<String, Object> viewParamMap = pubTempDomainService.customParamHandle(this.getView(), false);
                if (!this.compareMaps(customParamMap, viewParamMap) || !this.compareMaps(viewParamMap, customParamMap)) {
                    // Stores the operation key so confirmCallBack can rerun it; the current run is
                    // cancelled until the user answers.
                    this.getPageCache().put("submit", operateKey);
                    this.getView().showConfirm(ResManager.loadKDString("检测到公示人员/公示信息/公示举报受理信息发生变化，"
                                    + "若不点击公示模板的“刷新”按钮，则无法生成最新的公示批次信息，确定提交吗？",
                            "PubBatPlugin_0", "sihc-soecadm-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("btn_refresh"));
                    args.setCancel(true);
                    return;
                }
            }

            // 控制公示内容不能超过50000个字符
            String contentTag = this.getModel().getDataEntity(true).getString("pubcontent_tag");
            // Blank content passes; only content longer than MAX_CONTENT_LEN cancels with a tip
            // showing the limit.
            if (!StringUtils.isBlank(contentTag) && (contentTag.length() > MAX_CONTENT_LEN)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("公示内容不能超过%s个字符。",
                        "PubBatPlugin_3", "sihc-soecadm-formplugin"), MAX_CONTENT_LEN));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer reruns the stored operation. "is_confirm_enter" then stays in the page
        // cache, so later saves on this page skip the parameter comparison.
        if ("btn_refresh".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.getView().getPageCache().put("is_confirm_enter", "true");
            this.getView().invokeOperation(this.getPageCache().get("submit"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            // A successful plain save hides its default message and ends here; other successful
            // operations go to operateService with this view.
            if ("save".equals(args.getOperateKey())) {
                operationResult.setShowMessage(false);
                return;
            }
            operateService.pubBatOperationExecution(args, this.getView());
        }
    }

    @ExcludeGeneratedReport
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Return from the person picker: the selected primary keys, cast to Long, go to
        // setValueHandle to fill the entry, and the page is marked changed. A null or empty
        // selection does nothing.
        if ("soecadm_pubperf7".equals(evt.getActionId())) {
            ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) evt.getReturnData();
            if (CollectionUtils.isEmpty(returnDataList)) {
                return;
            }
            List<Long> pubPerIdList = returnDataList.stream().map(returnDate -> (Long) returnDate.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            pubBatApplicationService.setValueHandle(this.getView(), pubPerIdList);
            this.getPageCache().put("isChanged", "1");
        } else if ("soecadm_pubview".equals(evt.getActionId()) && Objects.nonNull(evt.getReturnData())) {
            this.getModel().setValue("pubcontent_tag", evt.getReturnData());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Sets skip-no-field on the close event and passes the data entity with UN_CHANGED_PROPS
        // to FormBizChangeUtils.setBizChanged before the close check runs.
        event.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
    }

    /**
     * Field names handed to FormBizChangeUtils.setBizChanged in beforeClosed.
     */
    private static final String[] UN_CHANGED_PROPS = {
            "pubper_id", "org", "billno", "pubstatus",
            "pubpername", "pubperno", "aposname"};

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("pubtmpl".equals(name)) {
            // The template F7 list is limited to the admin-org filter from tempManageQueryService
            // plus fixed use-scene id, enable, status and template-type values. The combined
            // filter is set on the list and logged before and after.
            QFilter qFilterAdminOrg = tempManageQueryService.queryTplByAppAdminOrg();
            logger.info("PubBatPlugin.beforeF7Select.qFilterAdminOrg->{}", qFilterAdminOrg);
            QFilter qFilter = new QFilter("usescene.id", "=", 1010L).and("enable", "=", "1")
                    .and("status", "=", "C").and("usescene.tpltype", "=", "1").and(qFilterAdminOrg);
            logger.info("PubBatPlugin.beforeF7Select.qFilter->{}", qFilter);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            logger.info("PubBatPlugin.beforeF7Select.getQFilters->{}",
                    showParameter.getListFilterParameter().getQFilters());
        }
    }

    @ExcludeGeneratedReport
    private boolean compareMaps(Map<String, Object> map1, Map<String, Object> map2) {
        for (Map.Entry<String, Object> entry : map1.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ("richtext".equals(key)) {
                continue;
            }
            if (!"accinfo".equals(key) && !"accperinfo".equals(key)) {
                if (!map2.containsKey(key) || (!map2.get(key).equals(value) &&
                        !map2.get(key).toString().equals(value.toString()))) {
                    return false;
                }
            } else {
                List<Map<String, String>> value1 = (List<Map<String, String>>) value;
                List<Map<String, String>> value2 = (List<Map<String, String>>) map2.get(key);
                if (!compareLists(value1, value2)) {
                    return false;
                }
            }
        }
        return true;
    }

    @ExcludeGeneratedReport
    private boolean compareLists(List<Map<String, String>> list1, List<Map<String, String>> list2) {
        // Two null lists are equal and one null list is not. Otherwise null-valued entries are
        // dropped and the maps are compared position by position, so order matters; [{a=1,
        // b=null}] equals [{a=1}].
        if (list1 == null && list2 == null) {
            return true;
        } else if (list1 == null || list2 == null) {
            return false;
        } else {
            List<Map<String, String>> flist1 = filterNullValues(list1);
            List<Map<String, String>> flist2 = filterNullValues(list2);
            if (flist1.size() != flist2.size()) {
                return false;
            }

            return IntStream.range(0, flist1.size()).allMatch(i -> mapEquals(flist1.get(i), flist2.get(i)));
        }
    }

    @ExcludeGeneratedReport
    private List<Map<String, String>> filterNullValues(List<Map<String, String>> list) {
        // Builds new maps without null values and leaves the input maps unchanged; the merge
        // function only matters if keys collide, and then it keeps the later value.
        List<Map<String, String>> filteredList = Lists.newArrayListWithCapacity(10);
        list.forEach(map -> {
            Map<String, String> filteredMap = map.entrySet().stream()
                    .filter(entry -> entry.getValue() != null)
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            Map.Entry::getValue,
                            (a, b) -> b,
                            () -> Maps.newHashMapWithExpectedSize(16)
                    ));
            filteredList.add(filteredMap);
        });
        return filteredList;
    }

    @ExcludeGeneratedReport
    private boolean mapEquals(Map<String, String> map1, Map<String, String> map2) {
        // Equal when the key sets match and each value equals the other's; the maps come from
        // filterNullValues, so getValue is never null here.
        return map1.keySet().equals(map2.keySet()) && map1.entrySet().stream()
                .allMatch(entry -> entry.getValue().equals(map2.get(entry.getKey())));
    }

    /**
     * Ignores the new template value and re-renders the template form from the current view.
     */
    private void tmplHandle(Object tmpl) {
        pubTempDomainService.showTempFormHandle(this.getView(), false);
    }

    /**
     * 结束日期变化时的处理方法
     *
     * @param endDate 结束时间
     */
    @ExcludeGeneratedReport
    private void endDateHandle(Object endDate) {
        // Clearing the end date resets the start picker's maximum to a fixed bound parsed from a
        // literal, rather than leaving the old end in force.
        DateEdit startDateEdit = this.getControl("pubstartdate");
        if (Objects.nonNull(endDate)) {
            startDateEdit.setMaxDate((Date) endDate);
        } else {
            Date date = DateUtils.parseDate("2999-12-31", "yyyy-MM-dd");
            startDateEdit.setMaxDate(date);
        }
    }

    @ExcludeGeneratedReport
    private void startDateHandle(Object startDate) {
        // Clearing the start date resets the end picker's minimum to a fixed early bound, so any
        // end date can be chosen again.
        DateEdit endDateEdit = this.getControl("pubenddate");
        if (Objects.nonNull(startDate)) {
            endDateEdit.setMinDate((Date) startDate);
        } else {
            Date date = DateUtils.parseDate("1900-01-01", "yyyy-MM-dd");
            endDateEdit.setMinDate(date);
        }
    }

    @ExcludeGeneratedReport
    private void aldyComplHandle(DynamicObject pubBat, BillShowParameter showParameter) {
        // Completed batches open read-only, with a caption built from resource text and the bill
        // number.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCaption(ResManager.loadKDString("已完成公示-%s", "PubBatPlugin_2",
                "sihc-soecadm-formplugin", pubBat.getString("billno")));
    }

    @ExcludeGeneratedReport
    private void aldyInpHandle(DynamicObject pubBat, BillShowParameter showParameter) {
        // Entered batches only get a caption with the bill number; the open status is left as
        // given.
        showParameter.setCaption(ResManager.loadKDString("已录入公示-%s", "PubBatPlugin_1",
                "sihc-soecadm-formplugin", pubBat.getString("billno")));
    }

    @ExcludeGeneratedReport
    private void delPubPerHandle(IFormView view) {
        EntryGrid entryGrid = view.getControl("per_entity");
        int[] selectRows = entryGrid.getSelectRows();
        // Without a selection a tip is shown and nothing is deleted.
        if (0 == selectRows.length) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DelConvoApplicationService_0",
                    "sihc-soecadm-business"));
            return;
        }
        DynamicObjectCollection existsPubPerList = view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("per_entity");
        // Selecting every row is refused, so the entry always keeps at least one row.
        if (selectRows.length == existsPubPerList.size()) {
            view.showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "DelConvoApplicationService_0",
                    "sihc-soecadm-business"));
            return;
        }
        // 历史删除的公示人员id集合
        String pubPerIdStr = this.getPageCache().get("pubperid");

        // The earlier deleted ids from the cache are combined with the selected rows' pubperid
        // values and stored joined by commas; for example, cache "7" plus rows holding 8 and 9
        // gives "7,8,9".
        List<String> delPubPerIdList = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(pubPerIdStr)) {
            Collections.addAll(delPubPerIdList, pubPerIdStr.split(","));
        }

        Arrays.stream(selectRows).forEach(row -> {
            Long pubPerId = (Long) this.getModel().getValue("pubperid", row);
            delPubPerIdList.add(String.valueOf(pubPerId));
        });
        // 设置到缓存
        this.getPageCache().put("pubperid", Joiner.on(',').skipNulls().join(delPubPerIdList));

        // Rows are deleted only after their ids have been read, because deleting shifts the row
        // indexes.
        view.getModel().deleteEntryRows("per_entity", selectRows);
    }

    @ExcludeGeneratedReport
    private void addPubPerHandle(IFormView view) {
        // The multi-select list shows people whose activitystatus is "0", whose id is not already
        // in the entry, and whose org matches the bill. The user's admin-org and org permission
        // filters are added on top.
        ListShowParameter f7ShowParameter = ShowFormHelper.createShowListForm(
                "soecadm_pubperf7", true, 2);
        ListFilterParameter filterParameter = new ListFilterParameter();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        List<Object> pubPerIdList = dataEntity.getDynamicObjectCollection("per_entity").stream()
                .map(obj -> obj.get("pubperid")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activitystatus", "=", "0")
                .and("id", "not in", pubPerIdList)
                .and("org.id", "=", dataEntity.getLong("org.id"));
        QFilter authOrgFilter = hrcsBizDataPermissionService.getUserAdminOrgF7Filter("soecadm_pubper",
                "authorg", "authentry.authorg");
        // When a permission filter exists, people whose position admin org is 0 are also allowed
        // through.
        if (authOrgFilter != null) {
            authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
        }
        qFilter.and(authOrgFilter);
        QFilter orgFilter = hrcsBizDataPermissionService.getUserOrgFilter("org");
        qFilter.and(orgFilter);
        // 设置过滤条件
        filterParameter.getQFilters().add(qFilter);
        // The list opens under another form id, while the callback action id "soecadm_pubperf7" is
        // what closedCallBack matches to fill the entry.
        f7ShowParameter.setFormId("soebs_listf7maxselectn");
        f7ShowParameter.setListFilterParameter(filterParameter);
        f7ShowParameter.setCloseCallBack(new CloseCallBack("kd.sihc.soecadm.formplugin.web.publication.PubBatPlugin",
                "soecadm_pubperf7"));
        view.showForm(f7ShowParameter);
    }

    private void setTimeLable() {
        // Runs last in beforeBindData and writes the same two labels from the model values, so the
        // labels show the values the model holds once binding setup ends.
        Date createTime = (Date) this.getModel().getValue("createtime");
        Label createtimelabel = this.getView().getControl("lbl_createtime");
        createtimelabel.setText(HRInteDateTimeUtil.formatDate("soecadm_pubbat", "createtime", createTime));
        Date modifyTime = (Date) this.getModel().getValue("modifytime");
        Label modifylabel = this.getView().getControl("lbl_modifytime");
        modifylabel.setText(HRInteDateTimeUtil.formatDate("soecadm_pubbat", "modifytime", modifyTime));
    }
}
