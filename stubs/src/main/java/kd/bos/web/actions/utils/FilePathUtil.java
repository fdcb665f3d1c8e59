// Stand-in for the platform class kd.bos.web.actions.utils.FilePathUtil: turns a stored file path into the path an upload takes; the stand-in file service keeps files by their path.
package kd.bos.web.actions.utils;

public class FilePathUtil {
    public static String dealPath(String path, String type) {
        return path == null ? null : path.replace('\\', '/');
    }
}
