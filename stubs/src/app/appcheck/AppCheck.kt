// Stand-in for the Firebase App Check client, its retry backoff and response parsing (outside code).
package app.appcheck

import appcheck.AppCheckService
import java.net.URL

class AppCheckException(message: String) : Exception(message)

/** What a Play Integrity challenge request needs: the client to send it and the backoff it obeys. */
class ChallengeRequest(val appCheckClient: AppCheckClient, val backoff: RetryBackoff)

class ChallengeResult {
    var challenge: String? = null
}

object ChallengeParser {
    /** An empty field counts as missing. */
    fun parse(value: String?): String? = if (value.isNullOrEmpty()) null else value
}

/**
 * Waits longer after each failed request: 1 s after the first, doubling up to a day. A success
 * clears the wait.
 */
class RetryBackoff {
    var nextAllowedAt: Long = 0
        private set
    private var failures = 0

    fun onSuccess() {
        failures = 0
        nextAllowedAt = 0
    }

    fun onFailure() {
        failures++
        val delay = minOf(1000L shl minOf(failures - 1, 30), 24L * 60 * 60 * 1000)
        nextAllowedAt = System.currentTimeMillis() + delay
    }
}

/** Sends App Check requests for one app to the App Check service. */
open class AppCheckClient(
    val projectId: String,
    val appId: String,
    val apiKey: String,
    private val service: AppCheckService = AppCheckService(),
) {
    /**
     * Posts the JSON body and returns the response text. A non-2xx answer opens the backoff window and
     * throws. isHandshake changes nothing here, since this client attaches no token to any request.
     */
    open fun send(url: URL, body: ByteArray, backoff: RetryBackoff, isHandshake: Boolean): String {
        val response = service.post(url, body)
        if (response.code !in 200..299) {
            backoff.onFailure()
            throw AppCheckException("Error returned from API. code: ${response.code} body: ${response.body}")
        }
        backoff.onSuccess()
        return response.body
    }
}
