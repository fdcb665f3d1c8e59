// Stand-in for the platform class kd.bos.entity.report.AbstractReportListDataPlugin: a report's data query, run by the report list.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable;
}
