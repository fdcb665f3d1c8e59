// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp: several basedata references, as rows with fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.registerSimpleProperty("id", Long.class, 0L);
        rowType.registerSimpleProperty("pkid", Long.class, 0L);
        rowType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        setItemType(rowType);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object createValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(itemType, owner);
    }
}
