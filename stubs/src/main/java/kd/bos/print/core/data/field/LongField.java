// Stand-in for the platform class kd.bos.print.core.data.field.LongField: a printed long value.
package kd.bos.print.core.data.field;

public class LongField extends Field {
    @Override
    public Long getValue() {
        Object v = super.getValue();
        return v == null ? null : ((Number) v).longValue();
    }
}
