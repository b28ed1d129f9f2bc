// Stand-in for the Google Mobile Ads copy of ExoPlayer's media period queue, holding its analytics collector (outside code).
package com.google.android.gms.internal.ads

class eN(@JvmField val j: Any?)
