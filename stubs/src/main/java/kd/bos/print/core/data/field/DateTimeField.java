// Stand-in for the platform class kd.bos.print.core.data.field.DateTimeField: a printed date-time value.
package kd.bos.print.core.data.field;

public class DateTimeField extends Field {
}
