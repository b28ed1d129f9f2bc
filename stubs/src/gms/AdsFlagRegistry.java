// Stand-in for the Google Mobile Ads flag registry (outside code): one process-wide store of flag values.
package gms;

import com.google.android.gms.internal.ads.FlagKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdsFlagRegistry {
    public static final AdsFlagRegistry instance = new AdsFlagRegistry();

    public final Store flags = new Store();

    private AdsFlagRegistry() {
    }

    /** Holds the values set for flags; a flag never set reads as its default. */
    public static final class Store {
        private final Map<FlagKey<?>, Object> values = new ConcurrentHashMap<>();

        public Object a(FlagKey<?> key) {
            Object value = values.get(key);
            return value != null ? value : key.defaultValue;
        }

        public <T> void set(FlagKey<T> key, T value) {
            values.put(key, value);
        }

        public void clear() {
            values.clear();
        }
    }
}
