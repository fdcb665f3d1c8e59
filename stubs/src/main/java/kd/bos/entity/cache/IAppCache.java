// Stand-in for the platform interface kd.bos.entity.cache.IAppCache: an application's shared cache.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
