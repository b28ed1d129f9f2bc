// Stand-in for a library's shared-preferences store and its accessor (outside code).
package prefs

import android.content.SharedPreferences

class SharedPreferenceStore(val preferences: SharedPreferences)

class SharedPreferenceAccessor(private val store: SharedPreferenceStore) {
    fun get(key: String): String? = store.preferences.getString(key, null)

    fun put(key: String, value: String) {
        store.preferences.edit().putString(key, value).apply()
    }
}
