// Stand-in for the platform class kd.bos.cache.CacheFactory: gives the caches; the temp file cache keeps files in memory.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final TempFileCache TEMP_FILE_CACHE = new TempFileCache() {
        // timeoutSeconds is ignored in this stub, so a saved file stays in memory until the JVM
        // ends, unlike the platform cache, which drops it after that many seconds.
        @Override
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                for (int n; in != null && (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID()
                + "&name=" + name;
            FILES.put(url, out.toByteArray());
            return url;
        }

        @Override
        public InputStream getInputStream(String url) {
            byte[] b = url == null ? null : FILES.get(url.substring(url.indexOf("tempfile/") < 0 ? 0
                : url.indexOf("tempfile/")));
            return b == null ? null : new java.io.ByteArrayInputStream(b);
        }
    };

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILE_CACHE;
    }
}
