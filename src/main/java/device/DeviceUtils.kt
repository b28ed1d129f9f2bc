package device

import android.app.KeyguardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.fonts.FontStyle
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.CamcorderProfile
import android.media.MediaCodecList
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView

import auth.FacebookCredential
import auth.GithubCredential
import auth.GoogleCredential
import auth.OAuthProviderCredential
import auth.PlayGamesCredential
import auth.ProviderCredential
import auth.TwitterCredential

import adsutil.AdsLogger
import adsview.AdViewInspector
import adsview.AdsDebugLog

import bundlecompat.BundleParcelables

import capability.CapabilityResult

import checks.Checks

import cipher.MasterKeyCipher

import codec.HexCodec

import collection.SmallArrayMap

import com.google.android.gms.internal.ads.Uz
import com.google.android.gms.internal.ads.e9
import com.google.android.gms.internal.ads.et
import com.google.android.gms.internal.ads.gA
import com.google.android.gms.internal.ads.hA
import com.google.android.gms.internal.ads.ys
import com.google.android.gms.internal.firebase_auth_api.G0_2
import com.google.android.gms.internal.firebase_auth_api.c4_2
import com.google.android.gms.internal.play_billing.y1_2
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException

import extractor.PeekableInput

import fontprovider.FontInfo
import fontres.FontFamilyEntry

import gms.AdsClientRegistry
import gms.AdsFlagRegistry
import gms.ClientConfig

import keyset.KeysetHolder
import keyset.KeysetInfoFactory
import keyset.KeysetStreamReader

import keysetproto.EncryptedKeysetMessage
import keysetproto.KeysetMessage

import media.BlockingCondition
import media.MediaExecutors
import media.ParsableBytes

import preconditions.ArgumentChecks

import v4.FontFiles

import work.WorkLog
import work.WorkRequestSpec

import workimpl.WorkContinuationCore
import workimpl.WorkManagerCore

import workutils.EnqueueTask

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

import javax.crypto.KeyGenerator

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses must supply formatItems, getLabel, the two font-family factories and isSupported. The
 * open members give default behaviour that a subclass may keep or replace.
 */
abstract class DeviceUtils {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(mode: Int)

    abstract fun formatItems(count: Int, items: ArrayList<*>, flag: Boolean): String

    abstract fun getLabel(): String

    /**
     * Forwards every argument unchanged to buildClientInternal, except that both listener
     * arguments are cast to the internal listener type first. A listener that is not an instance
     * of that type throws ClassCastException before the internal method is reached.
     */
    open fun buildClient(
        context: Context,
        looper: Looper,
        settings: ClientConfig,
        options: Any?,
        callbacks: com.google.android.gms.common.api.j_2,
        failureListener: com.google.android.gms.common.api.k_2
    ): com.google.android.gms.common.api.c_2 {
        return buildClientInternal(
            context,
            looper,
            settings,
            options,
            callbacks as com.google.android.gms.common.api.internal.r_2,
            failureListener as com.google.android.gms.common.api.internal.r_2
        )
    }

