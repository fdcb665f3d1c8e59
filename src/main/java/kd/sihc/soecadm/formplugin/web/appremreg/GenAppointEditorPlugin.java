/*
 * Handles export and preview operations on appointment/removal registrations, both from the list
 * and from the detail form. Before a list export it caps the selection at 200 rows, and list
 * preview needs exactly one row. After a successful operation it reloads the registrations and
 * builds Person records, then either downloads the file at a URL from AppointEditorHelper or opens
 * soecadm_previewappoint in a new main tab. getAppRemRegs turns the list selection into loaded
 * rows, and getPersonList merges freshly generated Person data with copies saved in edit records,
 * with isFinish deciding which saved copies are kept whole.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;
import kd.sihc.soebs.business.application.service.appedirecord.AppEdiRecordApplication;
import kd.sihc.soebs.business.domain.appointeditor.AppointEditorHelper;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemPersonExternalService;
import kd.sihc.soecadm.business.application.service.appremreg.AppRemGenAppointEditorService;
import kd.sihc.soecadm.business.domain.discussiondecision.service.DiscDeciDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

/**
 * description:任免登记列表表单插件
 */
public class GenAppointEditorPlugin extends HRCoreBaseList {

    /**
     * The services are fetched once when the class loads and are shared by every instance of this
     * plugin.
     */
    private static final AppRemPersonExternalService appRemPersonExternalService =
            ServiceFactory.getService(AppRemPersonExternalService.class);
    private static final DiscDeciDomainService discDeciDomainService = (DiscDeciDomainService)
            ServiceFactory.getService(DiscDeciDomainService.class);
    private static final AppRemGenAppointEditorService appointEditorService =
            ServiceFactory.getService(AppRemGenAppointEditorService.class);

    private static final AppRemRegQueryService REM_REG_QUERY_SERVICE =
            ServiceFactory.getService(AppRemRegQueryService.class);

    /**
     * Upper bound on selected rows for the two list export operations; the same number is
     * formatted into the tip text, so changing it changes the message too.
     */
    private static final int MAX_SELECT_COUNT = 200;

