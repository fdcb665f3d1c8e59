// Stand-in for the platform class kd.bos.print.core.data.datasource.PrtDataSource: a data source of a print template, by name.
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
    private final String dsName;

    public PrtDataSource(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return dsName;
    }
}
