// Stand-in for the obfuscated Firebase Auth API response base type (outside code).
package com.google.android.gms.internal.firebase_auth_api

open class x0_2
