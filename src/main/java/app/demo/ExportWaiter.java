/*
 * Blocks for up to ten minutes on the service's export future and passes the outcome back through
 * the main handler. A result string becomes the exported video URI and goes to ExportFinishTask.
 * On a timeout or any other failure, the raw recording is saved to the media store and
 * ExportCompletion kind 0 or kind 1 is posted instead.
 */
package app.demo;

import android.util.Log;
import com.lorvaren.jsd.demo.DemoModeService;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ExportWaiter implements Runnable {
    public final DemoModeService service;
    public final long startedAt;

    public ExportWaiter(DemoModeService demoModeService, long startedAt) {
        this.service = demoModeService;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        DemoModeService demoModeService = this.service;
        try {
            // A null future is treated like a null result.
            Future future = demoModeService.exportFuture;
            String result;
            if (future != null) {
                result = (String) future.get(10L, TimeUnit.MINUTES);
            } else {
                result = null;
            }
            demoModeService.exportedVideoUri = result;
            // The raw recording is saved as a fallback only when the export produced no URI;
            // otherwise the flag passed on is false.
            boolean recordingSaved = result == null ? demoModeService.saveRecordingToMediaStore() : false;
            demoModeService.mainHandler.post(new ExportFinishTask(demoModeService, this.startedAt, recordingSaved));
        } catch (CancellationException e) {
            // Cancel Export already wound the export down and brought the bubble back.
            Log.d("DemoModeService", "Export cancelled");
        } catch (TimeoutException e) {
            Log.e("DemoModeService", "Export timed out after 10 minutes");
            // Interrupts the export task before the fallback save, since the wait has given up on
            // it.
            Future future = demoModeService.exportFuture;
            if (future != null) {
                future.cancel(true);
            }
            boolean recordingSaved = demoModeService.saveRecordingToMediaStore();
            demoModeService.mainHandler.post(new ExportCompletion(demoModeService, recordingSaved, 0));
        } catch (Throwable th) {
            File file = demoModeService.rawRecordingFile;
            Log.e("DemoModeService", "Export failed (configPath=" + demoModeService.exportConfigPath + ", saveOriginal=" + demoModeService.saveOriginalRecording + ", rawFile=" + (file != null ? file.getAbsolutePath() : null) + ")", th);
            boolean recordingSaved = demoModeService.saveRecordingToMediaStore();
            demoModeService.mainHandler.post(new ExportCompletion(demoModeService, recordingSaved, 1));
        }
    }
}
