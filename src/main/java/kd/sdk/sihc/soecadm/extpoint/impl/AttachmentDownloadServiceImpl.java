package kd.sdk.sihc.soecadm.extpoint.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soecadm.extpoint.IAttachmentDownloadService;

/**
 * The standard product adds no attachments of its own to the download.
 */
public class AttachmentDownloadServiceImpl implements IAttachmentDownloadService {
    @Override
    public List<Map<String, Object>> getExtraAttachments() {
        return new ArrayList<>(0);
    }
}
