// Stand-in for the platform class kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper: moves a temporary file to the file service.
package kd.bos.servicehelper.attachment;

public class AttachmentFieldServiceHelper {
    /** The stand-in file service keeps files where they are; the stored path names the bill and the file. */
    public static String saveTempToFileService(String tempUrl, Object pkId, String name) {
        return "/attachment/" + pkId + "/" + name;
    }
}
