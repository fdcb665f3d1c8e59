// Stand-in for the platform class kd.bos.algo.JoinDataSet: a left, right or inner join of two DataSets on equal keys.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final String type;
    private String leftKey;
    private String rightKey;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, String type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftKey, String rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        String[] names = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, names, 0, leftFields.length);
        System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
        List<Object[]> out = new ArrayList<>();
        List<Row> rights = right.rows();
        boolean[] used = new boolean[rights.size()];
        for (Row l : left.rows()) {
            boolean hit = false;
            for (int i = 0; i < rights.size(); i++) {
                Row r = rights.get(i);
                if (l.get(leftKey) != null && Objects.equals(key(l.get(leftKey)), key(r.get(rightKey)))) {
                    hit = true;
                    used[i] = true;
                    out.add(values(l, r));
                }
            }
            if (!hit && "left".equals(type)) {
                out.add(values(l, null));
            }
        }
        if ("right".equals(type)) {
            for (int i = 0; i < rights.size(); i++) {
                if (!used[i]) {
                    out.add(values(null, rights.get(i)));
                }
            }
        }
        return new DataSet(new RowMeta(names), out);
    }

    private static Object key(Object v) {
        return v instanceof Number ? (Object) ((Number) v).longValue() : v;
    }

    private Object[] values(Row l, Row r) {
        Object[] v = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            v[i] = l == null ? null : l.get(leftFields[i]);
        }
        for (int i = 0; i < rightFields.length; i++) {
            v[leftFields.length + i] = r == null ? null : r.get(rightFields[i]);
        }
        return v;
    }
}
