// Stand-in for FlutterFire's cloud_functions plugin, calling functions registered on it in place of the backend (outside code).
package io.flutter.plugins.firebase.functions

import com.google.android.gms.tasks.TaskCompletionSource

class FlutterFirebaseFunctionsPlugin {
    val functions = HashMap<String, (Any?) -> Any?>()

    companion object {
        /** Calls args["functionName"] with args["parameters"]; a missing function or a throw fails the task. */
        @JvmStatic
        fun a(plugin: FlutterFirebaseFunctionsPlugin, args: Map<String, Any?>, tcs: TaskCompletionSource<Any?>) {
            try {
                val function = plugin.functions[args["functionName"]]
                    ?: throw IllegalArgumentException("NOT_FOUND: ${args["functionName"]}")
                tcs.setResult(function(args["parameters"]))
            } catch (e: Exception) {
                tcs.setException(e)
            }
        }
    }
}
