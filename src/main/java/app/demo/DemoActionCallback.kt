package app.demo

import com.lorvaren.jsd.demo.DemoModeService

/**
 * The demo export's progress callback: keeps the service's progress current and updates the
 * processing overlay on the main thread, once per whole percent.
 */
class DemoActionCallback(private val service: DemoModeService, kind: Int) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        service.exportProgress = progress
        val percent = (progress * 100f).toInt()
        if (percent != service.lastProgress) {
            service.lastProgress = percent
            service.mainHandler.post(ProgressUpdater(service, progress))
        }
    }
}
