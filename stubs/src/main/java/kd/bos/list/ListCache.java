// Stand-in for the platform class kd.bos.list.ListCache: list settings kept in the page cache.
package kd.bos.list;

import kd.bos.form.IPageCache;

public class ListCache {
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void setFilterMode(int filterMode) {
        pageCache.put("filtermode", String.valueOf(filterMode));
    }
}
