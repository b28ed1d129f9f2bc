package v4

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The demo recordings not yet charged on the Dart side: a JSON array of {id, durationMs} kept in
 * prefs "demo_recording_charges" under "pending". Callers hold DemoModeService.chargesLock.
 */
object RecordingChargeStore {
    /** An empty array stands for nothing stored, and for stored text that is not a JSON array. */
    fun readPendingCharges(context: Context): JSONArray {
        val raw = context.getSharedPreferences("demo_recording_charges", Context.MODE_PRIVATE)
            .getString("pending", null) ?: return JSONArray()
        return try {
            JSONArray(raw)
        } catch (e: JSONException) {
            JSONArray()
        }
    }

    /** Adds a charge for a finished demo recording; commit() stores it before the lock is released. */
    fun addPendingCharge(context: Context, id: String, durationMs: Long) {
        val pending = readPendingCharges(context)
        pending.put(JSONObject().put("id", id).put("durationMs", durationMs))
        context.getSharedPreferences("demo_recording_charges", Context.MODE_PRIVATE)
            .edit().putString("pending", pending.toString()).commit()
    }
}
