// Stand-in for the platform class kd.bos.print.core.plugin.event.CustomDataLoadEvent: a custom data source the plug-in fills.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

public class CustomDataLoadEvent {
    private final PrtDataSource dataSource;
    private final List<DataRowSet> customDataRows = new ArrayList<>();

    public CustomDataLoadEvent(PrtDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
