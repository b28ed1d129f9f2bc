// Stand-in for an obfuscated API-level helper shipped in the Google Mobile Ads SDK (outside code, not served on Maven Central).
package com.google.android.gms.internal.ads;

import android.app.Notification;
import android.app.Service;

/** Typed startForeground calls under the one notification id that demo mode's notifications share. */
public final class aO {
    private static final int NOTIFICATION_ID = 42;

    private aO() {
    }

    public static void v(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification);
    }

    public static void w(Service service, Notification notification, int foregroundServiceTypes) {
        service.startForeground(NOTIFICATION_ID, notification, foregroundServiceTypes);
    }
}
