// Stand-in for the platform class kd.bos.report.events.SortAndFilterEvent: whether a report column may be sorted and filtered.
package kd.bos.report.events;

public class SortAndFilterEvent {
    private final String column;

    public SortAndFilterEvent(String column) {
        this.column = column;
    }
}
