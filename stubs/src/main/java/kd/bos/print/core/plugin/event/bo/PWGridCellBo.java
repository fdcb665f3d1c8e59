// Stand-in for the platform class kd.bos.print.core.plugin.event.bo.PWGridCellBo: a cell of a printed grid.
package kd.bos.print.core.plugin.event.bo;

public class PWGridCellBo {
    private final String datasource;
    private final String bindField;
    private String outputText;

    public PWGridCellBo(String datasource, String bindField, String outputText) {
        this.datasource = datasource;
        this.bindField = bindField;
        this.outputText = outputText;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getBindField() {
        return bindField;
    }

    public String getOutputText() {
        return outputText;
    }

    public void setOutputText(String outputText) {
        this.outputText = outputText;
    }

    public void setCellValue(Object value) {
        this.outputText = value == null ? null : value.toString();
    }
}
