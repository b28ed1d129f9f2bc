// Stand-in for the Google Mobile Ads flag registry (outside code).
package tracking

import com.google.android.gms.internal.ads.FlagKey
import gms.AdsFlagRegistry

class FlagRegistry private constructor() {
    val store = FlagStore()

    /** Reads the one process-wide flag store, the same one DeviceUtils reads. */
    class FlagStore {
        fun read(key: Any?): Any? = AdsFlagRegistry.instance.flags.a(key as FlagKey<*>)
    }

    companion object {
        @JvmStatic
        val instance = FlagRegistry()
    }
}
