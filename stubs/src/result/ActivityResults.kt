// Stand-in for androidx.activity.result's ActivityResult and its callback (outside code).
package result

import android.content.Intent

class ActivityOutcome(val resultCode: Int, val data: Intent?)

interface ResultCallback {
    fun onResult(result: Any?)
}
