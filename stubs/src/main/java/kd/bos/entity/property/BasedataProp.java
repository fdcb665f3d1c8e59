// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference to basedata of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class BasedataProp extends DynamicComplexProperty {
    private final String baseEntityId;
    private boolean mustInput;

    public BasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null) {
            complexType = Metadata.form(baseEntityId).getType();
        }
        return complexType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
