// Stand-in for the platform class kd.bos.fileservice.FileServiceFactory: the attachment file service; keeps the bytes of the files moved into it, by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileServiceFactory {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private static final FileService ATTACHMENT = new FileService() {
        @Override
        public InputStream getInputStream(String path) {
            byte[] b = FILES.get(String.valueOf(path));
            try {
                b = b != null || path == null ? b : FILES.get(java.net.URLDecoder.decode(path, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return new ByteArrayInputStream(b == null ? new byte[0] : b);
        }
    };

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** The host moves a temporary upload here: the bytes the temp file cache keeps under the URL, kept at the path. */
    public static String move(String tempUrl, String path) {
        try (InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
            .getInputStream(tempUrl)) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                FILES.put(path, out.toByteArray());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
