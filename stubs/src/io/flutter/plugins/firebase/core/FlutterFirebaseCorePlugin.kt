// Stand-in for FlutterFire's firebase_core plugin (outside code, not served on Maven Central).
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource
import firebase.AppInstance

class FlutterFirebaseCorePlugin {
    companion object {
        /** Completes the task with the app's description as the Dart side reads it. */
        @JvmStatic
        fun f(app: AppInstance, tcs: TaskCompletionSource<Any?>, plugin: FlutterFirebaseCorePlugin) {
            tcs.setResult(mapOf("name" to app.name, "options" to app.options))
        }
    }
}
