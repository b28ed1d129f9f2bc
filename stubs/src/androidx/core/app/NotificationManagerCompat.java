// Stand-in for AndroidX core's NotificationManagerCompat (outside code, served on Google's Maven repository, not Maven Central).
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts notifications through the framework's NotificationManager. */
public class NotificationManagerCompat {

  private final NotificationManager manager;

  private NotificationManagerCompat(NotificationManager manager) {
    this.manager = manager;
  }

  public static NotificationManagerCompat from(Context context) {
    return new NotificationManagerCompat(
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  public void notify(int id, Notification notification) {
    manager.notify(id, notification);
  }

  public void cancel(String tag, int id) {
    manager.cancel(tag, id);
  }
}
