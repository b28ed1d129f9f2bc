// Stand-in for the WebView support library's JavaScript reply proxy (outside code).
package app.demo.work

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface

/** The app-side peer of a WebView JavaScript reply proxy; messages go through the boundary unchanged. */
class JsReplyProxyAdapter(private val boundary: JsReplyProxyBoundaryInterface) {
    fun postMessage(message: String) {
        boundary.postMessage(message)
    }
}
