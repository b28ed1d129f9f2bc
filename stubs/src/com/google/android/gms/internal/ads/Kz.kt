// Stand-in for the Google Mobile Ads overlay status: an event code and the app id it carries (outside code).
package com.google.android.gms.internal.ads

class Kz(@JvmField val a: Int, @JvmField val b: String?)
