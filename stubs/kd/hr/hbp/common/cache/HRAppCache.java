// Stand-in for the HR platform's HRAppCache: one in-memory cache per application key, for the life
// of the process.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {

    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    public static IHRAppCache get(String appKey) {
        return CACHES.computeIfAbsent(appKey, k -> new MemoryCache());
    }

    private static final class MemoryCache implements IHRAppCache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }
    }
}
