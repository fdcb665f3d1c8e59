/*
 * Runs an attachment-detail form that loads attachments passed in as a JSON string under
 * key_attach and merges them into the attachmentpanelap panel. When btn_enter runs, it returns the
 * panel's list to the parent. Entries added from the parameter are also kept in the page cache,
 * under TempAttCache plus the page id. The btn_enter handler appends these cached entries to the
 * returned list, and afterRemove drops removed files from the cache. The panel is disabled when
 * the parent view is in view status.
 */
package kd.sihc.soecadm.formplugin.web.apprempre;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 任前审批-谈话推荐和动议白卡附件明细界面事件
 */
public class SubAttachmentEdit extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        // Registering here is what makes afterRemove below run when a file is removed from the
        // panel.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        args.getFormShowParameter().setCaption(ResManager.loadKDString("附件上传", "SubAttachmentEdit_0", "sihc-soecadm-formplugin", new Object[]{}));
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The status checked belongs to the parent view, so this form must be opened from a parent
        // view.
        if (OperationStatus.VIEW.equals(getView().getParentView().getFormShowParameter().getStatus())) {
            //如果是在查看状态打开页面，则不能上传附件；
            getView().setEnable(Boolean.FALSE, "attachmentpanelap");
        }
    }

    @Override
    public void afterBindData(EventObject obj) {
        super.afterBindData(obj);
        String attachmentStr = (String) getView().getFormShowParameter().getCustomParam("key_attach");
        // A null or empty key_attach skips loading and leaves the panel and the cache as they are.
        if (StringUtils.isNotEmpty(attachmentStr)) {
            List<Map<String, Object>> attachmentDataList = JSONArray.parseObject(attachmentStr, List.class);
            AttachmentPanel panel = (AttachmentPanel) this.getControl("attachmentpanelap");
            // 给附件面板赋值
            setAttPageCache(attachmentDataList, panel);
        }
    }

    /**
     * 将传入的附件并入附件面板，并把新增部分写入页面缓存
     *
     * @param attachmentDataList 传入的附件数据
     * @param panel 附件面板
     */
    private void setAttPageCache(List<Map<String, Object>> attachmentDataList, AttachmentPanel panel) {
        //获取panel的值
        List<Map<String, Object>> panelAttachmentDataList = panel.getAttachmentData();
        //取出panel的attPkId
        List<Object> attPkIdList = panelAttachmentDataList.stream().map(attach -> attach.get("attPkId"))
            .filter(Objects::nonNull).collect(Collectors.toList());
        //将attachmentDataList已经存在panel中的attPkId去掉
        attachmentDataList.removeIf(attach -> attPkIdList.contains(attach.get("attPkId")));
        // Incoming entries without attPkId are never removed, because nulls were filtered out of
        // the id list. For example, if the panel holds attPkId 1 and 2 and the incoming entries
        // are 2 and 3, only 3 survives: the panel is rebound with 1, 2 and 3, and the cache holds
        // just 3. If nothing survives, the method returns without rebinding or writing the cache.
        if (CollectionUtils.isEmpty(attachmentDataList)) {
            return;
        }
        //集合合并
        panelAttachmentDataList.addAll(attachmentDataList);
        //存入附件面板
        panel.bindData(panelAttachmentDataList);
        // Each write replaces the cache value for this page.
        getPageCache().put("TempAttCache" + getView().getPageId(), JSON.toJSONString(attachmentDataList));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("btn_enter".equals(args.getOperateKey())) {
            AttachmentPanel panel = (AttachmentPanel) this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentDataList = panel.getAttachmentData();
            String attachmentStr = getPageCache().get("TempAttCache" + getView().getPageId());
            if (StringUtils.isNotEmpty(attachmentStr)) {
                // Cached entries are appended after the panel's current data, and the combined
                // list goes to the parent.
                attachmentDataList.addAll((Collection) JSONArray.parseObject(attachmentStr, List.class));
            }
            getView().returnDataToParent(attachmentDataList);
            getView().close();
        }
    }

    /**
     * 删除附件后，同步移除页面缓存中的对应附件
     */
    @Override
    @ExcludeGeneratedReport
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        String attachmentStr = getPageCache().get("TempAttCache" + getView().getPageId());
        if (StringUtils.isNotEmpty(attachmentStr)) {
            List<Map<String, Object>> attachmentDataList = JSONArray.parseObject(attachmentStr, List.class);
            // Only the uid of the first removed URL entry is used. Every cached entry with that
            // uid is dropped, and the list is written back even if none matched.
            Object uid = ((LinkedHashMap<String, Object>) evt.getUrls()[0]).get("uid");
            attachmentDataList.removeIf(attach -> attach.get("uid").equals(uid));
            getPageCache().put("TempAttCache" + getView().getPageId(), JSON.toJSONString(attachmentDataList));
        }
    }
}
