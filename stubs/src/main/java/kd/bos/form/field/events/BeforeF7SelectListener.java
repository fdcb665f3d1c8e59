// Stand-in for the platform interface kd.bos.form.field.events.BeforeF7SelectListener: hears a basedata pick opening.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
