// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: a text by language, zh_CN by default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new OrmLocaleValue();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    /**
     * Always reads the zh_CN text in this stub, unlike the platform class, which picks the text
     * for the current language.
     */
    @Override
    public String getLocaleValue() {
        return get(DEFAULT);
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
