package ma.util.android.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * A small cache without eviction, safe for several threads.
 */
public class MicroCache<K, V> {

    private final Map<K, V> values = new HashMap<K, V>();

    public synchronized V get(K key) {
        return values.get(key);
    }

    public synchronized void put(K key, V value) {
        values.put(key, value);
    }
}
