// Stand-in for AndroidX NotificationChannelCompat's outlined platform helpers (outside code, not served on Maven Central).
package compat;

import android.app.NotificationChannel;

public final class ChannelCompat {
    private ChannelCompat() {
    }

    /** The platform channel class needs no setup before use. */
    public static void prepare() {
    }

    /** A service-status channel shows no launcher badge. */
    public static void configureChannelExtras(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
