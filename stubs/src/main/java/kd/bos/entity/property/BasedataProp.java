// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference to basedata of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class BasedataProp extends DynamicComplexProperty {
    private final String baseEntityId;
    private boolean mustInput;
    private boolean dbIgnore;
    private String refIdPropName;

    /** A basedata property built in code: name and complex type are set afterwards. */
    public BasedataProp() {
        this(null, null);
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId != null || complexType == null ? baseEntityId : complexType.getName();
    }

    /** A default of 0 (no reference) leaves the field empty. */
    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue instanceof Number && ((Number) defaultValue).longValue() == 0L ? null
            : defaultValue);
    }

    /** Whether the property is kept out of the store (filled in code). */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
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
