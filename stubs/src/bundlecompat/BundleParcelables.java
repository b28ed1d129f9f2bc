// Stand-in for AndroidX BundleCompat's API 33+ helper (outside code).
package bundlecompat;

import android.os.Bundle;

public final class BundleParcelables {
    private BundleParcelables() {
    }

    public static Object getParcelable(Bundle bundle, String key, Class<?> clazz) {
        return bundle.getParcelable(key, clazz);
    }
}
