/*
 * Shows the attachments of one appointment and removal registration in a collapsible panel and
 * lets the user preview one or download several. When new data is created it gathers the
 * registration's attachments plus any that an extension plugin supplies, stores that list
 * Base64-serialized in the page cache, fills one entry row per attachment and sets panel
 * visibility and counts. Hyperlink clicks and the download button read the list back from the
 * cache and recheck that the attachments still exist. A download runs as a realtime background
 * job, and its close callback starts the browser download from the URL the job returns.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sdk.sihc.soecadm.extpoint.IAttachmentDownloadService;
import kd.sdk.sihc.soecadm.extpoint.impl.AttachmentDownloadServiceImpl;
import kd.sihc.soecadm.business.application.service.allattachmentdownload.AllAttachmentDownloadApplicationService;
import kd.sihc.soecadm.common.enums.activity.ActivityBillIdentifyingEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 任免记录查看附件
 */

public class AppRemRecShowAndCloseBillPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log LOG = LogFactory.getLog(AppRemRecShowAndCloseBillPlugin.class);

    /**
     * Shared by every instance; it supplies the attachment lists, existence checks and preview
     * information.
     */
    private static final AllAttachmentDownloadApplicationService attService = ServiceFactory.getService(AllAttachmentDownloadApplicationService.class);

    public static final String ATTID = "attid";

    /**
     * 收起附件面板
     */
    public static final String RETRACTVIEW = "retractview";

    /**
     * 展开附件面板
     */
    public static final String SPREADVIEW = "spreadview";

    /**
     *   附件名称
     */
    public static final String ACTIVEATTCAHMENT = "activeattcahment";

    /**
     * 单据插件信息
     */
    public static final String SIHC_SOECADM_FORMPLUGIN = "sihc-soecadm-formplugin";

    /**
     * 展开标识
     */
    public static final String SPREAD = "spread";

    /**
     * 收起标识
     */
    public static final String RETRACT = "retract";
    /**
     * 下载标识
     */
    public static final String DOWNLOAD = "download";

    /**
     * 图片
     */
    public static final String IMAGE = "image";

    /**
     * 收起个数
     */
    public static final String TOTALRETRACT = "totalretract";

    /**
     * 展开个数
     */
    public static final String TOTALSPREAD = "totalspread";
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        //附件信息存入pageCache
        Long appRemRegId = (Long) this.getView().getFormShowParameter().getCustomParam("appremregid");
        // Starts empty so that, if the base fetch throws, an empty list is still cached and the
        // panel falls into its no-attachment state; if only the extension step throws, the base
        // attachments are kept.
        List<Map<String, Object>> appRemRegAtt = new ArrayList(16);
        try {
            //获取基础平台上传的附件信息

            appRemRegAtt = attService.getAppRemRegAtt(appRemRegId, true);

            //任免插件扩展,获取首发上传和变动上传附件信息
            HRPluginProxy<IAttachmentDownloadService> proxy = HRPlugInProxyFactory.create(new AttachmentDownloadServiceImpl(),
                    IAttachmentDownloadService.class, "kd.sdk.sihc.soecadm.extpoint.IAttachmentDownloadService#getExtraAttachments", null);
            // The proxy returns a list of results from the extension call; only the first is used,
            // and a null entry means no extra attachments.
            List<List<Map<String, Object>>> lists = proxy.callReplaceIfPresent(plugin -> {
                if (plugin != null) {
                    return plugin.getExtraAttachments();
                }
                return null;
            });
            if (!lists.isEmpty() && lists.get(0) != null) {
                List<Map<String, Object>> extraAttachments = lists.get(0);
                List<Map<String, Object>> maps = attService.generateListMapOfExtraAttachments(extraAttachments);
                if (!maps.isEmpty()) {
                    appRemRegAtt.addAll(maps);
                }
            }
        } catch (Exception e) {
            // Only the message is logged and the exception is not rethrown, so the form still
            // opens with whatever was collected.
            LOG.error("AppRemRecShowAndCloseBillPlugin.getAppRemRegAtt.error->{}", e.getMessage());
        }
        // Later events read this cached copy instead of fetching again, so preview and download
        // work on the list as it was when the form opened.
        getPageCache().put("attinfo", SerializationUtils.serializeToBase64(appRemRegAtt));
        LOG.info("AppRemRecShowAndCloseBillPlugin.afterCreateNewData list:{}", appRemRegAtt);
        //如果没有附件，1.收起面板不展示，2.下载附件不展示, 3.entryentiy不展示，4.展开附件面板展示，5.图片展示
        if (CollectionUtils.isEmpty(appRemRegAtt)) {
            // With no attachments only the expand view and the image show; otherwise the panel
            // opens expanded, with the grid and the download button visible.
            this.getView().setVisible(false, RETRACTVIEW);
            this.getView().setVisible(false, "downloads");
            this.getView().setVisible(false, "flexentryentity");
            this.getView().setVisible(true, SPREADVIEW);
            this.getView().setVisible(true, IMAGE);
        } else {
            this.getView().setVisible(true, RETRACTVIEW);
            this.getView().setVisible(false, SPREADVIEW);
            this.getView().setVisible(true, "downloads");
            this.getView().setVisible(true, "flexentryentity");
            this.getView().setVisible(false, IMAGE);
        }
        //附件个数展示
        int size = appRemRegAtt.size();
        Label totalOne = this.getView().getControl(TOTALRETRACT);
        // Both labels show the same count, one for each panel state, and with zero attachments
        // both are hidden below.
        totalOne.setText(ResManager.loadKDString("%s", "AppRemRecShowAndCloseBillPlugin_0", SIHC_SOECADM_FORMPLUGIN, new Object[]{size}));

        Label totalTwo = this.getView().getControl(TOTALSPREAD);
        totalTwo.setText(ResManager.loadKDString("%s", "AppRemRecShowAndCloseBillPlugin_0", SIHC_SOECADM_FORMPLUGIN, new Object[]{size}));

        if (size == 0) {
            this.getView().setVisible(false, TOTALRETRACT);
            this.getView().setVisible(false, TOTALSPREAD);
        } else {
            this.getView().setVisible(true, TOTALRETRACT);
            this.getView().setVisible(true, TOTALSPREAD);
        }

        int newEntryRow = 0;
        for (Map<String, Object> attMap : appRemRegAtt) {
            // Rows follow the list order, and attid ties each row back to its cached map through
            // attPkId.
            newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("activename", attMap.get("typeName"), newEntryRow);
            this.getModel().setValue(ACTIVEATTCAHMENT, attMap.get("name"), newEntryRow);
            this.getModel().setValue(ATTID, attMap.get("attPkId"), newEntryRow);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering on the grid routes clicks on its hyperlink columns to hyperLinkClick.
        EntryGrid control = this.getControl("entryentity");
        control.addHyperClickListener(this);

        addClickListeners(SPREAD);
        addClickListeners(RETRACT);
        addClickListeners(DOWNLOAD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Spread and retract only swap which of the two views is visible and never touch data;
        // download is handled separately below.
        Control source = (Control) evt.getSource();
        //展开按钮
        if (HRStringUtils.equals(SPREAD, source.getKey())) {
            this.getView().setVisible(true, RETRACTVIEW);
            this.getView().setVisible(false, SPREADVIEW);
        }
        //收起按钮
        if (HRStringUtils.equals(RETRACT, source.getKey())) {
            this.getView().setVisible(false, RETRACTVIEW);
            this.getView().setVisible(true, SPREADVIEW);
        }

        if (HRStringUtils.equals(DOWNLOAD, source.getKey())) {
            //权限校验
            boolean attDlPerm = PermissionServiceHelper.checkPermission(
                    RequestContext.get().getCurrUserId(),
                    AppMetadataCache.getAppInfo("soecadm").getId(),
                    "soecadm_appremrec", "1Z3XAIKM8D4X");
            // The current user must hold the given permission item on soecadm_appremrec in the
            // soecadm app; without it the click ends with an error and no job starts.
            if (!attDlPerm) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无干部选拔任用纪实表的“下载附件”权限，请联系管理员。",
                                "AppRemRecShowAndCloseBillPlugin_4",
                                SIHC_SOECADM_FORMPLUGIN, new Object[]{}));
                return;
            }

            //获取选择的表单数据
            EntryGrid entry = this.getControl("entryentity");
            int[] selectRows = entry.getSelectRows();
            LOG.info("AppRemRecShowAndCloseBillPlugin.click int[] selectRows:{}", selectRows);
            int length = selectRows.length;
            DynamicObject[] dataEntitys = ((EntryGrid) entry).getEntryData().getDataEntitys();
            // An empty selection returns here, before the cache or the existence service is
            // touched.
            if (length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AppRemRecShowAndCloseBillPlugin_2", SIHC_SOECADM_FORMPLUGIN, new Object[]{}));
                return;
            }
            List<Map<String, Object>> appRemRegAtt = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("attinfo"));
            LOG.info("AppRemRecShowAndCloseBillPlugin.click list:{}", appRemRegAtt);
            List<DynamicObject> selectDyList = new ArrayList<>(dataEntitys.length);
            // Selected row indexes map directly to positions in the grid's data entities.
            for (int select : selectRows) {
                selectDyList.add(dataEntitys[select]);
            }

            List<Long> selectAttIdList = selectDyList.stream().map(dynamicObject -> dynamicObject.getLong(ATTID)).collect(Collectors.toList());
            //返回所选行中真实存在的附件
            List<Long> existsAttIdList = attService.getExistsAttIdList(selectAttIdList);
            // Filters the cached maps rather than the rows; for example, if rows with attid 11 and
            // 13 are selected and only 13 still exists, selectAttList holds just the map for 13
            // and time becomes 1.
            List<Map<String, Object>> selectAttList = appRemRegAtt.stream().filter(map -> existsAttIdList.contains((Long) map.get("attPkId"))).collect(Collectors.toList());
            //后台拼接参数
            int type = 1;
            // The download task receives radiogroupfield fixed at 1, appremregids carrying the
            // attachment maps themselves, time holding their count, and pageId naming this view.
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(5);

            params.put("radiogroupfield", type);
            params.put("appremregids", selectAttList);
            params.put("time", selectAttList.size());
            params.put("pageId", getView().getPageId());
            // A job starts only when at least one selected attachment still exists; otherwise a
            // tip is shown instead.
            if (selectAttList.size() > 0) {
                //派发后台任务
                dispatch(params);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("附件已不存在，无法下载。",
                        "SingleAttachmentDownLoadTask_2", "sihc-soecadm-business", new Object[0])); //没有实际的附件信息
            }




        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only clicks on the attachment-name column open a preview, and other hyperlink fields are
        // ignored.
        if(ACTIVEATTCAHMENT.equals(fieldName)){
            List<Map<String, Object>> appRemRegAtt = (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(getPageCache().get("attinfo"));
            EntryGrid entry = this.getControl("entryentity");
            // Takes the row whose link was clicked.
            int selectRow = hyperLinkClickEvent.getRowIndex();
            DynamicObject dataEntity = entry.getEntryData().getDataEntitys()[selectRow];
            //返回预览的所需要的附件信息
            Long attId = dataEntity.getLong(ATTID);
            // Existence is checked again because the cached list can be older than the stored
            // attachments.
            List<Long> existsAttIdList = attService.getExistsAttIdList(ImmutableList.of(attId));
            if(ObjectUtils.isEmpty(existsAttIdList)){
                this.getView().showTipNotification(ResManager.loadKDString("该附件不存在，无法预览，请刷新页面。",
                        "AppRemRecShowAndCloseBillPlugin_1",
                        SIHC_SOECADM_FORMPLUGIN, new Object[] {}));
                return;
            }
            // Finds the cached map for the clicked row; the Long is unboxed, so ids are compared
            // by value.
            Map<String, Object> map = appRemRegAtt.stream().filter(attMap -> dataEntity.getLong(ATTID) == (Long) attMap.get("attPkId")).findFirst().get();
            // A missing interid or billtype becomes an empty string, which leads to the first
            // branch below unless the source flag is set.
            String interId = map.containsKey("interid") ? (String) map.get("interid") : "";
            String billType = map.containsKey("billtype") ? (String) map.get("billtype") : "";
            String attachmentPanel = (String) map.get("attachmentpanel");
            Map<String, Object> preMap = null;
            Boolean attachmentSourceFlag = Boolean.FALSE;
            // Only an attachmentSource of exactly bd_attachment sets the flag.
            if(map.containsKey("attachmentSource") && "bd_attachment".equals(map.get("attachmentSource"))){
                attachmentSourceFlag = Boolean.TRUE;
            }
            //首发上传和变动上传走获取不到附件的分支，走下面
            if (!ActivityBillIdentifyingEnum.SOECADM_DISCDECI.getCode().equals(billType) && !attachmentSourceFlag) {
                //返回预览的所需要的附件信息
                List<Map<String, Object>> attachments = AllAttachmentDownloadApplicationService.getAttachments(billType, interId,
                        attachmentPanel);

                // For other bill types the attachment is looked up in the bill's attachment panel
                // by interid and matched by attPkId.
                preMap = attachments.stream().filter(attMap -> dataEntity.getLong(ATTID) == (Long) attMap.get("attPkId")).findFirst().get();
                LOG.info("AppRemRecShowAndCloseBillPlugin.hyperLinkClick preMap1:{}", preMap);

            } else{
                //首发上传和变动上传，获取附件image
                preMap = attService.getAttachmentFieldInfo(attId);
                // The SOECADM_DISCDECI bill type and bd_attachment sources take their preview data
                // from getAttachmentFieldInfo instead.
                LOG.info("AppRemRecShowAndCloseBillPlugin.hyperLinkClick preMap0:{}", preMap);
            }

            // Whichever branch ran, the resulting map is handed to the platform preview.
            this.getView().previewAttachment(preMap);
        }



    }

    /**
     * Wraps params in a realtime JobInfo that runs the named task class in the current language,
     * then opens the platform's job progress form on this view.
     */
    private void dispatch(Map<String, Object> params) {
        // 将参数赋值JobInfo
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("附件批量下载中");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.sihc.soecadm.business.application.service.allattachmentdownload.AppRemRecShowAndCloseDownLoadTask");

        jobInfo.setParams(params);
        // 设置执行语言
        jobInfo.setRunByLang(Lang.get());
        // 设置回调界面
        CloseCallBack closeCallBack = new CloseCallBack(this, "singletaskcloseback");
        // The action id singletaskcloseback is what closedCallBack matches to collect the result;
        // the job cannot be sent to the background, but it may be stopped.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 不允许转后台运行
        jobFormInfo.setCanBackground(false);
        // 是否能够强行停止
        jobFormInfo.setCanStop(true);
        JobForm.dispatch(jobFormInfo, this.getView());
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 后台任务关闭回调
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "singletaskcloseback")) {
            // Callbacks with any other action id pass through without further handling.
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Expects a map whose taskinfo entry is a TaskInfo JSON string; null, non-map and blank input
     * are ignored.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {

                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

                    // Only a finished task triggers a download; its data is JSON whose url entry
                    // is passed to the view's download.
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map map = (Map) JSON.parseObject(data, Map.class);
                        String url = (String) map.get("url");
                        this.getView().download(url);
                    }

                }
            }
        }
    }

}
