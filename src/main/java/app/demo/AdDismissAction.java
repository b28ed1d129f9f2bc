/*
 * Callback run on the ad activity in two stages. Kind 0 follows the ad's dismissal and brings up
 * the saved overlay. Any other kind follows that overlay's close: it asks the running demo service
 * to return to idle and then finishes the activity.
 */
package app.demo;

import kotlin.jvm.functions.Function0;
import android.util.Log;
import kotlin.Unit;
import com.lorvaren.jsd.demo.AdActivity;
import com.lorvaren.jsd.demo.DemoModeService;

public final class AdDismissAction implements Function0<Object> {
    public final int kind;
    public final AdActivity activity;

    public AdDismissAction(AdActivity adActivity, int kind) {
        this.kind = kind;
        this.activity = adActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Log.d("AdActivity", "Ad dismissed, showing SavedOverlay");
                // Marks the ad as no longer showing before the overlay takes its place.
                this.activity.adShowing = false;
                this.activity.showSavedOverlay();
                return Unit.INSTANCE;
            default:
                Log.d("AdActivity", "SavedOverlay closed, notifying service to restore bubble");
                this.activity.savedOverlay = null;
                // The static instance may be null; the activity still finishes in that case.
                DemoModeService service = DemoModeService.instance;
                if (service != null) {
                    service.returnToIdle();
                }
                this.activity.finish();
                return Unit.INSTANCE;
        }
    }
}
