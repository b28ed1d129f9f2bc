// Stand-in for Tink's SharedPrefKeysetWriter as shaded into Firebase Auth (obfuscated outside code).
package com.google.android.gms.internal.firebase_auth_api;

import android.content.SharedPreferences;

public final class c4_2 {
    /** The editor the keyset is written through. */
    public final SharedPreferences.Editor a;
    /** The preference key the keyset is stored under. */
    public final String b;

    public c4_2(SharedPreferences.Editor editor, String key) {
        this.a = editor;
        this.b = key;
    }
}
