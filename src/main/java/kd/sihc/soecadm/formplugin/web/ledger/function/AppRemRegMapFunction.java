/*
 * Row mapper that passes every column through by position except appremtype, which
 * appRemTypeHandle rewrites to a "0" or "1" code. Output rows keep the source row layout.
 */
package kd.sihc.soecadm.formplugin.web.ledger.function;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AppRemRegMapFunction extends MapFunction {

    private static final long serialVersionUID = -8727202963120322022L;
    private final RowMeta sourceRowMeta;

    public AppRemRegMapFunction(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    @Override
    public Object[] map(Row row) {

        Field[] fields = sourceRowMeta.getFields();
        Object[] result = new Object[fields.length];
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if ("appremtype".equals(field.getAlias())) {
                appRemTypeHandle(row, result, index);
            } else {
                result[index] = row.get(index);
            }
        }
        return result;
    }

    private void appRemTypeHandle(Row row, Object[] result, int index) {
        // The value is read by alias but written at the loop's index, so both must refer to the
        // same column. For example, a row whose appremtype is "5" matches neither branch and is
        // copied as is.
        String appRemType = row.getString("appremtype");
        // 任免类型映射：2 -> 0，0/1 -> 1，其他保持原值
        if ("2".equals(appRemType)) {
            result[index] = "0";
        } else if ("0".equals(appRemType) || "1".equals(appRemType)) {
            result[index] = "1";
        } else {
            result[index] = row.get(index);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
