// Stand-in for the platform class kd.bos.entity.MainEntityType: the main type of a form or entity, with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The main type and every entry type below it, by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, DynamicObjectType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && p instanceof kd.bos.entity.property.EntryProp) {
                collect(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }

    /** Finds a property by key in the main type or any entry, as the form's fields are keyed. */
    public IDataEntityProperty findProperty(String key) {
        for (DynamicObjectType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(key);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
