// Stand-in for the HR platform interface kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin: events of an entry export.
package kd.hrmp.hies.entry.common.plugin.expt;

public interface HREntryExportPlugin {
    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }
}
