/* Stand-in for the platform's CacheFactory: in-memory regions whose entries expire after their TTL. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, MemoryCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    private static class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

        @Override
        public boolean contains(String key) {
            return get(key) != null;
        }

        @Override
        public void put(String key, String value, int timeout, TimeUnit unit) {
            entries.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
        }

        @Override
        public Object get(String key) {
            Object[] entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if ((Long) entry[1] <= System.currentTimeMillis()) {
                entries.remove(key);
                return null;
            }
            return entry[0];
        }

        @Override
        public void remove(String key) {
            entries.remove(key);
        }
    }
}
