/*
 * Dismiss action for an overlay controller with two outcomes. Kind 0 removes the overlay window
 * and runs the controller's primary action; any other kind does the same with its secondary
 * action. Both kinds check and set the same removed flag, so only the first dismissal of either
 * kind runs an action.
 */
package app.demo;

import kotlin.jvm.functions.Function0;
import android.view.WindowManager;
import android.widget.FrameLayout;
import app.overlay.OverlayController;
import kotlin.Unit;

public final class OverlayDismissAction implements Function0<Object> {
    public final int kind;
    public final OverlayController overlay;

    public OverlayDismissAction(OverlayController overlayController, int kind) {
        this.kind = kind;
        this.overlay = overlayController;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // primary must be a DemoServiceAction, while secondary may be any no-argument
                // function.
                DemoServiceAction action = (DemoServiceAction) this.overlay.primary;
                // The removed flag makes removal and the callback happen at most once, even on
                // repeated dismissal.
                if (!this.overlay.removed) {
                    this.overlay.removed = true;
                    // removeView failures are ignored. The flag is already set, so a later
                    // dismissal cannot run an action again.
                    try {
                        ((WindowManager) this.overlay.windowManager).removeView((FrameLayout) this.overlay.root);
                    } catch (Throwable th) {
                    }
                    action.invoke();
                }
                return Unit.INSTANCE;
            default:
                Function0<Object> action2 = (Function0<Object>) this.overlay.secondary;
                if (!this.overlay.removed) {
                    this.overlay.removed = true;
                    try {
                        ((WindowManager) this.overlay.windowManager).removeView((FrameLayout) this.overlay.root);
                    } catch (Throwable th) {
                    }
                    action2.invoke();
                }
                return Unit.INSTANCE;
        }
    }
}
