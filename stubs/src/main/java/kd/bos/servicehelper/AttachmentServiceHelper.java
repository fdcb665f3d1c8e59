// Stand-in for the platform class kd.bos.servicehelper.AttachmentServiceHelper: attachments of a bill's panels, kept as bos_attachment rows in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    private static List<DynamicObject> rows(String formId, Object pkId, String attachKey) {
        List<DynamicObject> l = new ArrayList<>();
        for (DynamicObject o : Store.loadAll(ENTITY)) {
            if (o.getString("fbilltype").equals(formId) && o.getString("finterid").equals(String.valueOf(pkId))
                && (attachKey == null || o.getString("fattachmentpanel").equals(attachKey))) {
                l.add(o);
            }
        }
        return l;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (DynamicObject o : rows(formId, pkId, attachKey)) {
            // Only uid, name and url are filled here, while the platform's attachment maps carry
            // more keys.
            Map<String, Object> m = new HashMap<>();
            m.put("uid", o.getString("uid"));
            m.put("name", o.getString("filename"));
            m.put("url", downloadUrl(o.getString("url")));
            l.add(m);
        }
        return l;
    }

    /**
     * withTempUrl is ignored in this stub: the url is always the download path built from the
     * stored one.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
        boolean withTempUrl) {
        return getAttachments(formId, pkId, attachKey);
    }

    /** The attachments of several bills' panels, by the bill's primary key as text. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds,
        String attachKey, boolean withTempUrl) {
        Map<String, List<Map<String, Object>>> out = new HashMap<>();
        for (Object pkId : pkIds) {
            out.put(String.valueOf(pkId), getAttachments(formId, pkId, attachKey));
        }
        return out;
    }

    /** A file's download url: the file service's path, URL-encoded after "path=". */
    private static String downloadUrl(String path) {
        if (path == null || path.contains("path=")) {
            return path;
        }
        try {
            return "attachment/download.do?path=" + java.net.URLEncoder.encode(path, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves a temporary upload into the file service: the lasting path of the file under the bill. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
        String name) {
        return kd.bos.fileservice.FileServiceFactory.move(tempUrl,
            "/" + appId + "/" + formId + "/" + pkId + "/" + name);
    }

    /** Saves the files under the bill's panel; a file whose uid is already there is replaced. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> a : attachments) {
            Object uid = a.get("uid");
            if (uid != null) {
                remove(formId, pkId, uid);
            }
            DynamicObject o = Store.newObject(ENTITY);
            o.set("fbilltype", formId);
            o.set("finterid", String.valueOf(pkId));
            o.set("fattachmentpanel", attachKey);
            o.set("uid", uid == null ? null : String.valueOf(uid));
            o.set("filename", a.get("name") == null ? null : String.valueOf(a.get("name")));
            o.set("url", a.get("url") == null ? null : String.valueOf(a.get("url")));
            Store.save(o);
        }
    }

    public static void saveTempAttachments(String formId, Object pkId, String appId,
        Map<String, Object> attachments) {
        for (Map.Entry<String, Object> e : attachments.entrySet()) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> a : (List<Map<String, Object>>) e.getValue()) {
                Map<String, Object> moved = new HashMap<>(a);
                moved.put("url", saveTempToFileService(String.valueOf(a.get("url")), appId, formId, pkId,
                    String.valueOf(a.get("name"))));
                l.add(moved);
            }
            upload(formId, pkId, e.getKey(), l);
        }
    }

    public static void remove(String formId, Object pkId, Object uid) {
        for (DynamicObject o : rows(formId, pkId, null)) {
            if (String.valueOf(uid).equals(o.getString("uid"))) {
                Store.delete(ENTITY, o.getPkValue());
            }
        }
    }
}
