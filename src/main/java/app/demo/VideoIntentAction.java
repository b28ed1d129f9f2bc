package app.demo;

import kotlin.jvm.functions.Function0;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import app.overlay.OverlayController;
import kotlin.Unit;

/**
 * Kind 0 opens the saved video for viewing; any other kind shares it through a chooser.
 */
public final class VideoIntentAction implements Function0<Object> {
    public final int kind;
    public final OverlayController overlay;

    public VideoIntentAction(OverlayController overlayController, int kind) {
        this.kind = kind;
        this.overlay = overlayController;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                String string = (String) this.overlay.uri;
                // With no URI nothing happens and the overlay stays open.
                if (string != null) {
                    OverlayController overlayController = this.overlay;
                    try {
                        // The overlay is dismissed before the activity starts, and stays dismissed
                        // if starting fails.
                        overlayController.dismiss();
                        Uri parse = Uri.parse(string);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(parse, "video/*");
                        // NEW_TASK is required from a non-activity context; flag 1 grants read
                        // access to the URI.
                        intent.addFlags(268435456);
                        intent.addFlags(1);
                        ((ContextWrapper) overlayController.context).startActivity(intent);
                    } catch (Exception e) {
                        Log.e("SavedOverlay", "Failed to open video", e);
                    }
                }
                return Unit.INSTANCE;
            default:
                String string2 = (String) this.overlay.uri;
                if (string2 != null) {
                    OverlayController overlayController2 = this.overlay;
                    try {
                        overlayController2.dismiss();
                        Uri parse2 = Uri.parse(string2);
                        Intent intent2 = new Intent("android.intent.action.SEND");
                        intent2.setType("video/*");
                        intent2.putExtra("android.intent.extra.STREAM", parse2);
                        // The chooser is a new intent, so NEW_TASK is added to it as well as to
                        // the inner SEND intent.
                        intent2.addFlags(268435456);
                        intent2.addFlags(1);
                        ((ContextWrapper) overlayController2.context).startActivity(Intent.createChooser(intent2, "Share video").addFlags(268435456));
                    } catch (Exception e2) {
                        // Failures such as no app to handle the intent are logged, not rethrown.
                        Log.e("SavedOverlay", "Failed to share video", e2);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
