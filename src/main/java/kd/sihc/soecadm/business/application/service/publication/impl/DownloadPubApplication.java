/*
 * Turns each publication batch into one downloadable file. The batch's tagged content is wrapped
 * in a minimal HTML page and stored in the temporary file cache, and the returned URL is handed to
 * the view, so the view gets one download per batch.
 */
package kd.sihc.soecadm.business.application.service.publication.impl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;
import kd.sihc.soecadm.common.enums.publication.PubOperateEnum;

/**
 * Downloads the publication content of batches: an HTML file, or a Word file for the Word download.
 */
public class DownloadPubApplication {
    public void downloadHandle(List<DynamicObject> pubBats, AbstractOperate operate, IFormView view) {
        // The Word download changes only the suffix to ".doc"; the content written is the same
        // HTML either way.
        String suffix = PubOperateEnum.WORD_DOWNLOAD.getCode().equals(operate.getOperateKey()) ? ".doc" : ".html";
        for (DynamicObject pubBat : pubBats) {
            String content = "<html><body>" + pubBat.getString("pubcontent_tag") + "</body></html>";
            String title = pubBat.getString("pubtitle");
            // A null or empty title falls back to the bill number, so an untitled batch numbered
            // PB001 becomes "PB001.html".
            String name = (title == null || title.isEmpty() ? pubBat.getString("billno") : title) + suffix;
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), 5000);
            view.download(url);
        }
    }
}
