// Stand-in for the repackaged engine factory that looks up a JCE engine by algorithm name (outside code).
package com.bumptech.glide

import java.security.MessageDigest
import java.security.Provider
import javax.crypto.Cipher
import javax.crypto.Mac

/** service is the JCE engine type: "Cipher", "Mac" or "MessageDigest". */
class c_2(private val service: String) {
    fun l(key: String, extra: Any?): Any? {
        val provider = extra as Provider?
        return when (service) {
            "Cipher" -> if (provider == null) Cipher.getInstance(key) else Cipher.getInstance(key, provider)
            "Mac" -> if (provider == null) Mac.getInstance(key) else Mac.getInstance(key, provider)
            "MessageDigest" -> if (provider == null) MessageDigest.getInstance(key) else MessageDigest.getInstance(key, provider)
            else -> throw IllegalArgumentException("Unknown engine $service")
        }
    }
}
