/*
 * Row mapper that copies each source row unchanged, except the dispbatchnumber column. That column
 * takes the dispbatchnumber of a matching rightSet row when the source row's affairstype is "1".
 * Output rows reuse the source row layout, so any replacement value must fit that column.
 */
package kd.sihc.soecadm.formplugin.web.ledger.function;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AppRemMapFunction extends MapFunction {

    private static final long serialVersionUID = 3043966894182331886L;
    private final RowMeta sourceRowMeta;
    private final DataSet rightSet;

    public AppRemMapFunction(RowMeta sourceRowMeta, DataSet rightSet) {
        this.sourceRowMeta = sourceRowMeta;
        this.rightSet = rightSet;
    }

    @Override
    public Object[] map(Row row) {
        Field[] fields = sourceRowMeta.getFields();
        Object[] result = new Object[fields.length];
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if ("dispbatchnumber".equals(field.getAlias())) {
                dispNumberHandle(row, result, index);
            } else {
                result[index] = row.get(index);
            }
        }
        return result;
    }

    private void dispNumberHandle(Row row, Object[] result, int index) {
        // A copy of rightSet is scanned on every call, matching right rows whose appremid equals
        // this row's id, and the last match seen wins. When nothing matches, or affairstype is not
        // "1", the original cell value is kept. The cost grows with source rows times right rows.
        Long appRemId = row.getLong("id");
        AtomicReference<String> dispNumber = new AtomicReference<>();
        rightSet.copy().forEach(right -> {
            if ("1".equals(row.getString("affairstype")) && appRemId.equals(right.getLong("appremid"))) {
                dispNumber.set(right.getString("dispbatchnumber"));
            }
        });
        if (Objects.isNull(dispNumber.get())) {
            result[index] = row.get(index);
        } else {
            result[index] = dispNumber.get();
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
