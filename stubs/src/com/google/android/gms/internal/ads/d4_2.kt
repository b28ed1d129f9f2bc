// Stand-in for an obfuscated Google Mobile Ads callback interface (outside code).
package com.google.android.gms.internal.ads

interface d4_2 {
    fun b(p0: e4_2)
}
