/*
 * Checks the DeviceUtils helpers that need no screen: token claim parsing, mapping sign-in
 * credentials to provider requests, HEIF header sniffing, Bundle and ViewModel helpers, ASCII and
 * number utilities, and array and file helpers. Two small builders make the inputs. token wraps a
 * JSON body as the middle part of a dotted token. box writes ISO media boxes, which BytesInput
 * feeds to sniffHeif through the PeekableInput calls. The remaining tests call the helpers
 * directly and check the results, or the exceptions raised on bad input.
 */
package device

import android.graphics.*
import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.lifecycle.ViewModel
import auth.*
import com.google.android.gms.internal.firebase_auth_api.G0_2
import com.google.android.gms.internal.play_billing.y1_2
import extractor.PeekableInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.io.*
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class PublicModel : ViewModel()
/**
 * With only a private constructor, this class is expected to make createViewModel throw.
 */
class HiddenModel private constructor() : ViewModel()

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Only the middle part holds claims; the outer parts are fixed filler. For the body {} the
     * token is h.e30=.s, with the padding kept.
     */
    private fun token(body: String) =
        "h." + Base64.encodeToString(body.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".s"

    @Test fun tokenClaimsBecomeMapsAndLists() {
        val claims = DeviceUtils.parseTokenClaims(token("""{"sub":"app","n":null,"l":[1,{"x":2}]}"""))
        // Conversion reaches nested values: the array becomes a list holding 1 and a map, and the
        // object's null becomes Kotlin null.
        assertEquals(mapOf("sub" to "app", "n" to null, "l" to listOf(1, mapOf("x" to 2))), claims)
        // Inside arrays JSON null stays JSONObject.NULL, unlike object values.
        assertSame(JSONObject.NULL, DeviceUtils.jsonArrayToList(JSONArray("[null]"))[0])
        // A token with no dots yields an empty map.
        assertTrue(DeviceUtils.parseTokenClaims("abc").isEmpty())
        // A body that decodes but is not JSON also yields an empty map.
        assertTrue(DeviceUtils.parseTokenClaims(token("not json")).isEmpty())
        // An empty token throws instead of returning an empty map.
        assertThrows(IllegalArgumentException::class.java) { DeviceUtils.parseTokenClaims("") }
        // A body that is not base64 is not among the failures turned into an empty map.
        assertThrows(IllegalArgumentException::class.java) { DeviceUtils.parseTokenClaims("a.=b.c") }
    }

    @Test fun credentialsMapToAssertionRequests() {
        val google = DeviceUtils.toProviderCredential(GoogleCredential("id", "at"), "t1")
        // A GoogleCredential maps to provider google.com and keeps both tokens and the tenant
        // passed in.
        assertEquals(listOf("id", "at", "google.com", "t1"),
            listOf(google.idToken, google.accessToken, google.providerId, google.tenantId))
        val oauth = OAuthProviderCredential(null, "apple.com", "id", "at", "sec", "pend", "nonce")
        val request = DeviceUtils.toProviderCredential(oauth, "t2")
        // An OAuth credential keeps its own provider id and passes the pending token and raw nonce
        // through.
        assertEquals(listOf("apple.com", "t2", "pend", "nonce"),
            listOf(request.providerId, request.tenantId, request.pendingToken, request.rawNonce))
        // The token secret and the server auth code each land in their own field.
        assertEquals(listOf("sec", "code"), listOf(DeviceUtils.toProviderCredential(TwitterCredential("t", "sec"), null).tokenSecret,
            DeviceUtils.toProviderCredential(PlayGamesCredential("code"), null).serverAuthCode))
        val cached = G0_2(null, null, "x.com", null, null, null, null, null)
        val withCache = OAuthProviderCredential(cached, "apple.com", null, null, null, null, null)
        // When the OAuth credential carries a cached G0_2, that same object is returned.
        assertSame(cached, DeviceUtils.toProviderCredential(withCache, "t3"))
        assertThrows(IllegalArgumentException::class.java) {
            // A credential subclass the mapping does not know is rejected.
            DeviceUtils.toProviderCredential(object : ProviderCredential() {}, null)
        }
        val bundle = DeviceUtils.buildGoogleIdTokenBundle("client", null, "n")
        assertEquals("client",
            bundle.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID"))
    }

    /** Peeks over fixed bytes; the end of input gives false or EOFException as asked. */
    private class BytesInput(private val bytes: ByteArray) : PeekableInput {
        /**
         * Bytes peeked so far; it only moves forward.
         */
        private var position = 0
        /**
         * Advances first, then copies the bytes just passed over, so target gets the range from
         * position minus length up to position.
         */
        override fun peekFully(target: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean) =
            advancePeekPosition(length, allowEndOfInput)
                .also { if (it) bytes.copyInto(target, offset, position - length, position) }
        override fun advancePeekPosition(length: Int, allowEndOfInput: Boolean): Boolean {
            // Past the end it returns false when that is allowed and otherwise throws
            // EOFException; either way position stays unchanged.
            if (position + length > bytes.size) if (allowEndOfInput) return false else throw EOFException()
            position += length
            return true
        }
    }

    private fun box(type: String, body: ByteArray = ByteArray(0), wide: Boolean = false): ByteArray {
        // A compact header is a 32-bit size plus the 4-byte type. A wide one puts 1 in the size
        // field and a 64-bit size after the type, 16 bytes in all. So box("ftyp", 8 bytes) is 16
        // bytes, or 24 when wide.
        val out = ByteBuffer.allocate((if (wide) 16 else 8) + body.size)
        if (wide) out.putInt(1).put(type.toByteArray()).putLong(out.capacity().toLong())
        else out.putInt(out.capacity()).put(type.toByteArray())
        return out.put(body).array()
    }

    /**
     * Joins the boxes into one stream, so each box is reached only after the ones before it.
     */
    private fun sniff(motion: Boolean, vararg boxes: ByteArray) =
        DeviceUtils.sniffHeif(BytesInput(boxes.reduce { a, b -> a + b }), motion)

    @Test fun heifSniffingNeedsHeicBrandAndForMotionPhotosAnMpvdBox() {
        // Major brand heic, followed by a zero 4-byte minor version.
        val brand = "heic".toByteArray() + ByteArray(4)
        assertTrue(sniff(false, box("ftyp", brand)))
        // The 64-bit size form is read as well.
        assertTrue(sniff(false, box("ftyp", brand, wide = true)))
        // A well-formed ftyp box with brand mif1 is rejected.
        assertFalse(sniff(false, box("ftyp", "mif1".toByteArray() + ByteArray(4))))
        // Four bytes cannot hold a header, and eight zero bytes give size 0 with no ftyp type;
        // both return false without throwing.
        assertFalse(sniff(false, ByteArray(4)))
        assertFalse(sniff(false, ByteArray(8)))
        // For motion photos the sniffer must step past other boxes, here a free box with a 3-byte
        // body, to reach mpvd.
        assertTrue(sniff(true, box("ftyp", brand), box("free", ByteArray(3)), box("mpvd")))
        // Without mpvd, the same HEIC file fails the motion check.
        assertFalse(sniff(true, box("ftyp", brand), box("free")))
    }

    @Test fun bundleViewModelAndCompareAndSet() {
        val bundle = Bundle().apply { putParcelable("p", Point(1, 2)) }
        // From API 34 the stand-in's typed lookup answers; before it, the type check here does.
        val sdk = Build.VERSION.SDK_INT
        // Forces SDK 33 so the lookup takes the pre-34 path; the finally block restores the real
        // value for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            assertEquals(Point(1, 2), DeviceUtils.getParcelableCompat(bundle, "p", Point::class.java))
            // A Point asked for as a Rect yields null rather than a cast error.
            assertNull(DeviceUtils.getParcelableCompat(bundle, "p", Rect::class.java))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertTrue(DeviceUtils.createViewModel(PublicModel::class.java) is PublicModel)
        assertThrows(RuntimeException::class.java) { DeviceUtils.createViewModel(HiddenModel::class.java) }
        // Integer is no ViewModel, and that also ends in RuntimeException.
        assertThrows(RuntimeException::class.java) { DeviceUtils.createViewModel(Int::class.javaObjectType) }
        // Builds an updater over y1_2's value field, which the helper swaps.
        val updater = AtomicReferenceFieldUpdater.newUpdater(y1_2::class.java, Any::class.java, "value")
        val future = y1_2().apply { value = "a" }
        assertTrue(DeviceUtils.compareAndSetWithRetry(updater, future, "a", "b"))
        // The value is now b, so expecting a returns false.
        assertFalse(DeviceUtils.compareAndSetWithRetry(updater, future, "a", "c"))
    }

    @Test fun asciiCharAndNumberHelpers() {
        val lower = "abc"
        // A string with nothing to change comes back as the very same instance.
        assertSame(lower, DeviceUtils.toLowerCaseAscii(lower))
        // Only ASCII letters change, so Ä is left as it is.
        assertEquals("\u00C4bc", DeviceUtils.toLowerCaseAscii("\u00C4BC"))
        assertTrue(DeviceUtils.equalsIgnoreAsciiCase("aBc", "AbC"))
        // [ and { differ only in the case bit, but neither is a letter, so they do not match.
        assertFalse(DeviceUtils.equalsIgnoreAsciiCase("[", "{"))
        assertTrue(DeviceUtils.charsEqual('a', 'A', true) && !DeviceUtils.charsEqual('a', 'A', false))
        // Both 32-bit halves of (1 shl 32) + 1 are 1, and the expected 0 equals their XOR.
        assertEquals(0, DeviceUtils.hashOfLong((1L shl 32) + 1))
        DeviceUtils.checkRadix(36)
        val e = assertThrows(IllegalArgumentException::class.java) { DeviceUtils.checkRadix(37) }
        assertEquals("radix 37 was not in valid range 2..36", e.message)
        // From 1 in steps of 3 the last value is 10, which still lies within 1..10.
        assertEquals(listOf(1, 4, 7, 10), DeviceUtils.stepBy(1..10, 3).toList())
        assertThrows(IllegalArgumentException::class.java) { DeviceUtils.stepBy(1..10, 0) }
        // An end of Int.MIN_VALUE gives an empty range rather than wrapping around.
        assertTrue(DeviceUtils.rangeUntil(0, Int.MIN_VALUE).isEmpty())
        // NaN passes through unchanged rather than being clamped.
        assertTrue(DeviceUtils.coerceFloat(Float.NaN, 0f, 1f).isNaN())
        assertEquals(-2, DeviceUtils.coerceInt(-9, -2, 4))
        // A minimum above the maximum is rejected, for floats and ints alike.
        assertThrows(IllegalArgumentException::class.java) { DeviceUtils.coerceFloat(0f, 1f, 0f) }
        assertThrows(IllegalArgumentException::class.java) { DeviceUtils.coerceInt(0, 1, 0) }
        // A confidence of 0.85 is limited to 0.7.
        assertEquals(0.7f, DeviceUtils.limitConfidence(0.85f), 0f)
    }

    @Test fun arrayAndFileHelpers() {
        val items = arrayOf<Any?>("a", "b", "c", "d")
        // Clears indices 1 and 2; the end index 3 is exclusive.
        DeviceUtils.clearRange(items, 1, 3)
        assertArrayEquals(arrayOf("a", null, null, "d"), items)
        // Checks the first 4 elements and reports the first null it meets, at index 1.
        val e = assertThrows(NullPointerException::class.java) { DeviceUtils.checkElementsNotNull(4, items) }
        assertEquals("at index 1", e.message)
        assertArrayEquals(longArrayOf(1, 2, 3), DeviceUtils.concatLongArrays(longArrayOf(1, 2), longArrayOf(3)))
        assertEquals("hello", String(DeviceUtils.readFileBytes(folder.newFile().apply { writeText("hello") })))
        // A sparse file longer than any array fails before reading.
        val huge = folder.newFile().also { RandomAccessFile(it, "rw").use { f -> f.setLength(3L shl 30) } }
        assertThrows(OutOfMemoryError::class.java) { DeviceUtils.readFileBytes(huge) }
    }
}
