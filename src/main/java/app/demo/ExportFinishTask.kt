package app.demo

import android.content.Intent
import com.lorvaren.jsd.demo.AdActivity
import com.lorvaren.jsd.demo.DemoModeService
import v4.RecordingChargeStore
import java.util.UUID

/**
 * The main-thread end of a demo export. A result charges the recording and shows the saved video
 * (free users through AdActivity); no result ends like a failed export.
 */
class ExportFinishTask(
    private val service: DemoModeService,
    private val durationMs: Long,
    private val saved: Boolean,
) : Runnable {
    override fun run() {
        // Cancel Export already ended this export and brought the bubble back.
        if (!service.isExporting) return
        val uri = service.exportedVideoUri
        if (uri == null) {
            ExportCompletion(service, saved, 1).run()
            return
        }
        service.exportedVideoUri = null
        service.isExporting = false
        service.exportFuture = null
        service.lastProgress = -1
        service.dismissProcessingOverlay()
        synchronized(DemoModeService.chargesLock) {
            RecordingChargeStore.addPendingCharge(service.applicationContext, UUID.randomUUID().toString(), durationMs)
        }
        // Free users see the interstitial (when one is loaded) before the saved video.
        if (service.maxRecordingDurationMs > 0L) {
            service.startActivity(
                Intent(service, AdActivity::class.java).putExtra("uri", uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } else {
            service.showSavedPopup(uri)
        }
        service.broadcastBubbleState()
    }
}
