// Stand-in for the platform interface kd.bos.form.field.events.BeforeFilterF7SelectListener: hears a filter field's picker about to open.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
