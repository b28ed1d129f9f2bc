/*
 * Actions for the saved overlay's video buttons, using the controller's uri string. Kind 0
 * dismisses the overlay and opens the video in a viewer. Any other kind dismisses it and offers
 * the video through a share chooser. A null uri makes either kind do nothing.
 */
package app.demo;

import kotlin.jvm.functions.Function0;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import app.overlay.OverlayController;
import kotlin.Unit;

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
                String viewUri = (String) this.overlay.uri;
                if (viewUri != null) {
                    OverlayController overlayController = this.overlay;
                    try {
                        // Dismissal comes first inside the try, so the overlay is closed even if
                        // parsing or starting the activity then throws.
                        overlayController.dismiss();
                        Uri videoUri = Uri.parse(viewUri);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(videoUri, "video/*");
                        // NEW_TASK is required from a non-activity context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Grants the receiving app read access to the URI, which a content URI
                        // needs when that app cannot read it on its own.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ((ContextWrapper) overlayController.context).startActivity(intent);
                    } catch (Exception e) {
                        Log.e("SavedOverlay", "Failed to open video", e);
                    }
                }
                return Unit.INSTANCE;
            default:
                String shareUri = (String) this.overlay.uri;
                if (shareUri != null) {
                    OverlayController overlayController = this.overlay;
                    try {
                        overlayController.dismiss();
                        Uri videoUri = Uri.parse(shareUri);
                        Intent sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("video/*");
                        // The video is passed in EXTRA_STREAM as a Uri, which is where send
                        // targets look for an attached stream.
                        sendIntent.putExtra("android.intent.extra.STREAM", videoUri);
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The chooser that wraps this intent is given NEW_TASK as well, because it
                        // is also started from a non-activity context.
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ((ContextWrapper) overlayController.context).startActivity(Intent.createChooser(sendIntent, "Share video").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        Log.e("SavedOverlay", "Failed to share video", e);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
