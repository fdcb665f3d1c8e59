// Stand-in for the product-layer class kd.sihc.soebs.business.application.service.attachment.BosAttachmentService: attachments of bills on the stand-in store.
package kd.sihc.soebs.business.application.service.attachment;

public class BosAttachmentService {
}
