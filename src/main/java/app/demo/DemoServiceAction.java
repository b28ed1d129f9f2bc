/*
 * Collects the demo service's overlay, popup and recording callbacks behind one function type,
 * with behaviour chosen by kind. Kinds 0 to 5 react to UI events: showing the dismiss circle,
 * hiding or cancelling the export overlay, and closing the export-failed or saved popups. Kind 6
 * and any higher kind send the service a start or stop recording intent. Both check isRecording
 * first, so a repeated press sends nothing.
 */
package app.demo;

import kotlin.jvm.functions.Function0;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import kotlin.Unit;
import com.lorvaren.jsd.demo.DemoModeService;
import java.util.concurrent.Future;
import recording.DismissCircle;
import tasks.CapabilityCheckTask;
import text.Strings;

public final class DemoServiceAction implements Function0<Object> {
    public final int kind;
    public final DemoModeService service;

    public DemoServiceAction(DemoModeService demoModeService, int kind) {
        this.kind = kind;
        this.service = demoModeService;
    }

    @Override
    public final Object invoke() {
        Future<?> future;
        switch (this.kind) {
            case 0:
                // Kind 0 shows the circle in its collapsed state; nothing happens when the service
                // has no circle.
                DismissCircle dismissCircle = this.service.dismissCircle;
                if (dismissCircle != null) {
                    dismissCircle.show();
                    // Shown only when attach succeeded.
                    if (dismissCircle.attached) {
                        dismissCircle.shown = true;
                        dismissCircle.setExpanded(false);
                        dismissCircle.circleView.setVisibility(View.VISIBLE);
                    }
                }
                return Unit.INSTANCE;
            case 1:
                // Kind 1 dismisses the overlay but leaves the export future running. It then posts
                // the background hint to the main handler, unless wasShownRecently returns true
                // for that text.
                this.service.dismissProcessingOverlay();
                if (Strings.wasShownRecently("Export continues in background. Check notifications for progress.")) {
                    return Unit.INSTANCE;
                }
                this.service.mainHandler.post(new CapabilityCheckTask(15, this.service, "Export continues in background. Check notifications for progress."));
                return Unit.INSTANCE;
            case 2:
                // Kind 2 cancels the export and removes the overlay. It then posts
                // DemoActionRunnable kind 2 and the cancelled message to the main handler, in that
                // order.
                DemoModeService demoModeService = this.service;
                Handler handler = demoModeService.mainHandler;
                // A null future skips the cancel call; the overlay removal and the posts still
                // happen.
                future = demoModeService.exportFuture;
                if (future != null) {
                    // Cancels with interruption; the export waiter then ends quietly.
                    future.cancel(true);
                }
                demoModeService.dismissProcessingOverlay();
                handler.post(new DemoActionRunnable(demoModeService, 2));
                if (!Strings.wasShownRecently("Export cancelled.")) {
                    handler.post(new CapabilityCheckTask(15, demoModeService, "Export cancelled."));
                }
                return Unit.INSTANCE;
            case 3:
                // Kind 3 tries to bring the app's launch activity to the front. It always tears
                // demo mode down and stops the service afterwards, even when no intent was found
                // or the launch threw.
                DemoModeService demoModeService2 = this.service;
                try {
                    Intent launchIntentForPackage = demoModeService2.getPackageManager().getLaunchIntentForPackage(demoModeService2.getPackageName());
                    if (launchIntentForPackage == null) {
                        Log.w("DemoModeService", "Launch intent not found for " + demoModeService2.getPackageName());
                    } else {
                        // NEW_TASK is required because a service starts the activity. CLEAR_TOP
                        // clears any activities above an existing instance of it.
                        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        demoModeService2.startActivity(launchIntentForPackage);
                    }
                } catch (Throwable th) {
                    Log.e("DemoModeService", "Failed to open app", th);
                }
                demoModeService2.exportFailedPopup = null;
                demoModeService2.stopDemoMode(false);
                demoModeService2.stopSelf();
                return Unit.INSTANCE;
            case 4:
                // Kind 4 does the same teardown as kind 3 without opening the app.
                DemoModeService demoModeService3 = this.service;
                demoModeService3.exportFailedPopup = null;
                demoModeService3.stopDemoMode(false);
                demoModeService3.stopSelf();
                return Unit.INSTANCE;
            case 5:
                // Kind 5 handles the closed saved popup. It clears the reference and returns the
                // service to idle rather than stopping it.
                DemoModeService demoModeService4 = this.service;
                demoModeService4.savedPopup = null;
                demoModeService4.returnToIdle();
                return Unit.INSTANCE;
            case 6:
                // Kind 6 switches the bubble to recording at once, before the service handles the
                // start intent.
                if (!this.service.isRecording) {
                    BubbleOverlay bubbleOverlay = this.service.bubbleOverlay;
                    if (bubbleOverlay != null) {
                        bubbleOverlay.setRecording(true);
                    }
                    Intent intent = new Intent(this.service, DemoModeService.class);
                    intent.setAction("com.lorvaren.jsd.demo.START_RECORDING");
                    this.service.startService(intent);
                }
                return Unit.INSTANCE;
            default:
                // Any other kind sends the stop intent only while recording.
                if (this.service.isRecording) {
                    Intent intent2 = new Intent(this.service, DemoModeService.class);
                    intent2.setAction("com.lorvaren.jsd.demo.STOP_RECORDING");
                    this.service.startService(intent2);
                }
                return Unit.INSTANCE;
        }
    }
}
