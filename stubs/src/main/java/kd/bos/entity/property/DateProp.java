// Stand-in for the platform class kd.bos.entity.property.DateProp: a date or date-time field.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp(String name, String fieldType) {
        super(name, fieldType, java.util.Date.class, null);
    }
}
