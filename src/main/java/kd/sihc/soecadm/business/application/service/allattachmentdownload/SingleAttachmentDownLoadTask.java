package kd.sihc.soecadm.business.application.service.allattachmentdownload;

/**
 * Packs the chosen attachments of one registration ("appremregids" holds the attachment maps).
 */
public class SingleAttachmentDownLoadTask extends AttachmentDownLoadTask {
    @Override
    protected String attachmentsKey() {
        return "appremregids";
    }
}
