/*
 * Handles the cancel button on the processing overlay. The first click marks the overlay as
 * cancelling and greys out and disables the button. It then removes the overlay window and runs
 * the overlay's cancel action.
 */
package app.demo;

import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import overlay.ProcessingOverlay;

public final class CancelClickListener implements View.OnClickListener {
    public final ProcessingOverlay overlay;
    public final Button cancelButton;

    public CancelClickListener(ProcessingOverlay exportOverlay, Button button) {
        this.overlay = exportOverlay;
        this.cancelButton = button;
    }

    @Override
    public final void onClick(View view) {
        ProcessingOverlay exportOverlay = this.overlay;
        // Later clicks return here, so the button is changed only once.
        if (exportOverlay.cancelling) {
            return;
        }
        exportOverlay.cancelling = true;
        this.cancelButton.setText("Cancelling...");
        this.cancelButton.setEnabled(false);
        this.cancelButton.setAlpha(0.5f);
        DemoServiceAction action = (DemoServiceAction) exportOverlay.onCancel;
        // The overlay's removed flag is shared with its hide button. If the window is already
        // gone, the cancel action is skipped.
        if (!exportOverlay.removed) {
            exportOverlay.removed = true;
            try {
                ((WindowManager) exportOverlay.windowManager).removeView((FrameLayout) exportOverlay.root);
            } catch (Throwable th) {
            }
            // Runs after the removal attempt, even when removeView threw.
            action.invoke();
        }
    }
}
