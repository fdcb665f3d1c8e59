// Stand-in for the product-layer class kd.sihc.soebs.business.application.service.attachment.BosAttachmentService: attachments of bills on the stand-in store.
package kd.sihc.soebs.business.application.service.attachment;

public class BosAttachmentService {
    /**
     * Puts a stored file on a bill's attachment panel. The file takes the uid "word" + pkId when it is a word file
     * (type 1) and pkId otherwise, so a new file of the bill replaces the old one.
     */
    public void saveAttachmentInfo(String filePath, String entityId, String pkId, String fileName, String fileSize,
        String attachKey, String description, int type) {
        java.util.Map<String, Object> file = new java.util.HashMap<>();
        file.put("uid", (type == 1 ? "word" : "") + pkId);
        file.put("name", fileName);
        file.put("url", filePath);
        file.put("size", fileSize);
        file.put("description", description);
        kd.bos.servicehelper.AttachmentServiceHelper.upload(entityId, pkId, attachKey,
            java.util.Collections.singletonList(file));
    }
}