    /**
     * Only the list operations exportappoint, exportappointwordlist and previewappointlist are
     * checked here; setCancel(true) stops the operation, and every other key passes through
     * unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.equals("exportappoint", operateKey)
                || HRStringUtils.equals("exportappointwordlist", operateKey)) {
            // With 201 selected rows the tip shows the limit 200 and the export is cancelled;
            // exactly 200 rows are allowed.
            if (args.getListSelectedData().size() > MAX_SELECT_COUNT) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("最多可选择%s条数据执行。", "ActivityListCommon_0",
                                "sihc-soecadm-formplugin", new Object[0]), MAX_SELECT_COUNT));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals("previewappointlist", operateKey)) {
            // Preview opens one tab for one record, and the later get(0) on the selected rows
            // relies on exactly one row being selected.
            if (args.getListSelectedData().size() != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只能选择一条数据预览。", "ActivityListCommon_1", "sihc-soecadm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Dispatches on the operate key, and each branch acts only when the operation result reports
     * success. The list branches work on the selected rows, while exportappointdet,
     * exportappointword and previewappoint work on the model's current data entity.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("exportappoint".equals(operateKey) || "exportappointwordlist".equals(operateKey)) {
            // 有成功数据时清除原有的错误信息
            if (args.getOperationResult().getSuccessPkIds() != null && args.getOperationResult().getSuccessPkIds().size() > 0) {
                // Forcing success lets the branches below run for a partly failed export: with 3
                // rows selected and 1 failing, the export still runs for the selection and the
                // failed row's errors and validation results are cleared from the result.
                args.getOperationResult().setSuccess(true);
                args.getOperationResult().setAllErrorInfo(Collections.emptyList());
                args.getOperationResult().setValidateResult(new ValidateResultCollection());
            }
        }

        if ("exportappoint".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //导出任免审批表
            DynamicObject[] appRemRegs = getAppRemRegs();
            // An empty array means none of the selected ids matched a stored registration.
            if (appRemRegs.length > 0) {
                List<Person> personList = getPersonList(appRemRegs);
                // 调用公共接口
                String downLoadUrl = AppointEditorHelper.appointEditorUrl(personList);
                this.getView().download(downLoadUrl);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("任免登记已不存在，无法下载（*.lrmx）。", "GenAppointAppForListPlugin_0",
                                "sihc-soecadm-formplugin", new Object[0]));
            }
        } else if ("previewappointlist".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //预览任免审批表
            Object primaryKeyValue = this.getSelectedRows().get(0).getPrimaryKeyValue();
            // The key of the first selected row (beforeDoOperation allows only one) is parsed
            // through toString into a Long; an empty key skips the preview with no tip.
            if (!ObjectUtils.isEmpty(primaryKeyValue)) {
                DynamicObject[] appRemRegs = REM_REG_QUERY_SERVICE.getAppRemRegInfos(Collections.singletonList(Long.valueOf(primaryKeyValue.toString())));
                if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                    // 设置显示参数
                    FormShowParameter param = new FormShowParameter();
                    // The page id is the current page id, "_" and the record id, so for page id P
                    // and record 42 it becomes P_42 and each record gets its own page id.
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setFormId("soecadm_previewappoint");
                    param.setPageId(this.getView().getPageId() + "_" + primaryKeyValue.toString());
                    param.setCustomParam("id", Long.valueOf(primaryKeyValue.toString()));
                    //页签名称：预览任免审批表-XXX
                    String caption = ResManager.loadKDString("预览任免审批表", "GenAppointAppForListPlugin_3",
                            "sihc-soecadm-formplugin", new Object[0]) + "-";
                    //任免审批表一个表头只有一个人员信息
                    String name = appRemRegs[0].getDynamicObject("appremper") != null ?
                            appRemRegs[0].getDynamicObject("appremper").getString("name") : "";
                    // For a registration whose appremper is named X, the caption is the localized
                    // prefix followed by "-X"; with no appremper it ends in a bare "-".
                    caption += name;
                    param.setCaption(caption);
                    // Here the bill form id comes from casting the view to IListView. Its display
                    // name is resolved through metadata in the current locale and passed together
                    // with the id as custom params.
                    String billFormId = (((IListView) this.getView())).getBillFormId();
                    String billName = MetadataServiceHelper.getDataEntityType(billFormId).getDisplayName().getLocaleValue();
                    param.setCustomParam("billFormId", billFormId);
                    param.setCustomParam("billName", billName);
                    this.getView().showForm(param);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("任免登记已不存在，无法预览。", "GenAppointAppForListPlugin_1",
                                    "sihc-soecadm-formplugin", new Object[0]));
                }
            }
        } else if ("exportappointwordlist".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //导出任免审批表
            DynamicObject[] appRemRegs = getAppRemRegs();
            if (appRemRegs.length > 0) {
                List<Person> personList = getPersonList(appRemRegs);
                // 调用公共接口
                String wordUrl = AppointEditorHelper.appointEditorWordUrl(personList);
                // A null or empty URL from the helper ends in a fixed-text tip instead of a
                // download.
                if (HRStringUtils.isNotEmpty(wordUrl)) {
                    this.getView().download(wordUrl);
                } else {
                    this.getView().showTipNotification("Word生成失败，如需下载Word文件，请联系管理员。");
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("任免登记已不存在，无法下载（*.docx）。", "GenAppointAppForListPlugin_2",
                                "sihc-soecadm-formplugin", new Object[0]));
            }
        } else if ("exportappointdet".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //导出任免审批表
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            // The detail branches query the shown registration by id only to confirm it still
            // exists. The persons are then built from the form's own data entity, which
            // getPersonList reloads by id anyway.
            DynamicObject[] appRemRegs = REM_REG_QUERY_SERVICE.getAppRemRegInfos(Collections.singletonList(Long.valueOf(dataEntity.getLong("id"))));
            if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                List<Person> personList = getPersonList(new DynamicObject[]{dataEntity});
                // 调用公共接口
                String downLoadUrl = AppointEditorHelper.appointEditorUrl(personList);
                this.getView().download(downLoadUrl);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("任免登记已不存在，无法下载（*.lrmx）。", "GenAppointAppForListPlugin_0",
                                "sihc-soecadm-formplugin", new Object[0]));
            }
        } else if ("exportappointword".equals(operateKey) && args.getOperationResult().isSuccess()) {//导出Word
            //导出任免审批表
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            DynamicObject[] appRemRegs = REM_REG_QUERY_SERVICE.getAppRemRegInfos(Collections.singletonList(Long.valueOf(dataEntity.getLong("id"))));
            if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                List<Person> personList = getPersonList(new DynamicObject[]{dataEntity});
                // 调用公共接口
                String wordUrl = AppointEditorHelper.appointEditorWordUrl(personList);
                if (HRStringUtils.isNotEmpty(wordUrl)) {
                    this.getView().download(wordUrl);
                } else {
                    this.getView().showTipNotification("Word生成失败，如需下载Word文件，请联系管理员。");
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("任免登记已不存在，无法下载（*.docx）。", "GenAppointAppForListPlugin_2",
                                "sihc-soecadm-formplugin", new Object[0]));
            }
        } else if ("previewappoint".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //详情预览任免审批表
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            // Same as the list preview, except that the id comes from the form's data entity and
            // the bill form id from this view's show parameter rather than an IListView cast.
            DynamicObject[] appRemRegs = REM_REG_QUERY_SERVICE.getAppRemRegInfos(Collections.singletonList(Long.valueOf(dataEntity.getLong("id"))));
            if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                // 设置显示参数
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId("soecadm_previewappoint");
                param.setPageId(this.getView().getPageId() + "_" + dataEntity.getLong("id"));
                param.setCustomParam("id", dataEntity.getLong("id"));
                String caption = ResManager.loadKDString("预览任免审批表", "GenAppointAppForListPlugin_3",
                        "sihc-soecadm-formplugin", new Object[0]) + "-";
                //任免审批表一个表头只有一个人员信息
                String name = appRemRegs[0].getDynamicObject("appremper") != null ?
                        appRemRegs[0].getDynamicObject("appremper").getString("name") : "";
                caption += name;
                param.setCaption(caption);
                String billFormId = this.getView().getFormShowParameter().getFormId();
                String billName = MetadataServiceHelper.getDataEntityType(billFormId).getDisplayName().getLocaleValue();
                param.setCustomParam("billFormId", billFormId);
                param.setCustomParam("billName", billName);
                this.getView().showForm(param);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("任免登记已不存在，无法预览。", "GenAppointAppForListPlugin_1",
                                "sihc-soecadm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取人员集合
     */
    private List<Person> getPersonList(DynamicObject[] appRemRegDyns) {
        // Returns the Person list from genPersonList in its order, overlaid with data saved
        // earlier in edit records keyed by bill id. A finished registration takes its saved Person
        // whole. An unfinished one keeps the generated Person but copies XianRenZhiWu, NiRenZhiWu,
        // NiMianZhiWu and JianLi from the saved one. One without a saved record stays as
        // generated.
        List<Long> appRemIds = Arrays.stream(appRemRegDyns)
                .map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());
        // The passed array supplies only the ids; these reloaded objects are the ones used for
        // validstatus checks and for generating persons.
        DynamicObject[] appRemRegs =
                (ServiceFactory.getService(AppRemRegQueryService.class))
                        .getAppRemRegInfos(appRemIds);
        List<Long> finishIds = Arrays.stream(appRemRegs).filter(this::isFinish)
                .map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());
        List<Person> genPersonList;
        AppEdiRecordApplication appEdiRecordApplication = new AppEdiRecordApplication();
        // Saved edit records are matched to registrations through their billid field.
        QFilter idFilter = new QFilter("billid", "in", appRemIds);
        List<Person> personList = appEdiRecordApplication.getPersonFromAppEdiRecord(idFilter);
        if (HRCollUtil.isNotEmpty(personList)) {
            genPersonList = Lists.newArrayListWithCapacity(16);
            List<Long> existIds = personList.stream().map(Person::getBillId).collect(Collectors.toList());
            // Collectors.toMap throws IllegalStateException if two saved persons share a bill id.
            Map<Long, Person> personMap = personList.stream()
                    .collect(Collectors.toMap(Person::getBillId, item -> item));
            List<DynamicObject> notExistDyns = Arrays.stream(appRemRegs)
                    .filter(appRemReg -> !existIds.contains(appRemReg.getLong("id")))
                    .collect(Collectors.toList());
            List<Person> allPersonList = appointEditorService.genPersonList(appRemRegs);
            // Example: ids 10, 11 and 12 with saved records for 10 and 11, and only 10 finished,
            // give the saved Person for 10, the generated Person for 11 with the four fields from
            // its saved copy, and the generated Person for 12 unchanged.
            for (Person person : allPersonList) {
                Long billId = person.getBillId();
                if (personMap.containsKey(billId)) {
                    Person oldPerson = personMap.get(billId);
                    if (finishIds.contains(billId)) {
                        genPersonList.add(oldPerson);
                        continue;
                    }
                    person.setXianRenZhiWu(oldPerson.getXianRenZhiWu());
                    person.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                    person.setNiMianZhiWu(oldPerson.getNiMianZhiWu());
                    person.setJianLi(oldPerson.getJianLi());
                }
                genPersonList.add(person);
            }
        } else {
            genPersonList = appointEditorService.genPersonList(appRemRegs);
        }
        return genPersonList;
    }

    /**
     * 判断有效状态是为结束状态
     */
    private boolean isFinish(DynamicObject appRemReg) {
        // Only validstatus values "1" and "2" count as finished; any other value does not.
        String validstatus = appRemReg.getString("validstatus");
        return HRStringUtils.equals("1", validstatus) || HRStringUtils.equals("2", validstatus);
    }

    /**
     * 获取任免数据集合
     */
    private DynamicObject[] getAppRemRegs() {
        // Loads the registrations of the selected rows from soecadm_appremreg by primary key. Keys
        // are parsed from their string form into Long, and ids no longer stored simply drop out,
        // so the result may be shorter than the selection or empty.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soecadm_appremreg");
        List<Long> pkIds = this.getSelectedRows().stream().map(
                selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", pkIds);
        return hrBaseServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }
}
