// Stand-in for the Firebase App Check REST service (network; it answers here, nothing leaves the machine).
package appcheck

import android.util.Base64
import org.json.JSONObject
import java.net.URL
import java.security.SecureRandom

class AppCheckService {
    class Response(val code: Int, val body: String)

    private val path = Regex("/v1/projects/([^/]+)/apps/([^/]+):generatePlayIntegrityChallenge")

    /** A well-formed challenge request with an API key and a JSON body gets a fresh challenge; anything else is 400. */
    fun post(url: URL, body: ByteArray): Response {
        val key = url.query?.split('&')?.firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
        val isJson = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.isSuccess
        if (!path.matches(url.path) || key.isNullOrEmpty() || !isJson) {
            return Response(400, JSONObject().put("error", JSONObject().put("code", 400)).toString())
        }
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return Response(
            200,
            JSONObject()
                .put("challenge", Base64.encodeToString(challenge, Base64.NO_WRAP))
                .put("ttl", "3600s")
                .toString(),
        )
    }
}
