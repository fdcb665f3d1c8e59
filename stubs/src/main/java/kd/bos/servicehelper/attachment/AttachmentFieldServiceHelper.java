// Stand-in for the platform class kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper: moves a temporary file to the file service.
package kd.bos.servicehelper.attachment;

public class AttachmentFieldServiceHelper {
    /** Moves a temporary upload into the file service; the lasting path names the bill and the file. */
    public static String saveTempToFileService(String tempUrl, Object pkId, String name) {
        return kd.bos.fileservice.FileServiceFactory.move(tempUrl, "/attachment/" + pkId + "/" + name);
    }

    /** Keeps the files of an attachment field as bd_attachment objects, the values the field refers to. */
    public static java.util.List<kd.bos.dataentity.entity.DynamicObject> saveAttachments(String entity, String pageId,
        java.util.List<java.util.Map<String, Object>> attachments) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> out = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> a : attachments) {
            kd.bos.dataentity.entity.DynamicObject o = kd.bos.host.Store.newObject("bd_attachment");
            o.set("entitynum", entity);
            o.set("pageid", pageId);
            o.set("billpkid", a.get("billPkId") == null ? null : String.valueOf(a.get("billPkId")));
            o.set("uid", a.get("uid") == null ? null : String.valueOf(a.get("uid")));
            o.set("name", a.get("name") == null ? null : String.valueOf(a.get("name")));
            o.set("url", a.get("url") == null ? null : String.valueOf(a.get("url")));
            kd.bos.host.Store.save(o);
            out.add(o);
        }
        return out;
    }
}
