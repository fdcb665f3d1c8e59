// Stand-in host: reads the module's form and entity metadata (one JSON file per form under /metadata) and builds their types.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;

/**
 * The metadata of one form: {"id", "name", "model": bill|base|dynamic, "fields": {key: kind}, "plugins": [...],
 * "listPlugins": [...], "controls": {key: ControlClass}, "operations": {key: type}, "items": {item: operation}};
 * "entity": id makes the form a layout of another form's entity (its type and data); "template": id builds it on
 * a template.
 * A kind is text, combo, integer, long, decimal, boolean, date, datetime, multilang, picture, basedata:ENTITY,
 * mulbasedata:ENTITY, attachment, or {"type": kind, "default": value, "name": caption, "fields": {...}} (type entry).
 */
public final class Metadata {
    private static final Map<String, Metadata> CACHE = new HashMap<>();

    private final String id;
    private final JSONObject raw;
    private MainEntityType type;

    private Metadata(String id, JSONObject raw) {
        this.id = id;
        this.raw = raw;
    }

    public static synchronized Metadata form(String id) {
        Metadata m = CACHE.get(id);
        if (m == null) {
            String path = "/metadata/" + id + ".json";
            try (InputStream in = Metadata.class.getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for form " + id + " (" + path + ")");
                }
                String text = new String(readAll(in), StandardCharsets.UTF_8);
                m = new Metadata(id, inherit(JSON.parseObject(text, Feature.OrderedField)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, m);
        }
        return m;
    }

    /**
     * A form built on a template ("template": id) has the template's fields, controls, operations and plug-ins
     * (the template's plug-ins first), and its own beside them; its own entries replace the template's.
     */
    private static JSONObject inherit(JSONObject raw) {
        if (raw.getString("template") == null) {
            return raw;
        }
        JSONObject template = form(raw.getString("template")).getRaw();
        for (String key : new String[] {"fields", "controls", "operations"}) {
            JSONObject merged = new JSONObject(true);
            merged.putAll(template.getJSONObject(key) == null ? new JSONObject() : template.getJSONObject(key));
            merged.putAll(raw.getJSONObject(key) == null ? new JSONObject() : raw.getJSONObject(key));
            raw.put(key, merged);
        }
        for (String key : new String[] {"plugins", "listPlugins"}) {
            List<String> merged = new ArrayList<>(form(raw.getString("template")).strings(key));
            merged.addAll(raw.getJSONArray(key) == null ? Collections.emptyList()
                : raw.getJSONArray(key).toJavaList(String.class));
            raw.put(key, merged);
        }
        return raw;
    }

    /** The ids of every metadata file. */
    public static List<String> all() {
        return names("/metadata");
    }

    /** The base names of the .json files of a resource folder. */
    static List<String> names(String folder) {
        List<String> out = new ArrayList<>();
        try {
            java.nio.file.Path dir = java.nio.file.Paths.get(Metadata.class.getResource(folder).toURI());
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
                files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".json")).sorted()
                    .forEach(f -> out.add(f.substring(0, f.length() - 5)));
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The text of a resource. */
    static String text(String path) {
        try (InputStream in = Metadata.class.getResourceAsStream(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean exists(String id) {
        return CACHE.containsKey(id) || Metadata.class.getResource("/metadata/" + id + ".json") != null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return raw.getString("name") == null ? id : raw.getString("name");
    }

    /** The form this one is built on: the entity it shows or the template it takes; null when none. */
    public String getParent() {
        return raw.getString("entity") != null ? raw.getString("entity") : raw.getString("template");
    }

    /** bill, base or dynamic (a form that keeps no data). */
    public String getModel() {
        if (raw.getString("entity") != null) {
            return form(raw.getString("entity")).getModel();
        }
        return raw.getString("model") == null ? "dynamic" : raw.getString("model");
    }

    public boolean isStored() {
        return !"dynamic".equals(getModel());
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    public List<String> getListPlugins() {
        return strings("listPlugins");
    }

    private List<String> strings(String key) {
        return raw.getJSONArray(key) == null ? Collections.emptyList() : raw.getJSONArray(key).toJavaList(String.class);
    }

    public Map<String, String> getControls() {
        return map("controls");
    }

    public Map<String, String> getOperations() {
        return map("operations");
    }

    /** Toolbar items that run an operation: item key to operation key. */
    public Map<String, String> getItems() {
        return map("items");
    }

    public JSONObject getRaw() {
        return raw;
    }

    private Map<String, String> map(String key) {
        Map<String, String> m = new LinkedHashMap<>();
        JSONObject o = raw.getJSONObject(key);
        if (o != null) {
            for (String k : o.keySet()) {
                m.put(k, o.getString(k));
            }
        }
        return m;
    }

    public synchronized MainEntityType getType() {
        if (type == null && raw.getString("entity") != null) {
            // a form that shows another form's entity ("entity": id) works on that entity's data
            type = form(raw.getString("entity")).getType();
        }
        if (type == null) {
            MainEntityType t = new MainEntityType(id);
            t.setDisplayName(new LocaleString(getName()));
            t.setAppId(raw.getString("app"));
            type = t;
            t.registerSimpleProperty("id", Long.class, 0L);
            String model = getModel();
            if ("bill".equals(model)) {
                t.addProperty(new FieldProp("billno", "text", String.class, ""));
                t.addProperty(new ComboProp("billstatus", "A"));
            } else if ("base".equals(model)) {
                t.addProperty(new FieldProp("number", "text", String.class, ""));
                t.addProperty(new MuliLangTextProp("name"));
                t.addProperty(new ComboProp("status", "A"));
                t.addProperty(new ComboProp("enable", "1"));
            }
            if (!"dynamic".equals(model)) {
                t.addProperty(new BasedataProp("creator", "bos_user"));
                t.addProperty(new DateProp("createtime", "datetime"));
                t.addProperty(new BasedataProp("modifier", "bos_user"));
                t.addProperty(new DateProp("modifytime", "datetime"));
            }
            addFields(t, raw.getJSONObject("fields"));
        }
        return type;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String kind = spec instanceof JSONObject ? o.getString("type") : String.valueOf(spec);
            DynamicProperty p = property(key, kind, o);
            if (o.containsKey("default")) {
                p.setDefaultValue(o.get("default") instanceof Number && p.getPropertyType() == BigDecimal.class
                    ? new BigDecimal(o.get("default").toString()) : o.get("default"));
            }
            if (o.getString("name") != null) {
                p.setDisplayName(new LocaleString(o.getString("name")));
            }
            if (o.getBooleanValue("mustInput") && p instanceof FieldProp) {
                ((FieldProp) p).setMustInput(true);
            } else if (o.getBooleanValue("mustInput") && p instanceof BasedataProp) {
                ((BasedataProp) p).setMustInput(true);
            }
            t.addProperty(p);
        }
    }

    private static DynamicProperty property(String key, String kind, JSONObject o) {
        String target = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "combo":
                return new ComboProp(key, "");
            case "integer":
                return new FieldProp(key, kind, Integer.class, 0);
            case "long":
                return new FieldProp(key, kind, Long.class, 0L);
            case "decimal":
                return new FieldProp(key, kind, BigDecimal.class, BigDecimal.ZERO);
            case "boolean":
                return new FieldProp(key, kind, Boolean.class, false);
            case "date":
            case "datetime":
                return new DateProp(key, kind);
            case "multilang":
                return new MuliLangTextProp(key);
            case "picture":
                return new PictureProp(key);
            case "basedata":
                return new BasedataProp(key, target);
            case "mulbasedata":
                return new MulBasedataProp(key, target);
            case "attachment":
                return new MulBasedataProp(key, "bd_attachment");
            case "entry":
                EntryType rowType = new EntryType(key);
                rowType.registerSimpleProperty("id", Long.class, 0L);
                rowType.registerSimpleProperty("seq", Integer.class, 0);
                addFields(rowType, o.getJSONObject("fields"));
                return new EntryProp(key, rowType);
            case "object":
                return new DynamicProperty(key, Object.class, null);
            default:
                return new FieldProp(key, "text", String.class, "");
        }
    }

    public static List<String> ids() {
        return new ArrayList<>(CACHE.keySet());
    }
}
