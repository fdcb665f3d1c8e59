package kd.sihc.soecadm.business.application.service.allattachmentdownload;

/**
 * Packs the attachments chosen on the work record's attachment panel ("appremregids" holds the attachment maps).
 */
public class AppRemRecShowAndCloseDownLoadTask extends AttachmentDownLoadTask {
    @Override
    protected String attachmentsKey() {
        return "appremregids";
    }
}
