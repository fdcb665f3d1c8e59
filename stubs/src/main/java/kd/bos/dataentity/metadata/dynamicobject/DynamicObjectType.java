// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a named type with ordered properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected LocaleString displayName;
    protected String alias;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected DynamicObjectType parentType;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The properties written when an object of this type is serialized: all of them here. */
    public java.util.List<IDataEntityProperty> getJsonSerializerProperties() {
        return new java.util.ArrayList<>(properties);
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        return property;
    }

    public void addProperty(IDataEntityProperty property) {
        addProperty((DynamicProperty) property);
    }

    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> type, Object defaultValue) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, defaultValue);
        addProperty(p);
        return p;
    }

    /**
     * Takes as primary key only a property named id, in any letter case; the platform type takes
     * the property marked as primary key, whatever its name.
     */
    @Override
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return name;
    }
}
