// Stand-in for the product-layer class kd.sihc.soebs.business.domain.word.bo.DownLoadResultBO: the file a word download wrote: its path and size.
package kd.sihc.soebs.business.domain.word.bo;

public class DownLoadResultBO {
    private final String filePath;
    private final int fileSize;

    public DownLoadResultBO(String filePath, int fileSize) {
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileSize() {
        return fileSize;
    }
}
