// Stand-in for the platform class kd.bos.mvc.cache.PageCache: the page cache, in memory.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    public PageCache() {
    }

    /**
     * The page id is ignored, so values live only in this instance's map, whereas the platform
     * keeps a page's cache in shared storage under its page id.
     */
    public PageCache(String pageId) {
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        remove(key);
    }
}
