/*
 * Shows the appointment-and-removal form for one registration record. Before data binding it opens
 * the editor form soebs_appedirecord inside the appointflex container, and two operations download
 * either an lrmx file or a Word file. Both paths read the record id from the view's custom
 * parameter "id" and call getPersonList. That method loads the registration and merges it with any
 * saved editor records that share its billid. beforeDoOperation checks permission on the caller's
 * bill form id before either download, and afterDoOperation downloads only when the operation
 * succeeded.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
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
 * 预览任免表
 *
 */
public class PreviewAppointPlugin extends AbstractFormPlugin {
    /**
     * Shared by every instance of this plugin and fetched once when the class loads; getPersonList
     * uses it to build Person entries from registration records.
     */
    private static final AppRemGenAppointEditorService appointEditorService = ServiceFactory.getService(AppRemGenAppointEditorService.class);
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 调用打开任免表编辑器操作
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.InContainer);
        // 指定目标容器组件
        param.getOpenStyle().setTargetKey("appointflex");
        param.setFormId("soebs_appedirecord");
        // The caller supplies the registration id as custom parameter "id"; it is wrapped in a
        // one-element list because getPersonList takes ids as a list.
        Long appRemRegId = (Long)getView().getFormShowParameter().getCustomParam("id");
        List<Long> appRemRegIdList = new ArrayList<>();
        appRemRegIdList.add(appRemRegId);
        // An empty operate key keeps getPersonList from showing any tip when the record is
        // missing, so the editor then opens without a personList parameter.
        List<Person> personList = this.getPersonList(appRemRegIdList, "");
        if (CollectionUtils.isNotEmpty(personList)) {
            // The editor receives the people as a JSON string rather than as objects.
            param.setCustomParam("personList", JSON.toJSONString(personList));
        }
        getView().showForm(param);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 判断操作
        if (HRStringUtils.equals("downloadlrmx", operateKey)
                || HRStringUtils.equals("downloaddocx", operateKey)) {
            // 判断当前用户是否具有对应业务单据的“任免审批表”操作权限，没有退出并且弹框提示
            String billFormId = (String) getView().getFormShowParameter().getCustomParam("billFormId");
            // The permission item id is passed as it stands, and billFormId comes from the caller,
            // so the check applies to the business bill that opened this preview rather than to
            // this form.
            boolean isPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "soecadm", billFormId, "32=9TZVHD=Y1");
            if (!isPerm) {
                String billName = (String) getView().getFormShowParameter().getCustomParam("billName");
                String errorNotification = ResManager.loadKDString("无“", "PreviewAppointPlugin_0", "sihc-soecadm-formplugin", new Object[0]) 
                        + billName + ResManager.loadKDString("”的“任免审批表”权限，请联系管理员。", "PreviewAppointPlugin_1", "sihc-soecadm-formplugin",
                        new Object[0]);
                getView().showErrorNotification(errorNotification);
                // Cancelling the operation keeps the download from going ahead after the error has
                // been shown.
                args.setCancel(true);
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 判断操作
        if ("downloadlrmx".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //下载任免表
            Long appRemRegId = (Long)getView().getFormShowParameter().getCustomParam("id");
            List<Long> appRemRegIdList = new ArrayList<>();
            appRemRegIdList.add(appRemRegId);
            List<Person> personList = this.getPersonList(appRemRegIdList, operateKey);
            if (CollectionUtils.isNotEmpty(personList)) {
                // The file is built from the whole person list; when getPersonList returned empty
                // it has already shown a tip, so nothing is downloaded.
                String downLoadUrl = AppointEditorHelper.appointEditorUrl(personList);
                getView().download(downLoadUrl);
            }
        } else if ("downloaddocx".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //下载word
            Long appRemRegId = (Long)getView().getFormShowParameter().getCustomParam("id");
            List<Long> appRemRegIdList = new ArrayList<>();
            appRemRegIdList.add(appRemRegId);
            List<Person> personList = this.getPersonList(appRemRegIdList, operateKey);
            if (CollectionUtils.isNotEmpty(personList)) {
                String wordUrl = AppointEditorHelper.appointEditorWordUrl(personList);
                // An empty URL means Word generation failed, and the user gets a tip instead of a
                // download.
                if (HRStringUtils.isNotEmpty(wordUrl)) {
                    getView().download(wordUrl);
                } else {
                    getView().showTipNotification("Word生成失败，如需下载Word文件，请联系管理员。");
                }
            }
        }
    }

    /**
     * Builds the Person list for the given registration ids. A record whose validstatus is "1" or
     * "2" reuses its saved editor record unchanged. Any other record is regenerated from the
     * registration but keeps the saved XianRenZhiWu, NiRenZhiWu, NiMianZhiWu and JianLi values.
     * With no saved records at all, every entry is generated fresh. For example, for ids [7] with
     * a saved record for bill 7 and validstatus "3", the fresh Person for bill 7 gets those four
     * saved fields copied in.
     */
    private List<Person> getPersonList(List<Long> appRemRegId, String operateKey) {
        DynamicObject[] appRemRegs = ServiceFactory.getService(AppRemRegQueryService.class)
                .getAppRemRegInfos(appRemRegId);
        // A missing registration yields an empty list. The tip shown depends on the operate key,
        // and an empty key shows none.
        if (HRArrayUtils.isEmpty(appRemRegs)) {
            if ("downloadlrmx".equals(operateKey)) {
                getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法下载（*.lrmx）。", "GenAppointAppForListPlugin_0",
                        "sihc-soecadm-formplugin", new Object[0]));
            } else if ("downloaddocx".equals(operateKey)) {
                getView().showTipNotification(ResManager.loadKDString("任免登记已不存在，无法下载（*.docx）。", "GenAppointAppForListPlugin_2",
                        "sihc-soecadm-formplugin", new Object[0]));
            }
            return Collections.emptyList();
        }

        //获取生效状态为1或2的单据id
        List<Long> finishIds = Arrays.stream(appRemRegs).filter(this::isFinish)
                .map(appRemReg -> appRemReg.getLong("id")).collect(Collectors.toList());
        AppEdiRecordApplication appEdiRecordApplication = new AppEdiRecordApplication();
        // Saved editor records are matched by billid against the same registration ids that were
        // just loaded.
        QFilter idFilter = new QFilter("billid", "in", appRemRegId);
        List<Person> personList = appEdiRecordApplication.getPersonFromAppEdiRecord(idFilter);
        List<Person> genPersonList;
        if (HRCollUtil.isNotEmpty(personList)) {
            genPersonList = Lists.newArrayListWithCapacity(16);
            // Collectors.toMap throws if two saved records share a billid, so at most one saved
            // record per bill is expected.
            Map<Long, Person> personMap = personList.stream().collect(Collectors.toMap(Person::getBillId, item -> item));
            List<Person> allPersonList = appointEditorService.genPersonList(appRemRegs);
            for (Person person : allPersonList) {
                Long billId = person.getBillId();
                if (personMap.containsKey(billId)) {
                    Person oldPerson = personMap.get(billId);
                    // A finished record keeps the saved Person as a whole and drops the freshly
                    // generated one.
                    if (finishIds.contains(billId)) {
                        genPersonList.add(oldPerson);
                        continue;
                    } else {
                        //沿用已保存记录中的职务和简历信息
                        person.setXianRenZhiWu(oldPerson.getXianRenZhiWu());
                        person.setNiRenZhiWu(oldPerson.getNiRenZhiWu());
                        person.setNiMianZhiWu(oldPerson.getNiMianZhiWu());
                        person.setJianLi(oldPerson.getJianLi());
                    }
                }
                // Reached for bills with no saved record and for unfinished bills after the copy,
                // so each generated Person adds exactly one entry.
                genPersonList.add(person);
            }
        } else {
            genPersonList = appointEditorService.genPersonList(appRemRegs);
        }
        return genPersonList;
    }

    private boolean isFinish(DynamicObject appRemReg) {
        String validStatus = appRemReg.getString("validstatus");
        // Only the status values "1" and "2" count as finished; any other value sends the record
        // down the regenerate path.
        return HRStringUtils.equals("1", validStatus) || HRStringUtils.equals("2", validStatus);
    }



}
