// Stand-in for Firebase datatransport's lazily built preferences store (outside code).
package app.runner

import android.content.Context
import inject.LazyValue
import prefs.SharedPreferenceStore

/**
 * A resource built from a context on first use. Kind 1, the only kind, is the runner's preferences
 * store.
 */
class ContextResource(private val context: Context, private val kind: Int) : LazyValue {
    override val value: Any? by lazy {
        when (kind) {
            1 -> SharedPreferenceStore(context.getSharedPreferences("app_runner", Context.MODE_PRIVATE))
            else -> throw IllegalArgumentException("Unknown resource kind $kind")
        }
    }
}
