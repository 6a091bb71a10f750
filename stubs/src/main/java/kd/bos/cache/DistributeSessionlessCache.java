/* Stand-in for the platform's distributed cache interface (see CacheFactory for the in-memory one). */
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {
    boolean contains(String key);

    void put(String key, String value, int timeout, TimeUnit unit);

    Object get(String key);

    void remove(String key);
}
