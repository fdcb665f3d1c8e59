/*
 * Lists the attachments gathered for one record and lets the user preview one or download a
 * selection as a background job. afterCreateNewData loads the attachment maps from the service and
 * from the getExtraAttachments extension point, then writes them to the page cache under
 * "attinfo". It also adds one grid row for each map, so grid rows and cached maps share the same
 * order. click and hyperLinkClick read that cache back and match grid rows to maps by attachment
 * id. After a download job ends, closedCallBack starts the file download and closes the form.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.attachment;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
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
import kd.sihc.soecadm.common.enums.activity.ActivityBillIdentifyingEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementing HyperLinkClickListener lets the entry grid pass clicks on linked cells to
 * hyperLinkClick.
 */
public class AttachmentBchDLPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(AttachmentBchDLPlugin.class);

    public static final String UPLOADDATE = "uploaddate";
    /**
     * A single static instance, fetched once when the class loads, is shared by every form
     * instance.
     */
    private static final AllAttachmentDownloadApplicationService attService = ServiceFactory.getService(AllAttachmentDownloadApplicationService.class);

    /**
     * Keys of the entry grid's fields; ATTID holds the attachment id that links a row back to its
     * cached map.
     */
    public static final String ACTIVITYNAME = "activityname";
    public static final String ATTNAME = "attname";
    public static final String ATTID = "attid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both registrations are needed: without them hyperLinkClick and click would never be
        // called for the grid links and the OK button.
        EntryGrid control = this.getControl("entryentity");
        control.addHyperClickListener(this);

        this.addClickListeners("btnok");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The custom parameter is cast to a single Long id, so the caller must pass one Long under
        // this key.
        Long appRemRegId = (Long) this.getView().getFormShowParameter().getCustomParam("appremregids");

        // This starts as an empty list so that the cache, grid and count label still get a
        // non-null list if the first service call throws.
        List<Map<String,Object>> appRemRegAtt = new ArrayList<>(16);

        try {
            appRemRegAtt = attService.getAppRemRegAtt(appRemRegId, false);
            // Wraps the default implementation so an extension plugin registered for
            // getExtraAttachments can supply its result instead.
            HRPluginProxy<IAttachmentDownloadService> proxy =
                    HRPlugInProxyFactory.create(new AttachmentDownloadServiceImpl(), IAttachmentDownloadService.class,
                            "kd.sdk.sihc.soecadm.extpoint.IAttachmentDownloadService#getExtraAttachments", null);
            List<List<Map<String, Object>>> lists = proxy.callReplaceIfPresent(plugin -> {
                if (plugin != null) {
                    return plugin.getExtraAttachments();
                }
                return null;
            });
            // Only the first returned list is used; an empty result or a null first entry (the
            // lambda returns null when no plugin is present) adds nothing.
            if (!lists.isEmpty() && lists.get(0) != null) {
                List<Map<String, Object>> extraAttachments = lists.get(0);
                // The extra attachments are turned into the same map shape as the loaded ones, so
                // the grid and cache handle both alike.
                List<Map<String, Object>> maps = attService.generateListMapOfExtraAttachments(extraAttachments);
                if (!maps.isEmpty()) {
                    appRemRegAtt.addAll(maps);
                }
            }
        } catch (Exception exception) {
            // The message is logged and the user is notified, and the form still opens with
            // whatever was collected before the failure.
            log.error("AttachmentBchDLPlugin.getAppRemRegAtt.error->{}", exception.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("加载附件失败。","AttachmentBchDLPlugin_4",
                    "sihc-soecadm-formplugin",new Object[0]));
        }

        // The list is serialized to Base64 because the page cache stores strings; later requests
        // deserialize it to find each row's map by its attPkId.
        getPageCache().put("attinfo", SerializationUtils.serializeToBase64(appRemRegAtt));
        for (Map<String,Object> attMap: appRemRegAtt){
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue(ACTIVITYNAME, attMap.get("typeName"), newEntryRow);
            this.getModel().setValue(ATTNAME, attMap.get("name"), newEntryRow);
            this.getModel().setValue(UPLOADDATE, attMap.get("uploaddate"), newEntryRow);
            this.getModel().setValue(ATTID, attMap.get("attPkId"), newEntryRow);
        }

        Label control = this.getControl("labelap");
        // With three collected maps the label reads "共3个附件"; after a load failure it shows
        // whatever count was gathered.
        control.setText(String.format(ResManager.loadKDString("共%s个附件","AttachmentBchDLPlugin_1",
                "sihc-soecadm-formplugin",new Object[0]), appRemRegAtt.size()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getView().getModel();
        int entryRowCount = model.getEntryRowCount("entryentity");
        DynamicObject[] entryEntity = model.getEntryEntity("entryentity", 0, entryRowCount);

        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");

        ArrayList<Integer> seqList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : entryEntity) {
            // The value at property index 1 is treated as a 1-based row number, so row numbers 1,
            // 2, 3 give grid indexes 0, 1, 2 and every row starts selected.
            int rows = (int) dynamicObject.get(1);
            seqList.add(rows -1 );
        }

        int[] intArray = seqList.stream().mapToInt(Integer::intValue).toArray();
        grid.selectRows(intArray, 0);

        RadioEdit control = this.getControl("radiofield2");

        control.setCaption(new LocaleString(ResManager.loadKDString("按“活动”分组 附件文件夹按照“附件活动名称”，例如：张三_任免_20230808 /民主推荐 / *****.docx","AttachmentBchDLPlugin_0",
                "sihc-soecadm-formplugin",new Object[0])));
    }


    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The click listener is registered only for btnok, so the event source is cast to Button.
        Button source = (Button) evt.getSource();
        String key = source.getKey();

        if ("btnok".equals(key)){
            List<Map<String, Object>> appRemRegAtt = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("attinfo"));

            EntryGrid entry = this.getControl("entryentity");

            int[] selectRows = entry.getSelectRows();
            // With nothing selected the user gets a tip and no job is started.
            if (ObjectUtils.isEmpty(selectRows)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","AttachmentBchDLPlugin_2",
                        "sihc-soecadm-formplugin",new Object[0]));
                return;
            }

            DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();

            List<DynamicObject> selectDyList = new ArrayList<>(dataEntitys.length);

            // Selected indexes point into the grid's data entities by position.
            for (int selectRow : selectRows) {
                selectDyList.add(dataEntitys[selectRow]);
            }

            List<Long> selectAttIdList = selectDyList.stream().map(dynamicObject -> dynamicObject.getLong(ATTID)).collect(Collectors.toList());

            // Only attachments the service still reports as existing are kept, which drops any
            // deleted since the form opened.
            List<Long> existsAttIdList = attService.getExistsAttIdList(selectAttIdList);

            // Filtering runs over the cached maps, so the job gets them in cache order rather than
            // selection order. Matching by contains needs attPkId to be stored as a Long.
            List<Map<String, Object>> selectAttList = appRemRegAtt.stream()
                    .filter(map -> existsAttIdList.contains(map.get("attPkId")))
                    .collect(Collectors.toList());

            // The chosen radio option is read as a string and passed to the job as an int.
            int type= Integer.parseInt((String) this.getModel().getValue("radiogroupfield"));

            // The job receives the radio option, the selected maps under "appremregids", their
            // count under "time" and this page's id.
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(5);
            params.put("radiogroupfield", type);
            params.put("appremregids", selectAttList);
            params.put("time", selectAttList.size());
            params.put("pageId", getView().getPageId());
            // If every selected attachment is gone, a tip is shown instead of starting an empty
            // job.
            if(selectAttList.size()>0) {
                dispatch(params);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("附件已不存在，无法下载。","SingleAttachmentDownLoadTask_2",
                        "sihc-soecadm-business",new Object[0]));
            }

        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (ATTNAME.equals(fieldName)){
            List<Map<String, Object>> appRemRegAtt = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("attinfo"));

            EntryGrid entry = this.getControl("entryentity");

            // The row whose link was clicked is taken from the event.
            int selectRow = evt.getRowIndex();
            DynamicObject dataEntity = entry.getEntryData().getDataEntitys()[selectRow];

            Long attId = dataEntity.getLong(ATTID);
            // The existence check is repeated here so a deleted attachment gets a tip instead of a
            // failed preview.
            List<Long> existsAttIdList = attService.getExistsAttIdList(ImmutableList.of(attId));
            if (ObjectUtils.isEmpty(existsAttIdList)){
                this.getView().showTipNotification(ResManager.loadKDString("附件已不存在。","AttachmentBchDLPlugin_3",
                        "sihc-soecadm-formplugin",new Object[0]));
                return;
            }
            // get() assumes the cached list holds this row's id, which holds because every row was
            // built from that list. The cast unboxes attPkId for a numeric compare.
            Map<String,Object> map = appRemRegAtt.stream().filter(attMap -> dataEntity.getLong(ATTID) == (long) attMap.get("attPkId")).findFirst().get();

            String interId = (String) map.get("interid");
            String billType = (String) map.get("billtype");
            String attachmentPanel = (String) map.get("attachmentpanel");

            Map<String,Object> preMap = null;
            Boolean attachmentSourceFlag = Boolean.FALSE;
            // Attachments whose "attachmentSource" is "bd_attachment" use the id-based lookup
            // below, like discussion-decision bills.
            if (map.containsKey("attachmentSource") && "bd_attachment".equals(map.get("attachmentSource"))){
                attachmentSourceFlag = Boolean.TRUE;
            }

            // 讨论决定单据或来源为 bd_attachment 的附件，按附件ID查询预览信息
            if (ActivityBillIdentifyingEnum.SOECADM_DISCDECI.getCode().equals(billType) || attachmentSourceFlag){
                preMap = attService.getAttachmentFieldInfo(attId);
                log.info("AttachmentBchDLPlugin.hyperLinkClick preMap0:{}", preMap);
            }else{
                // Other attachments are reloaded from their bill type, internal id and attachment
                // panel, and the entry with the same attPkId supplies the preview data.
                List<Map<String, Object>> attachments = AllAttachmentDownloadApplicationService.getAttachments(billType, interId, attachmentPanel);

                preMap = attachments.stream().filter(attMap -> dataEntity.getLong(ATTID) == (long) attMap.get("attPkId")).findFirst().get();
                log.info("AttachmentBchDLPlugin.hyperLinkClick preMap1:{}", preMap);
            }
            this.getView().previewAttachment(preMap);
        }
    }

    // 异步下载作业
    private void dispatch(Map<String, Object> params) {
        // A realtime job with a random UUID id runs SingleAttachmentDownLoadTask with the params
        // built in click.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("附件批量下载中",
                "AttachmentBchDLListPlugin_4",
                "sihc-soecadm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.sihc.soecadm.business.application.service.allattachmentdownload.SingleAttachmentDownLoadTask");
        jobInfo.setParams(params);

        // The job runs in the current user's language, so its messages match the form.
        jobInfo.setRunByLang(Lang.get());

        // This action id must match the check in closedCallBack, or the result is never
        // downloaded.
        CloseCallBack closeCallBack = new CloseCallBack(this, "singletaskcloseback");

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);

        jobFormInfo.setCloseCallBack(closeCallBack);

        // The job form cannot be sent to the background but can be stopped; its close triggers the
        // callback.
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(true);
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Other closed child forms share this callback, so only the download job's action id is
        // handled.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "singletaskcloseback")) {
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /** 下载作业完成后回调：下载结果文件并关闭页面 */
    @SuppressWarnings("unchecked")
    private void taskCallBack(Object returnData) {
        // A null or non-map return value, or one without "taskinfo", is ignored and the form stays
        // open.
        if(returnData == null) {
            return;
        }
        if(returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if(result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if(StringUtils.isNotBlank(taskInfoStr)) {
                    // "taskinfo" is JSON for a TaskInfo. Only an ended task's data is parsed for
                    // the "url" of the produced file, which is downloaded before the form closes.
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map map = (Map) JSON.parseObject(data,Map.class);
                        String url = (String) map.get("url");
                        getView().download(url);
                        getView().close();
                    }
                }
            }
        }
    }

}
