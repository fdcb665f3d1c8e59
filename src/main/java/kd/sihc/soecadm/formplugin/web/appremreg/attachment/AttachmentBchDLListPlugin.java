/*
 * Builds a batch download of attachments for the registration ids passed in the "appremregids"
 * show parameter, and then sends the chosen attachments to a realtime background job.
 * afterCreateNewData gathers attachments from the service plus an optional extension point. It
 * caches them in the page cache under "attinfo" and creates one entry row per id. afterBindData
 * shows the activity checkboxes and sets the grouping captions. click reads the cache back, so it
 * depends on afterCreateNewData having run first; propertyChanged keeps the "all activities" flag
 * and the single activity checkboxes apart. When the job form closes, closedCallBack downloads the
 * URL from the finished task and closes this dialog.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.attachment;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.RadioEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sdk.sihc.soecadm.extpoint.IAttachmentDownloadService;
import kd.sdk.sihc.soecadm.extpoint.impl.AttachmentDownloadServiceImpl;
import kd.sihc.soecadm.business.application.service.allattachmentdownload.AllAttachmentDownloadApplicationService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 附件批量下载列表
 */
public class AttachmentBchDLListPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(AttachmentBchDLListPlugin.class);

    /**
     * Bill types whose attachments click counts under the soecadm_waitdisp activity when filtering
     * by the selected activities.
     */
    public final static ImmutableList<String> dispNumList = ImmutableList
        .of("soecadm_dispbatchnooa", "soecadm_dispbatchoa");

    private final static AllAttachmentDownloadApplicationService attService = ServiceFactory
        .getService(AllAttachmentDownloadApplicationService.class);

    private final static AppRemRegQueryService appRemRegQueryService = ServiceFactory.getService(AppRemRegQueryService.class);

    public static final String BTNOK = "btnok";

    public static final String NAME = "name";

    public static final String APPREMTYPE = "appremtype";

    /**
     * Entry field that holds the localized count text, for example "附件3" for three attachments.
     */
    public static final String ATTAMT = "attamt";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click casts every event source to Button, so only button keys should be registered here.
        this.addClickListeners(new String[] {BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Ids passed by the opening view; the entry rows follow the order of this list.
        List<Long> appRemRegIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("appremregids");

        // Stays empty if getDownloadAttachments throws, so every id then takes the database path
        // with a count of 0.
        List<Map<String, Object>> attachmentList = new ArrayList<>(16);
        try {
            attachmentList = attService.getDownloadAttachments(appRemRegIdList,Collections.emptyList());

            // Wraps the default AttachmentDownloadServiceImpl in an extension proxy for
            // getExtraAttachments, so a registered extension can supply the result.
            HRPluginProxy<IAttachmentDownloadService> proxy =
                    HRPlugInProxyFactory.create(new AttachmentDownloadServiceImpl(), IAttachmentDownloadService.class,
                            "kd.sdk.sihc.soecadm.extpoint.IAttachmentDownloadService#getExtraAttachments", null);

            // The lambda returns null when no plugin instance is given, and that null lands in the
            // result list.
            List<List<Map<String, Object>>> lists = proxy.callReplaceIfPresent(given -> {
                IAttachmentDownloadService plugin = given;
                if(plugin != null){
                    return plugin.getExtraAttachments();
                }
                return null;
            });

            // Only the first result is used; an empty list or a null first element means no extra
            // attachments are added.
            if(!lists.isEmpty() && lists.get(0) != null){
                List<Map<String, Object>> extraAttachments = lists.get(0);
                List<Map<String, Object>> maps = attService.generateListMapOfExtraAttachments(extraAttachments);
                if(!maps.isEmpty()){
                    attachmentList.addAll(maps);
                }
            }
        } catch (Exception exception) {
            // The exception is logged and swallowed, so the dialog still opens with whatever
            // attachments were gathered before the failure.
            log.error("AttachmentBchDLListPlugin.getDownloadAttachments.error->{}", exception.getMessage());
        }

        //拿到有效附件中包含的任免单id列表
        List<Long> hasAttAppRemRegIdList = attachmentList.stream()
                .map(map -> (Long) map.get("appremregid"))
                .collect(Collectors.toList());
        //得到需要直接从数据库中获取的id列表
        List<Long> noAttAppRemRegIdList = new ArrayList<>(appRemRegIdList.size());
        noAttAppRemRegIdList.addAll(appRemRegIdList);
        // removeAll drops every occurrence, so an id with several attachments is removed all the
        // same; for example ids [1,2,3] with attachments for 1 and 3 leave [2] to query.
        noAttAppRemRegIdList.removeAll(hasAttAppRemRegIdList);

        //得到需要从数据库中获取的人员信息
        DynamicObject[] appRemRegDys = appRemRegQueryService.getAppRemRegInfos(noAttAppRemRegIdList,
                "appremper.name, appremtype, createtime");

        // The cache is the only copy of the attachment list that click can reach in a later
        // request, so it must be written here.
        getPageCache().put("attinfo", SerializationUtils.serializeToBase64(attachmentList));
        // 创建行数据
        for (Long appRemRegId : appRemRegIdList) {
            // One row per id, including ids found in neither source, whose row stays blank.
            int newEntryRow = getModel().createNewEntryRow("entryentity");
            // The first attachment map for this id supplies the person name, type and creation
            // time.
            Map<String, Object> map = attachmentList.stream()
                    .filter(att -> appRemRegId.equals(att.get("appremregid"))).findFirst().orElse(null);
            if (map != null) {
                getModel().setValue(NAME, map.get("personName"), newEntryRow);
                getModel().setValue(APPREMTYPE, map.get("appremtypeenum"), newEntryRow);
                //这里使用获取预下载信息阶段拿到的信息
                getModel().setValue("createtime", map.get("createtime"), newEntryRow);
                // Counts every attachment map with this id; three maps give "附件3" through the %s
                // placeholder.
                Long amt = attachmentList.stream()
                        .filter(att -> appRemRegId.equals(att.get("appremregid")))
                        .count();
                getModel().setValue(ATTAMT,String.format(ResManager
                    .loadKDString("附件%s", "AttachmentBchDLListPlugin_0", "sihc-soecadm-formplugin", new Object[0]), amt.toString()), newEntryRow);
            } else {
                //从数据库获取数据
                DynamicObject appRemRegDy = Arrays.stream(appRemRegDys)
                        .filter(dynamicObject -> appRemRegId.equals(dynamicObject.getLong("id"))).findFirst().orElse(null);
                // An id that the query also did not return keeps an empty row.
                if(null != appRemRegDy) {
                    getModel().setValue(NAME, appRemRegDy.get("appremper.name"), newEntryRow);
                    getModel().setValue(APPREMTYPE, appRemRegDy.get("appremtype"), newEntryRow);
                    getModel().setValue("createtime", appRemRegDy.get("createtime"), newEntryRow);
                    getModel().setValue(ATTAMT, String.format(ResManager
                            .loadKDString("附件%s", "AttachmentBchDLListPlugin_0", "sihc-soecadm-formplugin", new Object[0]), "0"), newEntryRow);
                }
            }
            // Written without a row index, so it sets a header field; every new dialog therefore
            // starts with all activities selected.
            getModel().setValue("allactivity", "1");
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        List<Long> appRemRegIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("appremregids");
        // Activity keys for these ids; each one is expected to be a boolean field on this form.
        List<String> processSelectActivityList = attService.getProcessSelectActivityList(appRemRegIdList);
        for (String activity : processSelectActivityList) {
            //基础报表-附件下载，再添加事项的时候会有问题
            if(!getModel().getDataEntity().containsProperty(activity)){
                log.warn("AttachmentBchDLListPlugin.afterBindData-> no activity {} ", activity);
                continue;
            }
            this.getView().setVisible(true,activity);
        }

        RadioEdit radiofield1 = getControl("radiofield");
        RadioEdit radiofield2 = getControl("radiofield1");
        RadioEdit radiofield3 = getControl("radiofield2");
        RadioEdit radiofield4 = getControl("radiofield3");
        // Each caption spells out the folder layout of one grouping option, with a sample path.
        radiofield1.setCaption(new LocaleString(ResManager
            .loadKDString("按“员工”分组 附件文件夹按照“姓名_任免单类型_任免单创建时间”命名，例如：任免活动附件_20230808 / 张三_任_20230808 / *****.docx"
                ,"AttachmentBchDLListPlugin_5","sihc-soecadm-formplugin", new Object[0])));
        radiofield2.setCaption(new LocaleString(ResManager
            .loadKDString("按“活动”分组 附件文件夹按照“活动分组名称”命名 ，例如：任免活动附件_20230808 / 民主推荐 / *****.docx"
                ,"AttachmentBchDLListPlugin_6","sihc-soecadm-formplugin", new Object[0])));
        radiofield3.setCaption(new LocaleString(ResManager
            .loadKDString("按“员工分组>活动名称”分组 附件文件夹按照“姓名_任免单类型_任免单创建时间>活动分组名称”命名，例如：任免活动附件_20230808 / 张三_任_20230808 / 民主推荐 / *****.docx"
                ,"AttachmentBchDLListPlugin_1","sihc-soecadm-formplugin", new Object[0])));
        radiofield4.setCaption(new LocaleString(ResManager
            .loadKDString("按“活动分组>员工姓名”分组 附件文件夹按照“民主推荐>姓名_任免单类型_任免单创建时间”，例如：任免活动附件_20230808 / 民主推荐 / 张三_任_20230808 / *****.docx"
                ,"AttachmentBchDLListPlugin_2","sihc-soecadm-formplugin", new Object[0])));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        if (BTNOK.equals(source.getKey())) {
            // Reads back the list cached in afterCreateNewData.
            List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) SerializationUtils
                    .deSerializeFromBase64(getPageCache().get("attinfo"));
            //过滤掉被删除的附件
            List<Long> attIdList = attachmentList.stream()
                    .map(map -> (Long) map.get("attPkId"))
                    .collect(Collectors.toList());

            List<Long> existsAttIdList = attService.getExistsAttIdList(attIdList);

            // Drops attachments whose attPkId no longer exists, such as files deleted after the
            // dialog opened.
            attachmentList.removeIf(map -> !existsAttIdList.contains(map.get("attPkId")));

            // When nothing is left, the tip is shown on the main view, the action is sent so it
            // appears there, and this dialog closes.
            if(ObjectUtils.isEmpty(attachmentList)){

                this.getView().getMainView().showTipNotification(ResManager.loadKDString("已选人员暂无附件，无法下载。", "AppRemRegButtonPlugin_0",
                        "sihc-soecadm-opplugin", new Object[0]));
                this.getView().sendFormAction(this.getView().getMainView());
                this.getView().close();
                return;
            }

            // Collects the panel items whose boolean value under their own key is true; if none is
            // ticked, the download is refused.
            Container flexPanel = this.getView().getControl("flexpanelap6");
            List<Control> items = flexPanel.getItems();
            List<Control> controlItems = new ArrayList<>(10);
            for (Control item : items) {
                Boolean value = (Boolean) item.getModel().getValue(item.getKey());
                if (value.equals(true)) {
                    controlItems.add(item);
                }
            }
            if (controlItems.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请至少选择一个“任免活动”下载附件。", "AttachmentBchDLListPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
                return;
            }

            // 需要的参数列表 分组显示方式，1：按“员工”分组 附件文件夹按照“姓名_任免单类型_任免单创建时间”命名，例如：任免活动附件_20230808 / 张三_任_20230808 / *****.docx
//                2：按“活动”分组 附件文件夹按照“活动分组名称” ，例如：任免活动附件_20230808 / 民主推荐 / *****.docx
//                3：按“员工分组>活动名称”分组 附件文件夹按照“姓名_任免单类型_任免单创建时间>活动分组名称”命名，例如：任免活动附件_20230808 / 张三_任_20230808 / 民主推荐 / *****.docx
//                4：按“活动分组>员工姓名”分组 附件文件夹按照“民主推荐>姓名_任免单类型_任免单创建时间”，例如：任免活动附件_20230808 / 民主推荐 / 张三_任_20230808 / *****.docx
            List<String> activityKeys = Lists.newArrayListWithCapacity(0);
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(5);
            // The radio group value is held as a string and must parse to the numeric grouping
            // option.
            params.put("radiogroupfield", Integer.parseInt((String) getModel().getValue("radiogroupfield")));
            boolean all = getModel().getDataEntity().getBoolean("allactivity");
            // 需要根据选择的活动，过滤一下
            if (all) {
                // 全选 传全部
                params.put("attinfo", attachmentList);
                params.put("allactivity", activityKeys);
                params.put("time", attachmentList.size());
            } else {
                List<Long> appRemRegIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("appremregids");
                List<String> processSelectActivityList = attService.getProcessSelectActivityList(appRemRegIdList);
                //只保留已勾选的活动
                List<String> selectActivityList = processSelectActivityList.stream()
                        .filter(activity -> getModel().getDataEntity().containsProperty(activity)
                                && getModel().getDataEntity().getBoolean(activity))
                        .collect(Collectors.toList());
                // Maps each attachment's bill type to an activity key. For example,
                // soecadm_dispbatchoa is kept only if soecadm_waitdisp is ticked, soecadm_pubbat
                // only if soecadm_pubper is ticked, and any other type only if its own key is
                // ticked.
                List<Map<String, Object>> collect = attachmentList.stream()
                        .filter(map -> {
                            String entityNum = (String) map.get("FBillType");
                            if (dispNumList.contains(entityNum)) {
                                return selectActivityList.contains("soecadm_waitdisp");
                            } else if ("soecadm_pubbat".equals(entityNum)) {
                                return selectActivityList.contains("soecadm_pubper");
                            } else {
                                return selectActivityList.contains(entityNum);
                            }
                        })
                        .collect(Collectors.toList());
                params.put("attinfo", collect);
                params.put("allactivity", selectActivityList);
                // "time" carries the number of attachments sent, and it decides below whether a
                // job starts.
                params.put("time", collect.size());
            }
            // Passes this dialog's page id along with the job parameters.
            params.put("pageId", getView().getPageId());
            // Zero, for example when the ticked activities have no attachments, shows a tip and
            // leaves the dialog open.
            if ((int) params.get("time") > 0) {
                this.dispatch(params);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选活动无附件或已被删除。", "SingleAttachmentDownLoadTask_4", "sihc-soecadm-business", new Object[0]));
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        List<Long> appRemRegIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("appremregids");
        // Recomputed on every property change, including the changes made by this method's own
        // setValue calls.
        List<String> processSelectActivityList = attService.getProcessSelectActivityList(appRemRegIdList);
        if ("allactivity".equals(name)) {
            // Ticking "all" clears each existing activity checkbox; those writes carry false, so
            // any re-entry does nothing further.
            if ((boolean) newValue) {
                for (String activity : processSelectActivityList) {
                    //基础报表-附件下载，再添加事项的时候会有问题
                    if(!getModel().getDataEntity().containsProperty(activity)){
                        log.warn("AttachmentBchDLListPlugin.propertyChanged-> no activity {} ", activity);
                        continue;
                    }
                    this.getView().getModel().setValue(activity, false);
                }
            }
        } else {
            // Ticking a single activity clears "all"; unticking one never restores it.
            if (processSelectActivityList.contains(name)) {
                if ((boolean) newValue) {
                    this.getView().getModel().setValue("allactivity", false);
                }
            }
        }
    }

    private void dispatch(Map<String, Object> params) {
        // Builds a realtime job with a fresh UUID id that runs the named task class with these
        // params in the current language.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("附件批量下载中", "AttachmentBchDLListPlugin_4", "sihc-soecadm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.sihc.soecadm.business.application.service.allattachmentdownload.AttachmentDownLoadTask");
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        // The "taskcloseback" action id is what closedCallBack matches to handle the result.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job form cannot go to the background but can be stopped, so the user waits on it
        // until it closes.
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(true);
        JobForm.dispatch(jobFormInfo, getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Other close callbacks get only the base handling.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    private void taskCallBack(Object returnData) {
        // A null return ends here without downloading or closing the dialog.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    // 解析返回的结果消息
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // Only an ended task triggers the download; otherwise the dialog stays open.
                    if (taskInfo.isTaskEnd()) {
                        String Data = taskInfo.getData();
                        // The task data is parsed as a JSON object, and a null result returns
                        // silently.
                        Map map = JSON.parseObject(Data, Map.class);
                        if (map == null) {
                            return;
                        }
                        // The job's "url" entry is downloaded first; only then is the dialog
                        // closed.
                        String url = (String) map.get("url");
                        this.getView().download(url);

                        this.getView().close();
                    }
                }
            }
        }


    }
}
