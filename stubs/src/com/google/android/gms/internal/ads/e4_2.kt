// Stand-in for an obfuscated Google Mobile Ads value passed to callbacks (outside code).
package com.google.android.gms.internal.ads

class e4_2
