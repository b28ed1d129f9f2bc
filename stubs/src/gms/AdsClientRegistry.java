// Stand-in for the Google Mobile Ads client singleton and its display helper (outside code).
package gms;

import android.content.Context;

public final class AdsClientRegistry {
    public static final AdsClientRegistry instance = new AdsClientRegistry();

    public final DisplayUtil displayUtil = new DisplayUtil();

    private AdsClientRegistry() {
    }

    public static final class DisplayUtil {
        /** Converts pixels to density-independent pixels with the context's display density. */
        public int pixelsToDips(Context context, int pixels) {
            return Math.round(pixels / context.getResources().getDisplayMetrics().density);
        }
    }
}
