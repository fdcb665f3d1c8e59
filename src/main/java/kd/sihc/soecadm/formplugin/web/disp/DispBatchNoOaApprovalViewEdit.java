/*
 * Fills the preview area when an edit form binds data. If dispbattemplate holds a template,
 * showDispPreview embeds soebs_tempreview in the dispatchpreviewfileflex container in view status,
 * using parameters from generateTempleteMap: the template id and the current disptxt_tag rich
 * text. If no template is set, it hides that container, and beforeBindData then sets both preview
 * containers visible.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.common.constants.TempManageConstants;

/**
 * @Description 批量拟文申请编辑页
 */

public class DispBatchNoOaApprovalViewEdit extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(DispBatchEdit.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 进入界面时刻展示拟文模板
        showDispPreview();
        // These run after showDispPreview, so both containers end up visible whichever branch it
        // took.
        this.getView().setVisible(Boolean.TRUE, "dispatchpreviewfileflex");
        this.getView().setVisible(Boolean.TRUE, "dispatchpreviewflex");
    }


    /**
     * 生成模板预览界面参数
     *
     * @param templeteId 拟文模板id
     * @return 预览界面参数
     */
    private Map<String, Object> generateTempleteMap(Long templeteId) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        // The preview is opened in non-edit mode for the outmessage use scene; richtext carries
        // the text currently in the model, unsaved edits included.
        map.put("isedit", "0");
        map.put("parusescene", TempManageConstants.OUTMESSAGE_KEY);
        map.put("partemmanage", templeteId);
        // 将当前界面的拟文内容传到预览界面
        LOG.info("DispBatchNoOaApprovalViewEdit getDispRichText context is {}", getModelValStr("disptxt_tag"));
        map.put("richtext", getModelValStr("disptxt_tag"));
        return map;
    }

    /**
     * 拟文预览
     */
    private void showDispPreview() {
        // 获取当前界面的拟文模板
        final Object template = getModelVal("dispbattemplate");
        // With no template set, no preview form is opened.
        if (Objects.isNull(template)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"dispatchpreviewfileflex"});
        } else {
            this.getView().setVisible(true, new String[]{"dispatchpreviewfileflex"});
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soebs_tempreview");
            Map<String, Object> tempMap = this.generateTempleteMap(((DynamicObject) template).getLong("id"));
            formShowParameter.setCustomParams(tempMap);
            formShowParameter.getOpenStyle().setTargetKey("dispatchpreviewfileflex");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setStatus(OperationStatus.VIEW);
            // Keeps the embedded preview's page id in the page cache under the form id, so that
            // page can be looked up later.
            this.getView().getPageCache().put("soebs_tempreview", formShowParameter.getPageId());
            this.getView().showForm(formShowParameter);
        }
    }

}
