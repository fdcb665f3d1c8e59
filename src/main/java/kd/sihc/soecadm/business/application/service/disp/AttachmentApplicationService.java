package kd.sihc.soecadm.business.application.service.disp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * The dispatch file of a batch on its attachment panel.
 */
public class AttachmentApplicationService {
    /**
     * Writes the dispatch text as the batch's file and puts it on the panel under the uid of the batch id, in place
     * of the batch's earlier file.
     */
    public void uploadFile(String dispTxt, String fileName, String entityId, String pkId, String attachKey) {
        byte[] bytes = (dispTxt == null ? "" : dispTxt).getBytes(StandardCharsets.UTF_8);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
            new ByteArrayInputStream(bytes), 7200);
        Map<String, Object> file = new HashMap<>(8);
        file.put("uid", pkId);
        file.put("name", fileName);
        file.put("url", url);
        file.put("size", bytes.length);
        AttachmentServiceHelper.upload(entityId, pkId, attachKey, Collections.singletonList(file));
    }
}
