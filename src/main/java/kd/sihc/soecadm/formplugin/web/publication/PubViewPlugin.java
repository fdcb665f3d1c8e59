/*
 * Previews a publication batch's content and handles download and submit from the preview toolbar.
 * Before binding, the parent view's "pubcontent_tag" is written into the "html_ap" Html control.
 * For either download key, the batch comes from the "pubbatid" custom parameter or, without it,
 * from the parent model. Its content tag is replaced with the text of the "emailrichtext" editor
 * on the page cached under "pageId" before downloadHandle runs. Submit delegates to operateService
 * only after the permission check and a successful result.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import java.util.Collections;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soecadm.business.application.service.operate.IOperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.operate.impl.OperateExecutionApplicationService;
import kd.sihc.soecadm.business.application.service.publication.impl.DownloadPubApplication;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;
import kd.sihc.soecadm.business.util.OperateUtils;
import kd.sihc.soecadm.common.enums.publication.PubOperateEnum;

/**
 * 公示预览插件
 */
public class PubViewPlugin extends AbstractFormPlugin {

    private static final IPubQueryService pubQueryService = new PubQueryService();
    private static final DownloadPubApplication downloadPubApplication = new DownloadPubApplication();
    private static final IOperateExecutionApplicationService operateService = new OperateExecutionApplicationService();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Listening on "toolbarap" routes toolbar item clicks through this plugin.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing "pubbatid" parameter yields null, which selects the parent-model branch below.
        Long pubBatId = (Long) this.getView().getFormShowParameter().getCustomParam("pubbatid");
        if (PubOperateEnum.BAR_DOWNLOAD.getCode().equals(args.getOperateKey())
                || PubOperateEnum.WORD_DOWNLOAD.getCode().equals(args.getOperateKey())) {
            // Download continues only when invokeOperate returns true for the download permission
            // key.
            if(!OperateUtils.invokeOperate(this.getView(), PubOperateEnum.PERM_DOWNLOAD.getCode())){
                return;
            }
            DynamicObject pubBat;
            if(Objects.nonNull(pubBatId)){
                pubBat = pubQueryService.getPubBatById(pubBatId);
            } else {
                // Without a batch id the parent's own data entity is used, so the set below
                // changes that entity in place.
                pubBat = this.getView().getParentView().getModel().getDataEntity(true);
            }
            // The editor view is found by the page id cached under "pageId". Its current text
            // becomes "pubcontent_tag", so the download uses the editor text rather than the
            // stored tag.
            String pageId = getPageCache().get("pageId");
            RichTextEditor richText = (RichTextEditor) this.getView().getView(pageId).getControl("emailrichtext");
            pubBat.set("pubcontent_tag",richText.getText());
            AbstractOperate abstractOperate = (AbstractOperate) args.getSource();
            downloadPubApplication.downloadHandle(Collections.singletonList(pubBat),abstractOperate,this.getView());
        } else if(PubOperateEnum.BAR_SUBMIT.getCode().equals(args.getOperateKey())){
            // Submit follow-up runs only when invokeOperate returns true for the submit permission
            // key.
            if(!OperateUtils.invokeOperate(this.getView(), PubOperateEnum.PERM_SUBMIT.getCode())){
                return;
            }
            OperationResult operationResult = args.getOperationResult();
            if (Objects.nonNull(operationResult) && operationResult.isSuccess()){
                operateService.pubBatOperationExecution(args,this.getView());
            }
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IFormView parentView = this.getView().getParentView();
        // The preview reads the content from its parent's data entity, so it must be opened from a
        // form holding the batch.
        DynamicObject pubBat = parentView.getModel().getDataEntity(true);
        String contentTag = pubBat.getString("pubcontent_tag");
        Html html = (Html) this.getView().getControl("html_ap");
        html.setConent(contentTag);
    }
}
