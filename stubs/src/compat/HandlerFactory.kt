// Stand-in for androidx.core's HandlerCompat.createAsync (outside code).
package compat

import android.os.Handler
import android.os.Looper

object HandlerFactory {
    @JvmStatic
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}
