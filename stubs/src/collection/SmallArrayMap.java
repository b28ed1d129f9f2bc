// Stand-in for AndroidX ArrayMap (outside code): a plain map, so its iteration order is not ArrayMap's.
package collection;

import java.util.HashMap;

public class SmallArrayMap<K, V> extends HashMap<K, V> {
    public SmallArrayMap(int capacity) {
        super(capacity);
    }
}
