/*
 * Click handler for two overlays, where kind selects the branch and the type that target is cast
 * to. Kind 0 hides the processing overlay: it removes the window once and runs the overlay's
 * onHide action. Any other kind dismisses an overlay controller and then opens the app's launch
 * activity from the controller's context.
 */
package app.demo;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import app.overlay.OverlayController;
import overlay.ProcessingOverlay;

public final class OverlayClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public OverlayClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ProcessingOverlay exportOverlay = (ProcessingOverlay) this.target;
                DemoServiceAction action = (DemoServiceAction) exportOverlay.onHide;
                // The removed flag is shared with the cancel button, so whichever acts first
                // removes the window and runs only its own action.
                if (!exportOverlay.removed) {
                    exportOverlay.removed = true;
                    // Removal errors are swallowed so the hide action still runs.
                    try {
                        ((WindowManager) exportOverlay.windowManager).removeView((FrameLayout) exportOverlay.root);
                    } catch (Throwable th) {
                    }
                    action.invoke();
                    return;
                }
                return;
            default:
                OverlayController overlayController = (OverlayController) this.target;
                overlayController.dismiss();
                // The overlay is dismissed before the launch, so it stays closed even if the
                // launch fails.
                Context context = (ContextWrapper) overlayController.context;
                try {
                    Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    // A missing launch intent only logs a warning.
                    if (launchIntentForPackage != null) {
                        launchIntentForPackage.addFlags(335544320);
                        context.startActivity(launchIntentForPackage);
                        return;
                    } else {
                        Log.w("SavedOverlay", "Launch intent not found for " + context.getPackageName());
                        return;
                    }
                } catch (Exception e) {
                    Log.e("SavedOverlay", "Failed to open app", e);
                    return;
                }
        }
    }
}
