// Stand-in for the platform interface kd.bos.cache.TempFileCache: keeps short-lived files and gives their download URLs.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps the stream's bytes for the given seconds; the URL the file downloads from. */
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    /** The file kept under the URL, or null when there is none. */
    InputStream getInputStream(String url);
}
