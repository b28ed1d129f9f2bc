// Stand-in for an obfuscated Google Mobile Ads receiver that keeps the values forwarded to it (outside code).
package com.google.android.gms.internal.ads

class cf {
    val received = ArrayList<e4_2>()

    fun c(p0: e4_2) {
        received.add(p0)
    }
}
