// Stand-in for the platform class kd.bos.entity.datamodel.KeyValue: a header column of an import or export sheet.
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public String value;
    public Object[] extend;
    public int seq;

    public KeyValue(String key, String value, Object[] extend, int seq) {
        this.key = key;
        this.value = value;
        this.extend = extend;
        this.seq = seq;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
