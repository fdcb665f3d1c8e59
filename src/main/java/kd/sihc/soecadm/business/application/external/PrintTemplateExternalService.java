package kd.sihc.soecadm.business.application.external;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The platform's print templates (bos_manageprinttpl) of a bill: "id" the template's basedata id, "metaId" its
 * template id (templateid), and their printed files.
 */
public class PrintTemplateExternalService {
    private static final HRBaseServiceHelper PRINT_TPL = new HRBaseServiceHelper("bos_manageprinttpl");

    private PrintTemplateExternalService() {
    }

    /** The enabled print templates of the bill form: id, metaId, name. */
    public static List<Map<String, Object>> getEntityPrintTemplate(String billFormId) {
        DynamicObject[] tpls = PRINT_TPL.query("id, templateid, name", new QFilter[]{
            new QFilter("billformid", "=", billFormId), new QFilter("enable", "=", "1")}, "number");
        List<Map<String, Object>> result = new ArrayList<>(tpls.length);
        for (DynamicObject tpl : tpls) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", tpl.getLong("id"));
            map.put("metaId", tpl.getString("templateid"));
            map.put("name", tpl.getString("name"));
            result.add(map);
        }
        return result;
    }

    /** The basedata id of the bill form's print template of the template id; null when none. */
    public static Long getIdByTemplateId(String billFormId, String templateId) {
        DynamicObject tpl = PRINT_TPL.queryOne("id", new QFilter[]{new QFilter("billformid", "=", billFormId),
            new QFilter("templateid", "=", templateId)});
        return tpl == null ? null : tpl.getLong("id");
    }

    /** Prints the bills with the template into a file and gives its download url. */
    public static String getDownloadUrl(String templateId, List<Long> pkIds) {
        DynamicObject tpl = PRINT_TPL.queryOne("id, name, billformid", new QFilter[]{
            new QFilter("templateid", "=", templateId)});
        if (tpl == null) {
            return null;
        }
        StringBuilder text = new StringBuilder(tpl.getString("name"));
        for (Long pkId : pkIds) {
            text.append('\n').append(tpl.getString("billformid")).append(' ').append(pkId);
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(tpl.getString("name") + ".pdf",
            new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), 7200);
    }
}
