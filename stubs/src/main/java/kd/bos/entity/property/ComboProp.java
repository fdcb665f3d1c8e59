// Stand-in for the platform class kd.bos.entity.property.ComboProp: a drop-down field.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp(String name, Object defaultValue) {
        super(name, "combo", String.class, defaultValue);
    }
}
