/*
 * Runs on the main handler after an export times out (kind 0) or fails (kind 1); both kinds do
 * identical work. It clears the exporting state and the future, removes the processing overlay and
 * switches the static demo flag off. Then it either shows the export-failed popup without stopping
 * the service, or stops demo mode and the service.
 */
package app.demo;

import com.lorvaren.jsd.demo.DemoModeService;

public final class ExportCompletion implements Runnable {
    public final int kind;
    public final DemoModeService service;
    public final boolean recordingSaved;

    public ExportCompletion(DemoModeService demoModeService, boolean recordingSaved, int kind) {
        this.kind = kind;
        this.service = demoModeService;
        this.recordingSaved = recordingSaved;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DemoModeService demoModeService = this.service;
                boolean saved = this.recordingSaved;
                demoModeService.isExporting = false;
                demoModeService.exportFuture = null;
                demoModeService.dismissProcessingOverlay();
                DemoModeService.demoEnabled = false;
                // When the raw recording reached the media store, the service stays up for the
                // failed popup. That popup's buttons, DemoServiceAction kinds 3 and 4, later stop
                // demo mode and the service.
                if (saved) {
                    demoModeService.showExportFailedPopup();
                    demoModeService.stopDemoMode(true);
                } else {
                    demoModeService.stopDemoMode(false);
                    demoModeService.stopSelf();
                }
                return;
            default:
                DemoModeService demoModeService2 = this.service;
                boolean saved2 = this.recordingSaved;
                demoModeService2.isExporting = false;
                demoModeService2.exportFuture = null;
                demoModeService2.dismissProcessingOverlay();
                DemoModeService.demoEnabled = false;
                if (saved2) {
                    demoModeService2.showExportFailedPopup();
                    demoModeService2.stopDemoMode(true);
                    return;
                } else {
                    demoModeService2.stopDemoMode(false);
                    demoModeService2.stopSelf();
                    return;
                }
        }
    }
}
