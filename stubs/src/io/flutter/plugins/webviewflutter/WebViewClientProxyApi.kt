// Stand-in for webview_flutter's WebViewClient proxy, whose messages to Dart are kept in order (outside code).
package io.flutter.plugins.webviewflutter

import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * Messages meant for Dart are only appended to messagesToDart in this stub, whereas
 * webview_flutter sends them to the Dart side over its channel.
 */
class WebViewClientProxyApi {
    val messagesToDart = ArrayList<List<Any?>>()

    class WebViewClientImpl(val api: WebViewClientProxyApi) {
        companion object {
            @JvmStatic
            fun e(impl: WebViewClientImpl, view: WebView, request: WebResourceRequest) {
                impl.api.messagesToDart.add(listOf("requestLoading", impl, view, request.url.toString()))
            }

            @JvmStatic
            fun s(impl: WebViewClientImpl, view: WebView, request: ClientCertRequest) {
                impl.api.messagesToDart.add(listOf("onReceivedClientCertRequest", impl, view, request.host))
            }
        }
    }
}
