package app.demo

import android.app.Service
import com.lorvaren.jsd.demo.DemoModeService

/** Main-thread steps of demo mode: kind 2 after Cancel Export, kind 3 after the projection stopped. */
class DemoActionRunnable(private val service: DemoModeService, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                // The export was cancelled, so the bubble comes back without a finished recording.
                service.isExporting = false
                service.lastProgress = -1
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                service.broadcastBubbleState()
                service.showIdleNotification()
                service.showBubble()
            }
            else -> {
                // The capture ended from outside; what was recorded so far is still exported.
                if (service.isRecording) service.stopRecordingAndProcess(true)
            }
        }
    }
}