    /**
     * The base version always throws UnsupportedOperationException. Any subclass that is reached
     * through buildClient has to override this method to return a real client.
     */
    open fun buildClientInternal(
        context: Context,
        looper: Looper,
        settings: ClientConfig,
        options: Any?,
        callbacks: com.google.android.gms.common.api.internal.r_2,
        failureListener: com.google.android.gms.common.api.internal.r_2
    ): com.google.android.gms.common.api.c_2 {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    abstract fun createFromFontFamilyFilesResourceEntry(
        context: Context,
        entry: FontFamilyEntry,
        resources: Resources,
        style: Int
    ): Typeface?

    abstract fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface?

    open fun createFromFontInfoWithFallback(context: Context, fonts: List<*>, style: Int): Typeface? {
        // The base implementation has no code path that returns a typeface, so only an override
        // can make this call succeed.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    /**
     * Typeface.createFromFile needs a filesystem path, so the stream is first copied into a
     * temporary file from FontFiles and the font is loaded from that path. The method returns null
     * when no temporary file can be obtained, when the copy reports failure, or when creating the
     * typeface throws a RuntimeException.
     */
    open fun createFromInputStream(context: Context, stream: InputStream): Typeface? {
        // When no temporary file is available the method returns before the try block, so the
        // finally clause never tries to delete a file that does not exist.
        val file = FontFiles.getTempFile(context) ?: return null
        try {
            if (!FontFiles.copyToFile(file, stream)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            // The delete runs on every exit after the file was obtained, including the successful
            // return. By then createFromFile has already returned, so the typeface was loaded
            // before its backing file is removed.
            file.delete()
        }
    }

    /**
     * Follows the same temp-file route as createFromInputStream, but the bytes come from the
     * resource with the given id rather than from a stream. A null result means no temp file, a
     * failed copy or a RuntimeException while creating the typeface.
     */
    open fun createFromResourcesFontFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String,
        style: Int
    ): Typeface? {
        val file = FontFiles.getTempFile(context) ?: return null
        try {
            if (!FontFiles.copyResourceToFile(file, resources, id)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            file.delete()
        }
    }

    /**
     * Wraps the one request in a single-element list and builds a WorkContinuationCore around it.
     * Unless that continuation already reports itself as enqueued, an EnqueueTask is handed to the
     * work manager's task executor; the request is not processed on the caller's thread.
     */
    open fun enqueue(request: WorkRequestSpec) {
        val requests = Collections.singletonList(request)
        // The method depends on the concrete instance being a WorkManagerCore. On any other
        // subclass this cast throws ClassCastException before any continuation is built.
        val workManager = this as WorkManagerCore
        if (requests.isEmpty()) {
            throw IllegalArgumentException("enqueue needs at least one WorkRequest.")
        }
        val continuation = WorkContinuationCore(workManager, requests)
        // A continuation that is already marked enqueued is not scheduled again. Instead a warning
        // lists its ids joined by ", " under WorkContinuationCore.TAG.
        if (!continuation.enqueued) {
            val task = EnqueueTask(continuation)
            workManager.taskExecutor.executeOnTaskThread(task)
        } else {
            WorkLog.get().warning(
                WorkContinuationCore.TAG,
                "Already enqueued work ids (" + TextUtils.join(", ", continuation.ids) + ")"
            )
        }
    }

    // Picks the font whose weight and slant are closest to the requested style
    open fun findBestInfo(fonts: Array<FontInfo>, style: Int): FontInfo? {
        // The BOLD bit alone picks the target weight: 400 (FONT_WEIGHT_NORMAL) when the bit is
        // clear and 700 (FONT_WEIGHT_BOLD) when it is set. No weights in between are requested.
        val targetWeight = if ((style and Typeface.BOLD) == 0) FontStyle.FONT_WEIGHT_NORMAL else FontStyle.FONT_WEIGHT_BOLD
        val italic = (style and Typeface.ITALIC) != 0
        var best: FontInfo? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // Weight distance counts double and a slant mismatch adds only 1, so weight dominates.
            // Example: a bold, upright request against a 600 upright font scores 200, while a 700
            // italic font scores 1 and wins.
            val score = Math.abs(font.weight - targetWeight) * 2 + (if (font.italic == italic) 0 else 1)
            // The strict comparison keeps the earlier font when two scores tie. An empty array
            // leaves best as null, so the method returns null.
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }

    abstract fun isSupported(): Boolean

    companion object {
        /**
         * Log tag shared by every capability-check message in this companion, so one log filter
         * catches the whole capability flow.
         */
        private const val CAPABILITY_TAG = "DeviceCapabilityChecker"

        @JvmField
        var audioManager: AudioManager? = null

        /**
         * Folds the high 32 bits into the low 32 bits with XOR and keeps the low half. Example:
         * 0x1_0000_0001 shifted right 32 gives 1; XOR gives 0x1_0000_0000, whose low 32 bits are
         * 0.
         */
        @JvmStatic
        fun hashOfLong(value: Long): Int {
            return (value xor (value ushr 32)).toInt()
        }

        // UTF-8 continuation bytes lie in 0x80..0xBF
        @JvmStatic
        fun isNotContinuationByte(value: Byte): Boolean {
            // Bytes are signed, and -65 is 0xBF. So the method returns true for 0x00..0x7F
            // (positive) and 0xC0..0xFF (-64..-1), and false only for 0x80..0xBF (-128..-65).
            return value > -65
        }

        @JvmStatic
        fun isAsciiUpperCase(c: Char): Boolean {
            // Only the 26 ASCII capitals pass. Uppercase letters from other scripts return false,
            // which keeps toLowerCaseAscii from touching them.
            return c >= 'A' && c <= 'Z'
        }

        @JvmStatic
        fun isWhitespaceChar(c: Char): Boolean {
            // Accepts a character that either Java test accepts. Example: U+00A0, the no-break
            // space, fails isWhitespace but passes isSpaceChar, so it counts here.
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        @JvmStatic
        fun logFailureContext(testName: String, exception: Exception, deviceInfo: Map<String, *>) {
            Log.e(CAPABILITY_TAG, "Capability test failure in $testName", exception)
            val manufacturer = deviceInfo["manufacturer"]
            val model = deviceInfo["model"]
            val androidVersion = deviceInfo["androidVersion"]
            val sdkInt = deviceInfo["sdkInt"]
            val hardware = deviceInfo["hardware"]
            val abi = deviceInfo["abi"]
            Log.e(
                CAPABILITY_TAG,
                "Device context for failure: manufacturer=" + manufacturer + ", model=" + model +
                    ", androidVersion=" + androidVersion + ", sdkInt=" + sdkInt + ", hardware=" + hardware +
                    ", abi=" + abi
            )
        }

        @JvmStatic
        fun logCapabilityResult(result: Map<String, *>) {
            val deviceInfo: Map<*, *> = result["deviceInfo"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
            val testDetails: Map<*, *> = result["testDetails"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
            val canRecord = result["canRecordHighQuality"]
            val canExport = result["canExportHighQuality"]
            val maxRecord = result["maxRecordResolution"]
            val maxExport = result["maxExportResolution"]
            val manufacturer = deviceInfo["manufacturer"]
            val model = deviceInfo["model"]
            val duration = testDetails["testDurationMs"]
            Log.i(
                CAPABILITY_TAG,
                "Fast capability test completed successfully: canRecord=" + canRecord + ", canExport=" + canExport +
                    ", maxRecord=" + maxRecord + ", maxExport=" + maxExport + ", manufacturer=" + manufacturer +
                    ", model=" + model + ", duration=" + duration + "ms"
            )
        }

        /**
         * Reverses writeEncryptedKeyset. It parses an EncryptedKeysetMessage from the reader's
         * stream, rejects an empty ciphertext, decrypts it with the master key and the caller's
         * associated data, parses the plaintext as a KeysetMessage, rejects a keyset with no keys
         * and wraps the result in a KeysetHolder.
         */
        @JvmStatic
        @Throws(IOException::class, GeneralSecurityException::class)
        fun readEncryptedKeyset(
            reader: KeysetStreamReader,
            masterKey: MasterKeyCipher,
            associatedData: ByteArray
        ): KeysetHolder {
            // Only a reader whose stream is a ByteArrayInputStream is accepted. Any other stream
            // type throws ClassCastException before parsing starts.
            val stream = reader.stream as ByteArrayInputStream
            val encryptedKeyset: EncryptedKeysetMessage
            try {
                encryptedKeyset = EncryptedKeysetMessage.parseFrom(stream, ExtensionRegistryLite.getEmptyRegistry())
            } finally {
                stream.close()
            }
            // An empty ciphertext is rejected before decryption is tried, with the same "empty
            // keyset" message as a decrypted keyset that has no keys.
            if (encryptedKeyset.getEncryptedKeyset().size() == 0) {
                throw GeneralSecurityException("empty keyset")
            }
            val keyset: KeysetMessage = try {
                val decrypted = KeysetMessage.parseFrom(
                    masterKey.decrypt(encryptedKeyset.getEncryptedKeyset().toByteArray(), associatedData),
                    ExtensionRegistryLite.getEmptyRegistry()
                )
                if (decrypted == null || decrypted.getKeyCount() <= 0) {
                    throw GeneralSecurityException("empty keyset")
                }
                decrypted
            } catch (e: InvalidProtocolBufferException) {
                throw GeneralSecurityException("invalid keyset, corrupted key material")
            }
            return KeysetHolder.fromKeyset(keyset)
        }

        /**
         * Splits the token on dots, Base64-decodes the second segment as UTF-8 JSON and converts
         * that object into a map through jsonObjectToMap. The other segments are not examined.
         * Each handled failure ends in an empty map rather than an exception.
         */
        @JvmStatic
        fun parseTokenClaims(token: String): Map<*, *> {
            Checks.checkNotEmpty(token)
            // Example: "a.b.c" yields ["a", "b", "c"] and the body is "b". A token with no dot
            // yields one part, which is logged and answered with an empty map.
            val parts = token.split(".")
            if (parts.size < 2) {
                Log.e("FirebaseAppCheck", "Invalid token (too few subsections):\n$token", null)
                return Collections.emptyMap<Any?, Any?>()
            }

            val encodedBody = parts[1]

            // URL-safe alphabet, no line wrapping, no padding
            val decodedString = try {
                // The flags match the token alphabet: '-' and '_' are accepted in place of '+' and
                // '/', and no trailing '=' padding or line breaks are required.
                String(
                    Base64.decode(encodedBody, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
                    charset("UTF-8")
                )
            } catch (e: UnsupportedEncodingException) {
                Log.e("FirebaseAppCheck", "Unable to decode token (charset unknown):\n$e", null)
                return Collections.emptyMap<Any?, Any?>()
            }

            // An empty payload segment, as in "a..c", decodes to an empty string and returns an
            // empty map without reaching the JSON parser.
            if (TextUtils.isEmpty(decodedString)) {
                return Collections.emptyMap<Any?, Any?>()
            }

            try {
                val deserializedObject = JSONObject(decodedString)

                // Special-case: top-level nulls
                if (deserializedObject !== JSONObject.NULL) {
                    return jsonObjectToMap(deserializedObject)
                }
                return Collections.emptyMap<Any?, Any?>()
            } catch (e: Exception) {
                val message = "Failed to parse JSONObject into Map:\n" + e
                if (Log.isLoggable("FirebaseAppCheck", Log.DEBUG)) {
                    Log.d("FirebaseAppCheck", message, null)
                }
                return Collections.emptyMap<Any?, Any?>()
            }
        }

        /**
         * Reads the whole file, using file.length() only as a first size guess. The result is
         * trimmed if the file turns out shorter and grown if more bytes follow, so the returned
         * array reflects what was actually read.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readFileBytes(file: File): ByteArray {
            return FileInputStream(file).use { stream ->
                val length = file.length()
                // A Java array cannot hold more than Int.MAX_VALUE elements, so a larger reported
                // length fails up front with OutOfMemoryError.
                if (length > Int.MAX_VALUE) {
                    throw OutOfMemoryError("File $file is too big ($length bytes) to fit in memory.")
                }
                val size = length.toInt()
                var bytes = ByteArray(size)
                var remaining = size
                var offset = 0
                // A single read may return fewer bytes than requested, so the loop keeps reading
                // into the advancing offset until the expected count is reached or end of stream
                // (-1) is hit.
                while (remaining > 0) {
                    val read = stream.read(bytes, offset, remaining)
                    if (read < 0) {
                        break
                    }
                    remaining -= read
                    offset += read
                }
                // End of stream came early, so the array is cut to the bytes actually read.
                // Example: a reported length of 100 with end of stream after 60 bytes gives a
                // 60-byte array.
                if (remaining > 0) {
                    bytes = bytes.copyOf(offset)
                } else {
                    // Reading one more byte separates a file that is exactly the reported size (-1
                    // here) from one that has grown since its length was taken.
                    val extraByte = stream.read()
                    if (extraByte != -1) {
                        // More data than the reported length: collect the rest
                        val overflow = ByteArrayOutputStream(8193)
                        overflow.write(extraByte)
                        stream.copyTo(overflow)
                        // Int addition wraps to a negative value when the combined size passes
                        // Int.MAX_VALUE, and that negative value is the signal for the
                        // OutOfMemoryError.
                        val totalSize = overflow.size() + size
                        if (totalSize < 0) {
                            throw OutOfMemoryError("File $file is too big to fit in memory.")
                        }
                        val extraBytes = overflow.toByteArray()
                        bytes = bytes.copyOf(totalSize)
                        // The overflow bytes, starting with the probe byte, are placed right after
                        // the first size bytes of the enlarged array.
                        extraBytes.copyInto(bytes, size, 0, overflow.size())
                    }
                }
                bytes
            }
        }

        @JvmStatic
        fun clearRange(elements: Array<Any?>, fromIndex: Int, toIndex: Int) {
            for (index in fromIndex until toIndex) {
                elements[index] = null
            }
        }

        /**
         * Encrypts the handle's serialized keyset with the master key and associated data, wraps
         * the ciphertext and the keyset info from KeysetInfoFactory in an EncryptedKeysetMessage,
         * and stores the hex-encoded message through the writer's preferences editor.
         * readEncryptedKeyset reverses this and needs the same associated data.
         */
        @JvmStatic
        @Throws(IOException::class, GeneralSecurityException::class)
        fun writeEncryptedKeyset(
            handle: KeysetHolder,
            writer: c4_2,
            masterKey: MasterKeyCipher,
            associatedData: ByteArray
        ) {
            val keyset = handle.getKeyset()
            val encrypted = masterKey.encrypt(keyset.e(), associatedData)
            val builder = EncryptedKeysetMessage.newBuilder()
            // ByteString.copyFrom copies the array, so later changes to encrypted do not affect
            // the message being built.
            val encryptedBytes = ByteString.copyFrom(encrypted, 0, encrypted.size)
            builder.e()
            EncryptedKeysetMessage.setEncryptedKeyset(builder.b as EncryptedKeysetMessage, encryptedBytes)
            val keysetInfo = KeysetInfoFactory.create(keyset)
            builder.e()
            EncryptedKeysetMessage.setKeysetInfo(builder.b as EncryptedKeysetMessage, keysetInfo)
            val message = builder.b() as EncryptedKeysetMessage
            // commit writes synchronously and reports success. A false result becomes an
            // IOException, so the caller learns that the keyset was not stored.
            if (!writer.a.putString(writer.b, HexCodec.encode(message.e())).commit()) {
                throw IOException("Failed to write to SharedPreferences")
            }
        }

        // Checks for an 'ftyp' box with the 'heic' brand, optionally followed by an 'mpvd' box
        @JvmStatic
        fun sniffHeif(input: PeekableInput, checkMotionPhoto: Boolean): Boolean {
            // The 16 bytes fit the largest header handled below: 8 bytes of size and type plus an
            // optional 8-byte extended size.
            val scratch = ParsableBytes(16)
            var isFirstBox = true
            while (true) {
                scratch.reset(8)
                // If the first 8 header bytes cannot be peeked, the input is not accepted.
                if (!input.peekFully(scratch.data, 0, 8, true)) {
                    return false
                }
                var boxSize = scratch.readUnsignedInt()
                val boxType = scratch.readInt()
                val headerSize: Int
                // A size field of 1 means the real size is a 64-bit value in the next 8 bytes, so
                // the header grows to 16 bytes.
                if (boxSize == 1L) {
                    if (!input.peekFully(scratch.data, 8, 8, true)) {
                        return false
                    }
                    boxSize = scratch.readUnsignedLongToLong()
                    headerSize = 16
                } else {
                    headerSize = 8
                }
                val headerLength = headerSize.toLong()
                // A box must be at least as long as its own header. A size field of 0 also fails
                // this test, since 0 is less than 8.
                if (boxSize < headerLength) {
                    return false
                }
                // Example: a 24-byte box with an 8-byte header has a 16-byte body.
                var bodySize = (boxSize - headerLength).toInt()
                if (isFirstBox) {
                    // The first box must carry the expected type constant and at least 8 body
                    // bytes, or the input is rejected at once.
                    if (boxType != 1718909296 || bodySize < 8) {
                        return false
                    }
                    scratch.reset(4)
                    // Peeks the 4 bytes right after the header and compares them with the expected
                    // brand constant.
                    input.peekFully(scratch.data, 0, 4, false)
                    if (scratch.readInt() != 1751476579) {
                        return false
                    }
                    // Four body bytes were already peeked, so only the remaining body is skipped.
                    // The loop then scans later boxes for the motion-photo box.
                    if (checkMotionPhoto) {
                        bodySize -= 4
                        input.advancePeekPosition(bodySize, false)
                        isFirstBox = false
                        continue
                    }
                } else if (boxType != 1836086884) {
                    if (bodySize != 0) {
                        input.advancePeekPosition(bodySize, false)
                    }
                    continue
                }
                // Reached either by the first box when no motion check was asked for, or by the
                // first later box whose type matches.
                return true
            }
        }

        @JvmStatic
        fun stepBy(range: IntRange, step: Int): IntProgression {
            if (step <= 0) {
                throw IllegalArgumentException("Step must be positive, was: $step.")
            }
            val directedStep = if (range.step <= 0) -step else step
            return IntProgression.fromClosedRange(range.first, range.last, directedStep)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun jsonArrayToList(array: JSONArray): ArrayList<Any?> {
            // Converts elements in index order and recurses through jsonObjectToMap for nested
            // values. JSONObject.NULL inside an array stays as that sentinel, while
            // jsonObjectToMap turns object values of NULL into null.
            val list = ArrayList<Any?>()
            for (i in 0 until array.length()) {
                var value: Any? = array.get(i)
                if (value is JSONArray) {
                    value = jsonArrayToList(value)
                } else if (value is JSONObject) {
                    value = jsonObjectToMap(value)
                }
                list.add(value)
            }
            return list
        }

        @JvmStatic
        fun toLowerCaseAscii(value: String): String {
            val length = value.length
            for (i in 0 until length) {
                if (isAsciiUpperCase(value[i])) {
                    val chars = value.toCharArray()
                    for (j in i until length) {
                        val c = chars[j]
                        if (isAsciiUpperCase(c)) {
                            chars[j] = (c.code xor 0x20).toChar()
                        }
                    }
                    return String(chars)
                }
            }
            return value
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun jsonObjectToMap(json: JSONObject): SmallArrayMap<String, Any?> {
            val map = SmallArrayMap<String, Any?>(0)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                var value: Any? = json.get(key)
                if (value is JSONArray) {
                    value = jsonArrayToList(value)
                } else if (value is JSONObject) {
                    value = jsonObjectToMap(value)
                } else if (value == JSONObject.NULL) {
                    value = null
                }
                map.put(key, value)
            }
            return map
        }

        @JvmStatic
        fun toUpperCaseAscii(value: String): String {
            val length = value.length
            for (i in 0 until length) {
                val first = value[i]
                if (first >= 'a' && first <= 'z') {
                    val chars = value.toCharArray()
                    for (j in i until length) {
                        val c = chars[j]
                        if (c >= 'a' && c <= 'z') {
                            chars[j] = (c.code xor 0x20).toChar()
                        }
                    }
                    return String(chars)
                }
            }
            return value
        }

        @JvmStatic
        fun rangeUntil(start: Int, end: Int): IntRange {
            if (end <= Int.MIN_VALUE) {
                return IntRange.EMPTY
            }
            return IntRange(start, end - 1)
        }

        /**
         * Builds the Bundle used in the sign-in-with-Google credential request.
         */
        @JvmStatic
        fun buildGoogleIdTokenBundle(serverClientId: String?, hostedDomainFilter: String?, nonce: String?): Bundle {
            val bundle = Bundle()
            bundle.putString(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID",
                serverClientId
            )
            bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE", nonce)
            bundle.putString(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER",
                hostedDomainFilter
            )
            // Auto-select is always requested, whatever the arguments. Null arguments are stored
            // as null strings under their keys.
            bundle.putBoolean(
                "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED",
                true
            )
            bundle.putString(
                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE",
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
            )
            return bundle
        }

        @JvmStatic
        fun toProviderCredential(credential: ProviderCredential, tenantId: String?): G0_2 {
            Checks.checkNotNull(credential)
            if (credential is GoogleCredential) {
                return G0_2(credential.idToken, credential.accessToken, "google.com", null, null, tenantId, null, null)
            }
            if (credential is FacebookCredential) {
                return G0_2(null, credential.accessToken, "facebook.com", null, null, tenantId, null, null)
            }
            if (credential is TwitterCredential) {
                return G0_2(null, credential.token, "twitter.com", credential.secret, null, tenantId, null, null)
            }
            if (credential is GithubCredential) {
                return G0_2(null, credential.token, "github.com", null, null, tenantId, null, null)
            }
            if (credential is PlayGamesCredential) {
                return G0_2(
                    null,
                    null,
                    "playgames.google.com",
                    null,
                    credential.serverAuthCode,
                    tenantId,
                    null,
                    null
                )
            }
            // Any ProviderCredential that is none of the listed types is rejected with
            // IllegalArgumentException.
            if (credential !is OAuthProviderCredential) {
                throw IllegalArgumentException("Unsupported credential type.")
            }
            val cachedCredential = credential.cachedCredential
            // A cached G0_2 on an OAuth credential is returned as it is, so the tenantId argument
            // is not applied to it.
            if (cachedCredential != null) {
                return cachedCredential
            }
            return G0_2(
                credential.idToken,
                credential.accessToken,
                credential.providerId,
                credential.secret,
                null,
                tenantId,
                credential.pendingToken,
                credential.rawNonce
            )
        }

        @JvmStatic
        fun checkElementsNotNull(count: Int, elements: Array<Any?>) {
            for (index in 0 until count) {
                if (elements[index] == null) {
                    throw NullPointerException("at index $index")
                }
            }
        }

        @JvmStatic
        fun isVersionAllowed(version: Int): Boolean {
            val flags = AdsFlagRegistry.instance.flags
            if (flags.a(e9.g4) as Boolean) {
                if (!(flags.a(e9.h4) as Boolean) && version > 15299999) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun compareAndSetWithRetry(
            updater: AtomicReferenceFieldUpdater<y1_2, Any?>,
            target: y1_2,
            expected: Any?,
            update: Any?
        ): Boolean {
            do {
                if (updater.compareAndSet(target, expected, update)) {
                    return true
                }
            } while (updater.get(target) === expected || updater.get(target) === expected)
            return false
        }

        @JvmStatic
        fun getViewSignals(context: Context, view: View?): JSONObject {
            val signals = JSONObject()
            if (view != null) {
                try {
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    val maxVisibleSize = intArrayOf(view.measuredWidth, view.measuredHeight)
                    var parent = view.parent
                    // The visible size is limited by every enclosing view group
                    while (parent is ViewGroup) {
                        // Example: a view 500 px wide inside a 300 px parent inside a 1000 px root
                        // gives a maximum visible width of 300.
                        maxVisibleSize[0] = Math.min(parent.measuredWidth, maxVisibleSize[0])
                        maxVisibleSize[1] = Math.min(parent.measuredHeight, maxVisibleSize[1])
                        parent = parent.parent
                    }
                    val frame = JSONObject()
                    val converter = AdsClientRegistry.instance.displayUtil
                    frame.put("width", converter.pixelsToDips(context, view.measuredWidth))
                    frame.put("height", converter.pixelsToDips(context, view.measuredHeight))
                    frame.put("x", converter.pixelsToDips(context, location[0]))
                    frame.put("y", converter.pixelsToDips(context, location[1]))
                    frame.put("maximum_visible_width", converter.pixelsToDips(context, maxVisibleSize[0]))
                    frame.put("maximum_visible_height", converter.pixelsToDips(context, maxVisibleSize[1]))
                    frame.put("relative_to", "window")
                    signals.put("frame", frame)
                    val rect = Rect()
                    val visibleBounds: JSONObject
                    // When no part of the view is visible, visible_bounds is a zero-size box at
                    // the view's screen location rather than a missing key.
                    if (view.getGlobalVisibleRect(rect)) {
                        visibleBounds = getRectBounds(context, rect)
                    } else {
                        visibleBounds = JSONObject()
                        visibleBounds.put("width", 0)
                        visibleBounds.put("height", 0)
                        visibleBounds.put("x", converter.pixelsToDips(context, location[0]))
                        visibleBounds.put("y", converter.pixelsToDips(context, location[1]))
                        visibleBounds.put("relative_to", "window")
                    }
                    signals.put("visible_bounds", visibleBounds)
                } catch (e: Exception) {
                    AdsLogger.logWarning("Unable to get native ad view bounding box")
                }
                // The template name is read by calling getTemplateTypeName on the parent through
                // reflection. A parent without that method, or a failed call, gives "".
                val templateParent = view.parent
                val templateName: String = if (templateParent != null) {
                    try {
                        templateParent.javaClass.getMethod("getTemplateTypeName").invoke(templateParent) as String
                    } catch (e: NoSuchMethodException) {
                        ""
                    } catch (e: SecurityException) {
                        AdsLogger.logError("Cannot access method getTemplateTypeName: ", e)
                        ""
                    } catch (e: IllegalAccessException) {
                        AdsLogger.logError("Cannot access method getTemplateTypeName: ", e)
                        ""
                    } catch (e: InvocationTargetException) {
                        AdsLogger.logError("Cannot access method getTemplateTypeName: ", e)
                        ""
                    }
                } else {
                    ""
                }
                try {
                    // Example: "small_template" maps to 1 and "medium_template" to 2. Any other
                    // name, including "", maps to 0.
                    when (templateName) {
                        "small_template" -> signals.put("native_template_type", 1)
                        "medium_template" -> signals.put("native_template_type", 2)
                        else -> signals.put("native_template_type", 0)
                    }
                } catch (e: JSONException) {
                    AdsLogger.logError("Could not log native template signal to JSON", e)
                }
                if (AdsFlagRegistry.instance.flags.a(e9.a9_2) as Boolean) {
                    try {
                        val layoutParams = view.layoutParams
                        // toLayoutType returns 2, 3 or 4, so after subtracting 1 a fixed size
                        // reports 1, MATCH_PARENT 2 and WRAP_CONTENT 3.
                        signals.put("view_width_layout_type", toLayoutType(layoutParams.width) - 1)
                        signals.put("view_height_layout_type", toLayoutType(layoutParams.height) - 1)
                    } catch (e: Exception) {
                        AdsDebugLog.log("Unable to get native ad view layout types")
                    }
                }
                if (AdsFlagRegistry.instance.flags.a(e9.c9) as Boolean) {
                    try {
                        signals.put("alpha", view.alpha.toDouble())
                    } catch (e: JSONException) {
                        AdsLogger.logError("Could not log container view alpha signal to JSON", e)
                    }
                }
            }
            return signals
        }

        @JvmStatic
        fun getScrollSignals(view: View?): JSONObject {
            val signals = JSONObject()
            if (view != null) {
                try {
                    val flags = AdsFlagRegistry.instance.flags
                    if (flags.a(e9.W8) as Boolean) {
                        if (flags.a(e9.X8) as Boolean) {
                            signals.put("contained_in_scroll_view", AdViewInspector.getScrollViewType(view) != 0)
                        }
                        if (flags.a(e9.Y8) as Boolean) {
                            signals.put("scroll_view_type", AdViewInspector.getScrollViewType(view))
                            return signals
                        }
                    } else {
                        var parent = view.parent
                        // Climbs the parents until an AdapterView or the top is reached. Position
                        // -1 means no AdapterView ancestor, or that getPositionForView could not
                        // place the view.
                        while (parent != null && parent !is AdapterView<*>) {
                            parent = parent.parent
                        }
                        val position = if (parent == null) -1 else (parent as AdapterView<*>).getPositionForView(view)
                        signals.put("contained_in_scroll_view", position != -1)
                    }
                } catch (e: Exception) {
                    // Scroll signals are left out on failure
                }
            }
            return signals
        }

        @JvmStatic
        fun getLockScreenSignals(context: Context?, view: View?): JSONObject {
            val signals = JSONObject()
            if (view != null) {
                try {
                    signals.put("can_show_on_lock_screen", AdViewInspector.canShowOnLockScreen(view))
                    var keyguardLocked = false
                    if (context != null) {
                        val manager = context.getSystemService("keyguard") as? KeyguardManager
                        if (manager != null && manager.isKeyguardLocked) {
                            keyguardLocked = true
                        }
                    }
                    signals.put("is_keyguard_locked", keyguardLocked)
                    return signals
                } catch (e: JSONException) {
                    AdsLogger.logWarning("Unable to get lock screen information")
                    return signals
                }
            }
            return signals
        }

        @JvmStatic
        fun checkExportCapability(): CapabilityResult {
            try {
                Log.d(CAPABILITY_TAG, "Testing export capability with MediaCodec capability queries")
                val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                var encoderName: String? = null
                var supportsTarget = false
                var supportsHighResolution = false
                // 720 stays the answer unless some encoder passes one of the size queries below.
                var maxResolution = 720
                for (info in codecInfos) {
                    if (!info.isEncoder) {
                        continue
                    }
                    val name = info.name.lowercase(Locale.ROOT)
                    // Encoders are skipped by substring match on the lowercased name. Any name
                    // containing "sw" is treated as software, as are the two platform prefixes.
                    if (name.contains("omx.google") || name.contains("c2.android") || name.contains("sw")) {
                        Log.d(CAPABILITY_TAG, "Skipping software encoder: " + info.name)
                        continue
                    }
                    var hasAvc = false
                    for (type in info.supportedTypes) {
                        if (type.equals("video/avc", ignoreCase = true)) {
                            Log.d(CAPABILITY_TAG, "Found hardware H.264 encoder: " + info.name)
                            hasAvc = true
                            break
                        }
                    }
                    if (!hasAvc) {
                        continue
                    }
                    try {
                        val videoCapabilities = info.getCapabilitiesForType("video/avc").videoCapabilities
                        val sizeSupported = videoCapabilities.isSizeSupported(2560, 1440)
                        val sizeAndRateSupported = videoCapabilities.areSizeAndRateSupported(2560, 1440, 30.0)
                        Log.d(
                            CAPABILITY_TAG,
                            "Encoder " + info.name + ": isSizeSupported(2560x1440)=" + sizeSupported +
                                ", areSizeAndRateSupported(30fps)=" + sizeAndRateSupported
                        )
                        // The first encoder that handles 1440 at 30 fps sets supportsTarget and
                        // claims encoderName. Later size-only matches cannot replace it because
                        // supportsHighResolution is then already true.
                        if (sizeAndRateSupported && !supportsTarget) {
                            supportsHighResolution = true
                            supportsTarget = true
                            encoderName = info.name
                            maxResolution = 1440
                        } else if (sizeSupported && !supportsHighResolution) {
                            supportsHighResolution = true
                            encoderName = info.name
                            maxResolution = 1440
                        }
                        // The 1080 fallback applies only while no encoder has reached 1440, and
                        // each such encoder overwrites encoderName, so the last one scanned is
                        // reported.
                        if (!supportsHighResolution && videoCapabilities.isSizeSupported(1920, 1080)) {
                            maxResolution = 1080
                            encoderName = info.name
                        }
                    } catch (e: Exception) {
                        Log.w(CAPABILITY_TAG, "Failed to get capabilities for " + info.name, e)
                    }
                }
                // A null name means no hardware AVC encoder passed any size query. This gives
                // (false, 720, 0.7).
                if (encoderName == null) {
                    Log.w(CAPABILITY_TAG, "No suitable hardware H.264 encoder found!")
                    return CapabilityResult(false, 720, 0.7f)
                }
                // Example confidences: 0.85 when 1440 at 30 fps is supported, 0.75 for 1440 size
                // only and 0.6 when only 1080 passed.
                val confidence = if (supportsTarget) {
                    0.85f
                } else if (supportsHighResolution) {
                    0.75f
                } else {
                    0.6f
                }
                Log.d(
                    CAPABILITY_TAG,
                    "Export capability result: encoder=" + encoderName + ", supportsTarget=" + supportsTarget +
                        ", maxResolution=" + maxResolution + ", confidence=" + confidence
                )
                return CapabilityResult(supportsTarget, maxResolution, confidence)
            } catch (e: Exception) {
                Log.w(CAPABILITY_TAG, "Export capability test failed", e)
                val deviceInfo: Map<String, String?> = try {
                    collectDeviceInfo()
                } catch (e2: Exception) {
                    mapOf("sdkInt" to Build.VERSION.SDK_INT.toString())
                }
                logFailureContext("export_capability_test", e, deviceInfo)
                return CapabilityResult(false, 720, 0.4f)
            }
        }

        @JvmStatic
        fun getAssetViewSignals(
            context: Context,
            assetViews: Map<String, WeakReference<View>>?,
            clickableViews: Map<String, *>?,
            adView: View?,
            scaleType: ImageView.ScaleType?
        ): JSONObject {
            val signals = JSONObject()
            if (assetViews != null && adView != null) {
                val adLocation = IntArray(2)
                adView.getLocationOnScreen(adLocation)
                for ((assetId, reference) in assetViews) {
                    val assetView = reference.get()
                    if (assetView != null) {
                        val assetLocation = IntArray(2)
                        assetView.getLocationOnScreen(assetLocation)
                        val assetSignals = JSONObject()
                        val frame = JSONObject()
                        try {
                            val converter = AdsClientRegistry.instance.displayUtil
                            frame.put("width", converter.pixelsToDips(context, assetView.measuredWidth))
                            frame.put("height", converter.pixelsToDips(context, assetView.measuredHeight))
                            // Example: an asset at screen (120, 300) inside an ad at (100, 200)
                            // reports x = 20 px and y = 100 px before the conversion to dips.
                            frame.put("x", converter.pixelsToDips(context, assetLocation[0] - adLocation[0]))
                            frame.put("y", converter.pixelsToDips(context, assetLocation[1] - adLocation[1]))
                            frame.put("relative_to", "ad_view")
                            assetSignals.put("frame", frame)
                            val rect = Rect()
                            val visibleBounds: JSONObject
                            // getLocalVisibleRect gives coordinates in the asset's own space. When
                            // nothing is visible, a zero-size box at the asset's offset in the ad
                            // view is used instead.
                            if (assetView.getLocalVisibleRect(rect)) {
                                visibleBounds = getRectBounds(context, rect)
                            } else {
                                visibleBounds = JSONObject()
                                visibleBounds.put("width", 0)
                                visibleBounds.put("height", 0)
                                visibleBounds.put("x", converter.pixelsToDips(context, assetLocation[0] - adLocation[0]))
                                visibleBounds.put("y", converter.pixelsToDips(context, assetLocation[1] - adLocation[1]))
                                visibleBounds.put("relative_to", "ad_view")
                            }
                            assetSignals.put("visible_bounds", visibleBounds)
                            // "3010" is the media view asset
                            if (assetId == "3010") {
                                val flags = AdsFlagRegistry.instance.flags
                                if (flags.a(e9.Z8) as Boolean) {
                                    assetSignals.put("mediaview_graphics_matrix", assetView.matrix.toShortString())
                                }
                                if (flags.a(e9.a9_2) as Boolean) {
                                    val layoutParams = assetView.layoutParams
                                    assetSignals.put("view_width_layout_type", toLayoutType(layoutParams.width) - 1)
                                    assetSignals.put("view_height_layout_type", toLayoutType(layoutParams.height) - 1)
                                }
                                if (flags.a(e9.b9) as Boolean) {
                                    // Collects ids from the asset up through every View ancestor,
                                    // for example "12/7/-1", where -1 is View.NO_ID for a parent
                                    // without an id.
                                    val viewPath = ArrayList<Int>()
                                    viewPath.add(assetView.id)
                                    var parent = assetView.parent
                                    while (parent is View) {
                                        viewPath.add(parent.id)
                                        parent = parent.parent
                                    }
                                    assetSignals.put("view_path", TextUtils.join("/", viewPath))
                                }
                                if (scaleType != null) {
                                    assetSignals.put("mediaview_scale_type", scaleType.ordinal)
                                }
                            }
                            if (assetView is TextView) {
                                assetSignals.put("text_color", assetView.currentTextColor)
                                assetSignals.put("font_size", assetView.textSize.toDouble())
                                assetSignals.put("text", assetView.text)
                            }
                            // An asset counts as clickable only when clickableViews lists its id
                            // and the view itself is clickable.
                            assetSignals.put(
                                "is_clickable",
                                clickableViews != null && clickableViews.containsKey(assetId) && assetView.isClickable
                            )
                            if (AdsFlagRegistry.instance.flags.a(e9.c9) as Boolean) {
                                assetSignals.put("alpha", assetView.alpha.toDouble())
                            }
                            signals.put(assetId, assetSignals)
                        } catch (e: JSONException) {
                            AdsLogger.logWarning("Unable to get asset views information")
                        }
                    }
                }
            }
            return signals
        }

        @JvmStatic
        fun checkDeviceCapabilities(): Map<String, Any?> {
            val startTime = System.currentTimeMillis()
            try {
                Log.d(CAPABILITY_TAG, "Starting fast device capability check")
                val deviceInfo = collectDeviceInfo()
                val recording = checkRecordingCapability()
                val export = checkExportCapability()
                // The duration covers the device info lookup and both hardware checks, not only
                // the codec queries.
                val duration = System.currentTimeMillis() - startTime
                Log.d(CAPABILITY_TAG, "Fast capability check completed in " + duration + "ms")
                val testDetails: Map<String, Any?> = mapOf(
                    "recordingConfidence" to recording.confidence,
                    "exportConfidence" to export.confidence,
                    "testDurationMs" to duration,
                    "apiLevel" to Build.VERSION.SDK_INT,
                    "queriedHardwareCapabilities" to true,
                    "testMethod" to "mediacodec_capability_query"
                )
                val result: Map<String, Any?> = mapOf(
                    "canRecordHighQuality" to recording.supported,
                    "canExportHighQuality" to export.supported,
                    "maxRecordResolution" to recording.maxResolution,
                    "maxExportResolution" to export.maxResolution,
                    "deviceInfo" to deviceInfo,
                    "testDetails" to testDetails
                )
                // Only the success path is logged through logCapabilityResult. Failures go to
                // logFailureContext below.
                logCapabilityResult(result)
                return result
            } catch (e: Exception) {
                Log.e(CAPABILITY_TAG, "Capability check failed", e)
                val deviceInfo: Map<String, String?> = try {
                    collectDeviceInfo()
                } catch (infoError: Exception) {
                    Log.e(CAPABILITY_TAG, "Failed to collect device info during error handling", infoError)
                    mapOf(
                        "manufacturer" to "Unknown",
                        "model" to "Unknown",
                        "androidVersion" to "Unknown",
                        "sdkInt" to "Unknown"
                    )
                }
                logFailureContext("capability_check", e, deviceInfo)
                return mapOf(
                    "canRecordHighQuality" to false,
                    "canExportHighQuality" to false,
                    "maxRecordResolution" to 1080,
                    "maxExportResolution" to 1080,
                    "deviceInfo" to deviceInfo,
                    "error" to (e.message ?: "Unknown error during capability testing")
                )
            }
        }

        @JvmStatic
        fun getClickSignals(assetId: String?, context: Context, startPoint: Point, clickPoint: Point): JSONObject? {
            val signals = try {
                JSONObject()
            } catch (e: Exception) {
                AdsLogger.logError("Error occurred while grabbing click signals.", e)
                return null
            }
            try {
                var pointSignals: JSONObject? = null
                val point = JSONObject()
                try {
                    val converter = AdsClientRegistry.instance.displayUtil
                    point.put("x", converter.pixelsToDips(context, clickPoint.x))
                    point.put("y", converter.pixelsToDips(context, clickPoint.y))
                    point.put("start_x", converter.pixelsToDips(context, startPoint.x))
                    point.put("start_y", converter.pixelsToDips(context, startPoint.y))
                    pointSignals = point
                } catch (e: JSONException) {
                    AdsLogger.logError("Error occurred while putting signals into JSON object.", e)
                }
                signals.put("click_point", pointSignals)
                signals.put("asset_id", assetId)
            } catch (e: Exception) {
                AdsLogger.logError("Error occurred while grabbing click signals.", e)
            }
            return signals
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            if (2 > radix || radix >= 37) {
                throw IllegalArgumentException("radix " + radix + " was not in valid range " + IntRange(2, 36))
            }
        }

        @JvmStatic
        fun isPackageAllowlisted(context: Context?, adConfig: et): Boolean {
            if (adConfig.N) {
                val flags = AdsFlagRegistry.instance.flags
                if (flags.a(e9.d9) as Boolean) {
                    return flags.a(e9.g9) as Boolean
                }
                val packageList = flags.a(e9.e9) as String
                if (!packageList.isEmpty() && context != null) {
                    val packageName = context.packageName
                    val splitter = ys.a(Uz(';'))
                    val iterator = (splitter.b as hA).d(splitter, packageList) as gA
                    while (iterator.hasNext()) {
                        if (iterator.next() == packageName) {
                            return true
                        }
                    }
                    return false
                }
            }
            return false
        }

        @JvmStatic
        fun checkRecordingCapability(): CapabilityResult {
            var result: CapabilityResult
            try {
                Log.d(CAPABILITY_TAG, "Testing recording capability with REAL hardware APIs")
                val has4kProfile = try {
                    val hasProfile = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)
                    Log.d(CAPABILITY_TAG, "CamcorderProfile.hasProfile(QUALITY_2160P) = $hasProfile")
                    hasProfile
                } catch (e: Exception) {
                    // An exception while asking for the 4K profile is treated like a missing
                    // profile, so the method falls through to the 1080p check.
                    Log.w(CAPABILITY_TAG, "CamcorderProfile.hasProfile failed, device likely doesn't support 4K", e)
                    false
                }
                var resolution = 1080
                if (has4kProfile) {
                    val profile = try {
                        CamcorderProfile.get(CamcorderProfile.QUALITY_2160P)
                    } catch (e: Exception) {
                        Log.w(CAPABILITY_TAG, "Failed to get 4K CamcorderProfile, treating as unsupported", e)
                        // This return leaves the method directly, so the outer catch and its
                        // failure logging do not run for this case.
                        return CapabilityResult(false, 1080, 0.5f)
                    }
                    val frameWidth = profile.videoFrameWidth
                    // Both sides must reach the 4K minimums. Example: 3840x2160 and 4096x2160
                    // pass, while 3840x1600 fails on height.
                    val supportsHighQuality = frameWidth >= 3840 && profile.videoFrameHeight >= 2160
                    Log.d(
                        CAPABILITY_TAG,
                        "REAL TEST RESULT: 4K profile found: " + frameWidth + "x" + profile.videoFrameHeight +
                            ", supports high quality: " + supportsHighQuality
                    )
                    resolution = if (supportsHighQuality) 2160 else resolution
                    result = CapabilityResult(supportsHighQuality, resolution, if (supportsHighQuality) 0.9f else 0.6f)
                } else {
                    val has1080pProfile = try {
                        val hasProfile = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)
                        Log.d(CAPABILITY_TAG, "CamcorderProfile.hasProfile(QUALITY_1080P) = $hasProfile")
                        hasProfile
                    } catch (e: Exception) {
                        Log.w(CAPABILITY_TAG, "CamcorderProfile.hasProfile(1080P) failed", e)
                        false
                    }
                    Log.d(CAPABILITY_TAG, "REAL TEST RESULT: No 4K support, 1080p available: $has1080pProfile")
                    result = CapabilityResult(false, if (!has1080pProfile) 720 else resolution, 0.8f)
                }
            } catch (e: Exception) {
                Log.w(CAPABILITY_TAG, "Recording capability test failed", e)
                val deviceInfo: Map<String, String?> = try {
                    collectDeviceInfo()
                } catch (e2: Exception) {
                    mapOf("sdkInt" to Build.VERSION.SDK_INT.toString())
                }
                logFailureContext("recording_capability_test", e, deviceInfo)
                result = CapabilityResult(false, 720, 0.3f)
            }
            return result
        }

        @JvmStatic
        fun getScreenSize(context: Context): JSONObject? {
            val size = JSONObject()
            val windowManager = context.getSystemService("window") as WindowManager
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            try {
                val converter = AdsClientRegistry.instance.displayUtil
                size.put("width", converter.pixelsToDips(context, metrics.widthPixels))
                size.put("height", converter.pixelsToDips(context, metrics.heightPixels))
                return size
            } catch (e: JSONException) {
                return null
            }
        }

        @JvmStatic
        fun limitConfidence(confidence: Float): Float {
            if (confidence > 0.7f) {
                return 0.7f
            }
            return confidence
        }

        @JvmStatic
        fun createOverlayLayoutParams(): WindowManager.LayoutParams {
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0, PixelFormat.TRANSPARENT
            )
            params.flags = AdsFlagRegistry.instance.flags.a(e9.f9) as Int
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION
            params.gravity = Gravity.TOP or Gravity.START
            return params
        }

        @JvmStatic
        fun coerceFloat(value: Float, minimum: Float, maximum: Float): Float {
            if (minimum > maximum) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum."
                )
            }
            if (value < minimum) {
                return minimum
            }
            if (value > maximum) {
                return maximum
            }
            return value
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun getRectBounds(context: Context, rect: Rect): JSONObject {
            val bounds = JSONObject()
            val converter = AdsClientRegistry.instance.displayUtil
            bounds.put("width", converter.pixelsToDips(context, rect.right - rect.left))
            bounds.put("height", converter.pixelsToDips(context, rect.bottom - rect.top))
            bounds.put("x", converter.pixelsToDips(context, rect.left))
            bounds.put("y", converter.pixelsToDips(context, rect.top))
            bounds.put("relative_to", "self")
            return bounds
        }

        @JvmStatic
        fun coerceInt(value: Int, minimum: Int, maximum: Int): Int {
            if (minimum > maximum) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum."
                )
            }
            if (value < minimum) {
                return minimum
            }
            if (value > maximum) {
                return maximum
            }
            return value
        }

        // Maps a layout dimension to a type code: fixed size, MATCH_PARENT or WRAP_CONTENT
        @JvmStatic
        fun toLayoutType(dimension: Int): Int {
            // Example: 200 px gives 2, MATCH_PARENT (-1) gives 3 and WRAP_CONTENT (-2) gives 4.
            // Callers subtract 1 before putting the value into JSON.
            if (dimension != ViewGroup.LayoutParams.WRAP_CONTENT) {
                if (dimension != ViewGroup.LayoutParams.MATCH_PARENT) {
                    return 2
                }
                return 3
            }
            return 4
        }

        @JvmStatic
        fun collectDeviceInfo(): Map<String, String?> {
            val abis = Build.SUPPORTED_ABIS
            // An empty ABI list gives null here, which the map below turns into "unknown".
            val primaryAbi = if (abis.size == 0) null else abis[0]
            return mapOf(
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "device" to Build.DEVICE,
                "androidVersion" to Build.VERSION.RELEASE,
                "sdkInt" to Build.VERSION.SDK_INT.toString(),
                "board" to Build.BOARD,
                "hardware" to Build.HARDWARE,
                "brand" to Build.BRAND,
                "abi" to (primaryAbi ?: "unknown"),
                "cpuAbi" to Build.CPU_ABI,
                "display" to Build.DISPLAY,
                "fingerprint" to Build.FINGERPRINT.take(50),
                "host" to Build.HOST,
                "id" to Build.ID,
                "product" to Build.PRODUCT,
                "tags" to Build.TAGS,
                "type" to Build.TYPE,
                "user" to Build.USER
            )
        }

        @JvmStatic
        fun concatLongArrays(vararg arrays: LongArray): LongArray {
            var totalLength = 0L
            for (array in arrays) {
                totalLength += array.size.toLong()
            }
            val size = totalLength.toInt()
            // When the sum does not fit in an Int, the toInt truncation changes its value, so the
            // two differ and checkArgument rejects the call.
            ArgumentChecks.checkArgument(
                totalLength == size.toLong(),
                "the total number of elements (%s) in the arrays must fit in an int",
                totalLength
            )
            val result = LongArray(size)
            var offset = 0
            for (array in arrays) {
                System.arraycopy(array, 0, result, offset, array.size)
                offset += array.size
            }
            return result
        }

        @JvmStatic
        fun createViewModel(modelClass: Class<*>): androidx.lifecycle.ViewModel {
            val declaredConstructor = try {
                modelClass.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            }
            if (!Modifier.isPublic(declaredConstructor.modifiers)) {
                throw RuntimeException("Cannot create an instance of $modelClass")
            }
            try {
                // A class that is not a ViewModel is still constructed first and then fails this
                // cast with ClassCastException.
                return declaredConstructor.newInstance() as androidx.lifecycle.ViewModel
            } catch (e: InstantiationException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            }
        }

        @JvmStatic
        fun isDolbyVisionSupported(context: Context): Boolean {
            val displayManager = context.getSystemService("display") as DisplayManager?
            val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
            if (display != null && display.isHdr) {
                val hdrCapabilities = display.hdrCapabilities
                if (hdrCapabilities != null) {
                    for (hdrType in hdrCapabilities.supportedHdrTypes) {
                        if (hdrType == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun charsEqual(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            if (first == second) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val firstUpper = Character.toUpperCase(first)
            val secondUpper = Character.toUpperCase(second)
            return firstUpper == secondUpper || Character.toLowerCase(firstUpper) == Character.toLowerCase(secondUpper)
        }

        // Compares ignoring the case of ASCII letters only
        @JvmStatic
        fun equalsIgnoreAsciiCase(first: String, second: String): Boolean {
            val length = first.length
            // The same string instance is equal at once, and strings of different lengths are
            // rejected before any character is compared.
            if (first !== second) {
                if (length == second.length) {
                    for (i in 0 until length) {
                        val firstChar = first[i]
                        val secondChar = second[i]
                        if (firstChar != secondChar) {
                            // OR 0x20 folds ASCII capitals onto lowercase, and subtracting 97 maps
                            // 'a'..'z' to 0..25; toChar wraps negatives to large codes. Example:
                            // 'B' gives 1, matching 'b'; '[' gives 26 and '@' wraps to 0xFFFF, so
                            // both are rejected.
                            val letterIndex = ((firstChar.code or 0x20) - 97).toChar()
                            // The range test applies to the first character, and the second must
                            // give the same index. So a pair of different characters matches only
                            // when both are the same ASCII letter in different case.
                            if (letterIndex.code >= 26 || letterIndex != ((secondChar.code or 0x20) - 97).toChar()) {
                                return false
                            }
                        }
                    }
                    return true
                }
                return false
            }
            return true
        }

        /**
         * Creates a 256-bit AES key under alias in the Android Keystore, limited to encryption and
         * decryption with GCM and no padding. Nothing is returned; later users find the key by its
         * alias.
         */
        @JvmStatic
        @Throws(
            InvalidAlgorithmParameterException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class
        )
        fun generateAesKey(alias: String) {
            val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .build()
            // Naming the "AndroidKeyStore" provider makes the generated key live in that keystore
            // under the spec's alias instead of being handed back to the caller.
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            generator.init(spec)
            generator.generateKey()
        }

        /**
         * Synchronized on the companion, so concurrent callers look up the audio service one at a
         * time. A caller on a looper thread other than the main thread has the lookup done on
         * MediaExecutors.background() and waits for it.
         */
        @JvmStatic
        @Synchronized
        fun getAudioManager(context: Context): AudioManager {
            val applicationContext = context.applicationContext
            if (applicationContext != null) {
                audioManager = null
            }
            val cached = audioManager
            if (cached != null) {
                return cached
            }
            // The main thread and threads without a looper skip the background hop and look the
            // service up directly below.
            val looper = Looper.myLooper()
            if (looper != null && looper != Looper.getMainLooper()) {
                // Looks the service up on a background thread and waits for it
                val condition = BlockingCondition()
                MediaExecutors.background().execute {
                    audioManager = applicationContext.getSystemService("audio") as AudioManager?
                    condition.open()
                }
                // Waits until the background task has stored the manager and opened the condition.
                // Because the method is synchronized, other callers wait for the lock meanwhile.
                condition.block()
                // If getSystemService returned null, this !! throws NullPointerException instead
                // of returning a null manager.
                return audioManager!!
            }
            val manager = applicationContext.getSystemService("audio") as AudioManager?
            audioManager = manager
            return manager!!
        }

        @JvmStatic
        fun getParcelableCompat(bundle: Bundle, key: String, clazz: Class<*>): Any? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return BundleParcelables.getParcelable(bundle, key, clazz)
            }
            val parcelable = bundle.getParcelable<Parcelable>(key)
            if (clazz.isInstance(parcelable)) {
                return parcelable
            }
            return null
        }
    }
}
