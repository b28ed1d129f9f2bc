/*
 * Robolectric tests for BackgroundCallable, whose call() returns a different kind of result
 * depending on the arguments it was built with. Given a reply-proxy boundary, it returns an
 * adapter that passes posted messages on to that boundary. Given a ChallengeRequest, it runs an
 * App Check challenge through the given client and RetryBackoff. The challenge tests cover three
 * cases: a fresh challenge, a failed request that opens the backoff so that the next call is
 * refused, and server answers that lack a needed field.
 */
package app.demo.work

import app.appcheck.AppCheckClient
import app.appcheck.AppCheckException
import app.appcheck.ChallengeRequest
import app.appcheck.ChallengeResult
import app.appcheck.RetryBackoff
import app.task.TaskContext
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BackgroundCallableTest {
    /**
     * Each call gets a new RetryBackoff unless one is passed, so state carries over between calls
     * only when a test reuses the same backoff. The cast fails if call() returns anything but a
     * ChallengeResult.
     */
    private fun challenge(client: AppCheckClient, backoff: RetryBackoff = RetryBackoff()) =
        BackgroundCallable(ChallengeRequest(client, backoff), TaskContext()).call() as ChallengeResult

    @Test
    fun wrapsReplyProxySoMessagesReachTheBoundary() {
        val sent = ArrayList<String>()
        val boundary = object : JsReplyProxyBoundaryInterface { override fun postMessage(message: String) { sent.add(message) } }
        (BackgroundCallable(boundary, 0).call() as JsReplyProxyAdapter).postMessage("hi")
        assertEquals(listOf("hi"), sent)
    }

    @Test
    fun requestsFreshPlayIntegrityChallenges() {
        val client = AppCheckClient("proj", "1:123:android:abc", "key")
        assertTrue(challenge(client).challenge!!.isNotEmpty())
    }

    // Instrumented, RetryBackoff and BackgroundCallable read System.currentTimeMillis() from Robolectric's
    // paused clock, which stands still: the one-second window stays open however slow the machine is.
    @Test @Config(instrumentedPackages = ["app.appcheck", "app.demo.work"])
    fun failedRequestOpensBackoffAndLaterCallsAreRefused() {
        val backoff = RetryBackoff()
        val client = AppCheckClient("proj", "app", "")
        val error = assertThrows(AppCheckException::class.java) { challenge(client, backoff) }
        assertTrue(error.message!!.startsWith("Error returned from API. code: 400"))
        val refused = assertThrows(AppCheckException::class.java) { challenge(client, backoff) }
        assertEquals("Too many attempts.", refused.message)
    }

    @Test
    fun responseWithoutChallengeOrTtlIsUnexpected() {
        // The first answer has a challenge but no ttl, and the second has a ttl but an empty
        // challenge. Both must give the same error.
        for (answer in listOf("""{"challenge":"c"}""", """{"challenge":"","ttl":"3600s"}""")) {
            val client = object : AppCheckClient("proj", "app", "key") {
                override fun send(url: URL, body: ByteArray, backoff: RetryBackoff, isHandshake: Boolean) = answer
            }
            val error = assertThrows(AppCheckException::class.java) { challenge(client) }
            assertEquals("Unexpected server response.", error.message)
        }
    }
}
