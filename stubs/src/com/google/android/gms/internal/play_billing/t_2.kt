// Stand-in for Play Billing's internal helper that logs and reads billing results from intents (outside code).
package com.google.android.gms.internal.play_billing

import android.content.Intent
import android.util.Log

object t_2 {
    /** A billing result; a is the response code. */
    class Response(@JvmField val a: Int)

    @JvmStatic
    fun h(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    /** A missing intent or a non-integer RESPONSE_CODE is 6 (ERROR); an absent code is 0 (OK). */
    @JvmStatic
    fun e(intent: Intent?, tag: String): Response {
        if (intent == null) {
            h(tag, "Got null intent!")
            return Response(6)
        }
        val code = intent.extras?.get("RESPONSE_CODE") ?: return Response(0)
        return Response(code as? Int ?: 6)
    }
}
