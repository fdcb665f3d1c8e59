// Stand-in for the platform class kd.bos.fileservice.FileServiceFactory: the attachment file service; the stand-in keeps no file contents, so every file reads empty.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService() {
        @Override
        public InputStream getInputStream(String path) {
            return new ByteArrayInputStream(new byte[0]);
        }
    };

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
