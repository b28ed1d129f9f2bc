/*
 * Reacts to a media projection stopping, with kind deciding how owner is cast. Kind 0 belongs to
 * the demo service and posts DemoActionRunnable kind 3 to its main handler instead of acting
 * inside the callback. Any other kind belongs to a screen recorder and stops it directly.
 */
package app.demo;

import android.media.projection.MediaProjection;
import android.util.Log;
import com.lorvaren.jsd.demo.DemoModeService;
import recording.ScreenRecorder;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final int kind;
    public final Object owner;

    public ProjectionStopCallback(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onStop() {
        switch (this.kind) {
            case 0:
                Log.d("DemoModeService", "MediaProjection stopped (permission revoked or stopped normally)");
                DemoModeService demoModeService = (DemoModeService) this.owner;
                demoModeService.mainHandler.post(new DemoActionRunnable(demoModeService, 3));
                return;
            default:
                ScreenRecorder screenRecorder = (ScreenRecorder) this.owner;
                Log.w("NativeScreenRecorder", "MediaProjection stopped externally");
                try {
                    // Any Throwable from stop is logged and swallowed, so the callback itself does
                    // not throw.
                    screenRecorder.stop();
                    return;
                } catch (Throwable th) {
                    Log.e("NativeScreenRecorder", "Error during projection stop cleanup", th);
                    return;
                }
        }
    }
}
