// Stand-in for the platform class kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent: a template widget about to print.
package kd.bos.print.core.plugin.event;

public class BeforeOutputWidgetEvent {
    private final String widgetKey;

    public BeforeOutputWidgetEvent(String widgetKey) {
        this.widgetKey = widgetKey;
    }

    public String getWidgetKey() {
        return widgetKey;
    }
}
