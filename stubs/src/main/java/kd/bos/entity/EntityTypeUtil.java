// Stand-in for the platform class kd.bos.entity.EntityTypeUtil: the filter columns an entity offers (its fields; name and number of basedata).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                continue;
            }
            String caption = p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
            if (p instanceof BasedataProp) {
                columns.add(column(p.getName() + ".number", caption));
                columns.add(column(p.getName() + ".name", caption));
            } else {
                columns.add(column(p.getName(), caption));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> m = new HashMap<>();
        m.put("fieldName", fieldName);
        m.put("fieldCaption", caption);
        return m;
    }
}
