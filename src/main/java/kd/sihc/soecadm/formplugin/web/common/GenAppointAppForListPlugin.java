/*
 * Exports appointment files (an lrmx download and a Word download) and opens an approval-table
 * preview for rows selected in a list. beforeDoOperation checks how many rows are selected and
 * stores their primary keys as a JSON array in the page cache under "CACHE-SELECTROWS".
 * afterDoOperation acts only when the operation succeeded: it reads that cache, loads the list's
 * bill rows, follows their "appremregid" to soecadm_appremreg records, and then either builds
 * Person lists for a download or opens the soecadm_previewappoint form. Because afterDoOperation
 * depends on the cache written by beforeDoOperation, both must run for the same operation.
 */
package kd.sihc.soecadm.formplugin.web.common;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;
import kd.sihc.soebs.business.application.service.appedirecord.AppEdiRecordApplication;
import kd.sihc.soebs.business.domain.appointeditor.AppointEditorHelper;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.service.appremreg.AppRemGenAppointEditorService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

/**
 * 制定任免呈报表单列表页面插件
 */
public class GenAppointAppForListPlugin extends AbstractListPlugin {

    /**
     * Shared by all plugin instances; genPersonList turns registration records into Person objects
     * for the appointment editor.
     */
    private static final AppRemGenAppointEditorService APP_REM_GEN_APPOINT_EDITOR_SERVICE = ServiceFactory.getService(AppRemGenAppointEditorService.class);
    /**
     * Bound to soecadm_appremreg; getAppRemRegs uses it for the second step of its lookup.
     */
    private static final HRBaseServiceHelper APPREMREG_SERVICE_HELPER = new HRBaseServiceHelper("soecadm_appremreg");
    /**
     * Limit for both export operations: a selection of 201 rows is cancelled and a selection of
     * 200 passes.
     */
    private static final int MAX_SELECT_COUNT = 200;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes the operation source is a FormOperate.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (HRStringUtils.equals("exportappoint", operateKey) || HRStringUtils.equals("exportappointwordlist", operateKey)) {
            // Only the two export keys are limited to MAX_SELECT_COUNT; preview has its own limit
            // of one row below.
            if (args.getListSelectedData().size() > MAX_SELECT_COUNT) {
                getView().showTipNotification(String.format(ResManager.loadKDString("最多可选择%s条数据执行。", "ActivityListCommon_0",
                        "sihc-soecadm-formplugin"), MAX_SELECT_COUNT));
                args.setCancel(true);
            } else {
                // Each key is converted through toString and Long.valueOf, so a non-numeric key
                // throws; for example, ids 101 and 102 are cached as "[101,102]" and read back in
                // afterDoOperation.
                List<Long> pkIds = getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                getView().getPageCache().put("CACHE-SELECTROWS", JSON.toJSONString(pkIds));
            }
        } else if (HRStringUtils.equals("previewappointlist", operateKey)) {
            // Only more than one row cancels the preview; a single row is cached the same way as
            // for the exports.
            if (args.getListSelectedData().size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择一条数据预览。", "ActivityListCommon_1",
                        "sihc-soecadm-formplugin"));
                args.setCancel(true);
            } else {
                List<Long> pkIds = getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                getView().getPageCache().put("CACHE-SELECTROWS", JSON.toJSONString(pkIds));
            }
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Every branch also requires a successful operation result; a failed operation leaves the
        // view unchanged.
        if ("exportappoint".equals(operateKey) && args.getOperationResult().isSuccess()) {

            // Returns an empty array when the cache is empty or no registration matches, which
            // leads to the "no longer exists" tip.
            DynamicObject[] appRemRegs = getAppRemRegs();
            if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                List<Person> personList = getPersonList(appRemRegs);
                // AppointEditorHelper builds the lrmx file from the persons, and the returned URL
                // is handed to the browser.
                String downLoadUrl = AppointEditorHelper.appointEditorUrl(personList);
                getView().download(downLoadUrl);
            } else {
                getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法下载（*.lrmx）。",
                        "GenAppointAppForListPlugin_0", "sihc-soecadm-formplugin"));
            }

        } else if ("previewappointlist".equals(operateKey) && args.getOperationResult().isSuccess()) {

            DynamicObject[] appRemRegs = getAppRemRegs();
            if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId("soecadm_previewappoint");
                // The cache holds the single row chosen in beforeDoOperation, so element 0 is that
                // list row's id.
                String selectRows = getView().getPageCache().get("CACHE-SELECTROWS");
                if (HRStringUtils.isNotEmpty(selectRows)) {

                    List<Long> pkIds = JSON.parseArray(selectRows, Long.class);
                    // Appending the row id gives each previewed row its own page id, so previews
                    // of different rows open as separate tabs.
                    param.setPageId(getView().getPageId() + "_" + pkIds.get(0));
                    String caption = this.getCaption(pkIds.get(0));
                    param.setCaption(caption);
                }
                // Passes the registration's id from appRemRegs, not the list row id; the two
                // differ when the list's bill is not the registration itself.
                param.setCustomParam("id", appRemRegs[0].getLong("id"));
                String billFormId = ((IListView) getView()).getBillFormId();
                // The bill's display name in the current locale is passed along with its form id
                // for the preview form.
                String billName = MetadataServiceHelper.getDataEntityType(billFormId).getDisplayName().getLocaleValue();
                param.setCustomParam("billFormId", billFormId);
                param.setCustomParam("billName", billName);
                getView().showForm(param);
            } else {
                getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法预览。",
                        "GenAppointAppForListPlugin_1", "sihc-soecadm-formplugin"));
            }

        } else if ("exportappointwordlist".equals(operateKey) && args.getOperationResult().isSuccess()) {

            DynamicObject[] appRemRegs = getAppRemRegs();
            if (HRArrayUtils.isNotEmpty(appRemRegs)) {
                List<Person> personList = getPersonList(appRemRegs);
                String wordUrl = AppointEditorHelper.appointEditorWordUrl(personList);
                // An empty URL means no Word file was produced, so a tip is shown instead of a
                // download.
                if (HRStringUtils.isNotEmpty(wordUrl)) {
                    getView().download(wordUrl);
                } else {
                    getView().showTipNotification("Word生成失败，如需下载Word文件，请联系管理员。");
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法下载（*.docx）。",
                        "GenAppointAppForListPlugin_2", "sihc-soecadm-formplugin"));
            }

        }
    }


    /**
     * Builds the preview tab title: a localized prefix plus "-" plus a name taken from the list
     * bill row with this id. For soecadm_waitdisp the name comes from the referenced appremper
     * (empty if that reference is missing); other forms use the row's fullname field.
     */
    private String getCaption(Long pkId) {
        String formId = ((IListView) getView()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject dynamicObject = serviceHelper.loadDynamicObject(qFilter.toArray());
        String caption = ResManager.loadKDString("预览任免审批表", "GenAppointAppForListPlugin_3", "sihc-soecadm-formplugin") + "-";
        String name = null;
        if (dynamicObject != null) {
            if ("soecadm_waitdisp".equals(formId)) {
                name = dynamicObject.getDynamicObject("appremper") != null ? dynamicObject.getDynamicObject("appremper").getString("name") : "";
            } else {
                name = dynamicObject.getString("fullname");
            }
        }
        return caption + name;
    }


    /**
     * Merges freshly generated persons with persons saved in edit records keyed by billid. For a
     * bill with no saved record, the generated Person is used as is. For a finished bill with a
     * saved record, the saved Person replaces the generated one. For an unfinished bill with a
     * saved record, only XianRenZhiWu, NiRenZhiWu, NiMianZhiWu and JianLi are copied onto the
     * generated Person.
     */
    private List<Person> getPersonList(DynamicObject[] appRemRegDynArr) {

        List<Long> appRemIds = Arrays.stream(appRemRegDynArr).map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());
        // Only the ids are taken from the argument; the records are reloaded through
        // AppRemRegQueryService before generating persons.
        DynamicObject[] appRemRegs = (ServiceFactory.getService(AppRemRegQueryService.class)).getAppRemRegInfos(appRemIds);

        // 已确认的登记单，直接用任免审批表中的人员信息
        List<Long> finishIds = Arrays.stream(appRemRegs).filter(this::isFinish).map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());

        List<Person> genPersonList;
        AppEdiRecordApplication appEdiRecordApplication = new AppEdiRecordApplication();
        QFilter idFilter = new QFilter("billid", "in", appRemIds);
        List<Person> personList = appEdiRecordApplication.getPersonFromAppEdiRecord(idFilter);
        if (HRCollUtil.isNotEmpty(personList)) {
            // 16 is only the initial capacity; the list grows with the number of generated
            // persons.
            genPersonList = Lists.newArrayListWithCapacity(16);
            // Collectors.toMap throws IllegalStateException if two saved records share a bill id.
            Map<Long, Person> personMap = personList.stream().collect(Collectors.toMap(Person::getBillId, person -> person));
            List<Person> allPersonList = APP_REM_GEN_APPOINT_EDITOR_SERVICE.genPersonList(appRemRegs);
            for (Person person : allPersonList) {
                Long billId = person.getBillId();
                if (personMap.containsKey(billId)) {
                    Person oldPerson = personMap.get(billId);
                    if (!finishIds.contains(billId)) {
                        person.setXianRenZhiWu(oldPerson.getXianRenZhiWu());
                        person.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                        person.setNiMianZhiWu(oldPerson.getNiMianZhiWu());
                        person.setJianLi(oldPerson.getJianLi());
                    } else {
                        genPersonList.add(oldPerson);
                        continue;
                    }
                }
                genPersonList.add(person);
            }
        } else {
            // With no saved records at all, every Person comes straight from the generator.
            genPersonList = APP_REM_GEN_APPOINT_EDITOR_SERVICE.genPersonList(appRemRegs);
        }

        return genPersonList;
    }

    /**
     * A validstatus of "1" or "2" counts as finished; any other value, including null, does not.
     */
    private boolean isFinish(DynamicObject appRemReg) {
        String validStatus = appRemReg.getString("validstatus");
        return HRStringUtils.equals("1", validStatus) || HRStringUtils.equals("2", validStatus);
    }

    /**
     * Two-step lookup: the cached ids belong to the list's bill entity, so those rows are loaded
     * first and their appremregid values then select the registrations. A deleted registration
     * simply drops out, so the result can be shorter than the selection. A missing or empty cache
     * returns an empty array.
     */
    private DynamicObject[] getAppRemRegs() {
        String selectRows = getView().getPageCache().get("CACHE-SELECTROWS");
        if (HRStringUtils.isNotEmpty(selectRows)) {
            List<Long> pkIds = JSON.parseArray(selectRows, Long.class);
            String formId = ((IListView) getView()).getBillFormId();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
            QFilter qFilter = new QFilter("id", "in", pkIds);
            DynamicObject[] dynamicObjectArray = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
            List<Long> appRemRegIds = Arrays.stream(dynamicObjectArray).map(dyn -> dyn.getLong("appremregid")).collect(Collectors.toList());
            QFilter qFilter1 = new QFilter("id", "in", appRemRegIds);
            return APPREMREG_SERVICE_HELPER.loadDynamicObjectArray(qFilter1.toArray());
        }
        return new DynamicObject[0];
    }
}
