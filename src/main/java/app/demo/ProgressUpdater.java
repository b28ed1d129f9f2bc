/*
 * Carries one progress value and applies it to the service's processing overlay when run. If the
 * overlay is gone by then, the update is dropped.
 */
package app.demo;

import com.lorvaren.jsd.demo.DemoModeService;
import overlay.ProcessingOverlay;

public final class ProgressUpdater implements Runnable {
    public final DemoModeService service;
    public final float progress;

    public ProgressUpdater(DemoModeService demoModeService, float progress) {
        this.service = demoModeService;
        this.progress = progress;
    }

    @Override
    public final void run() {
        ProcessingOverlay exportOverlay = this.service.processingOverlay;
        if (exportOverlay != null) {
            exportOverlay.update(this.progress);
        }
    }
}
