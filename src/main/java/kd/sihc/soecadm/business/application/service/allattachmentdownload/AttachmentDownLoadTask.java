/*
 * Runs as a scheduled task that builds one zip in memory from the attachment maps in its
 * parameters, reading each file from the attachment file service. Subclasses change only the
 * parameter key that holds the maps. The finished zip is stored in the temporary file cache, and
 * its url and the attachment count are fed back as custom data.
 */
package kd.sihc.soecadm.business.application.service.allattachmentdownload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Packs registrations' attachments ("attinfo") into one zip, in folders by the chosen grouping
 * ("radiogroupfield"): 1 person, 2 activity, 3 person then activity, 4 activity then person.
 * Feeds back the zip's download "url".
 */
public class AttachmentDownLoadTask extends AbstractTask {
    protected String attachmentsKey() {
        return "attinfo";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) params.get(attachmentsKey());
        // radiogroupfield must be present. Any value other than 1, 2 or 3 gives the
        // activity-then-person layout.
        int grouping = (Integer) params.get("radiogroupfield");
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String root = "任免活动附件_" + day;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        Set<String> names = new HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map<String, Object> att : attachments) {
                Date created = (Date) att.get("createtime");
                // The person folder date is the registration's createtime, or today when that is
                // absent, giving for example personName_任_yyyyMMdd.
                String person = att.get("personName") + "_" + att.get("appremtypeenum") + "_"
                    + (created == null ? day : new SimpleDateFormat("yyyyMMdd").format(created));
                String activity = String.valueOf(att.get("typeName"));
                String folder = grouping == 1 ? person : grouping == 2 ? activity
                    : grouping == 3 ? person + "/" + activity : activity + "/" + person;
                String name = root + "/" + folder + "/" + att.get("name");
                // ZipOutputStream rejects repeated entry names, so a duplicate path gets a counter
                // prefix. A second a.pdf in the same folder becomes (1)a.pdf, and a third becomes
                // (2)a.pdf.
                for (int i = 1; !names.add(name); i++) {
                    name = root + "/" + folder + "/(" + i + ")" + att.get("name");
                }
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path((String) att.get("url")))) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The bytes are read only after the try block because the zip stream writes its central
        // directory on close.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(root + ".zip",
            new ByteArrayInputStream(zip.toByteArray()), 7200);
        Map<String, Object> data = new HashMap<>(2);
        data.put("url", url);
        data.put("count", attachments.size());
        feedbackCustomdata(data);
    }

    /** The file service path of an attachment's download url (after "path=", decoded). */
    private static String path(String url) throws IOException {
        int at = url == null ? -1 : url.indexOf("path=");
        // A url without "path=" is passed on as it is. Otherwise the text after the five-character
        // marker is URL-decoded as UTF-8.
        return at < 0 ? String.valueOf(url) : URLDecoder.decode(url.substring(at + 5), "UTF-8");
    }

    private static void copy(InputStream in, ZipOutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Reads until the stream reports end of data (-1), writing only the bytes each read
        // returned.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
    }
}
