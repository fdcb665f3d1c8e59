// Stand-in for the platform class kd.bos.entity.property.FieldProp: a field of a form, with its kind from the metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private String fieldType;
    private boolean mustInput;

    public FieldProp(String name, String fieldType, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
        this.fieldType = fieldType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
