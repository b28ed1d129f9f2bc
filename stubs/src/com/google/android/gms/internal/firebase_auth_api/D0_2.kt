// Stand-in for Firebase Auth's StartTotpMfaEnrollmentResponse (outside code).
package com.google.android.gms.internal.firebase_auth_api

/** a: session info, b: shared secret key, c: code length, d: hashing algorithm, e: interval seconds, f: deadline. */
class D0_2(
    @JvmField val a: String?,
    @JvmField val b: String?,
    @JvmField val c: Int,
    @JvmField val d: String?,
    @JvmField val e: Int,
    @JvmField val f: Long,
) : x0_2()
