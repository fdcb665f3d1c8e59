// Stand-in for the product-layer class kd.sdk.sihc.soebs.common.WordDownParam: one value filled into a word template, with its style.
package kd.sdk.sihc.soebs.common;

public class WordDownParam {
    private String key;
    private String value;
    private String type;
    private int fontSize;
    private String fontFamily;
    private boolean bold;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    @Override
    public String toString() {
        return "WordDownParam{key=" + key + ", value=" + value + ", type=" + type + ", fontSize=" + fontSize
            + ", fontFamily=" + fontFamily + ", bold=" + bold + "}";
    }
}
