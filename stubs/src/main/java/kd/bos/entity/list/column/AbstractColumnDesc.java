// Stand-in for the platform class kd.bos.entity.list.column.AbstractColumnDesc: a list column, source of packageData.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return key;
    }
}
