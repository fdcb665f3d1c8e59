package kd.sdk.sihc.soecadm.extpoint;

import java.util.List;
import java.util.Map;

/**
 * Extension point: attachments a customer adds to the registration attachment download.
 */
public interface IAttachmentDownloadService {
    /** Extra attachments, each a map of attPkId, name, url, appremregid and typeName. */
    List<Map<String, Object>> getExtraAttachments();
}
