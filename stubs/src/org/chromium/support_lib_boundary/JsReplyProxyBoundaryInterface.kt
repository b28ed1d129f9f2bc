// Stand-in for the Chromium WebView support-library boundary of a JavaScript reply proxy (outside code).
package org.chromium.support_lib_boundary

interface JsReplyProxyBoundaryInterface {
    fun postMessage(message: String)
}
