// Stand-in for the platform interface kd.bos.fileservice.FileService: reads and writes stored files by path.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** The file at a path; an empty stream when nothing is stored there. */
    InputStream getInputStream(String path);
}
