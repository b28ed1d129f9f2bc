// Stand-in for AndroidX core's NotificationCompat (outside code, served on Google's Maven repository, not Maven Central).
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Builds notifications on the framework builder. */
public class NotificationCompat {

  public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
  public static final int DEFAULT_ALL = Notification.DEFAULT_ALL;

  /** The expanded text style; it is the only style callers set, so no common style type is needed. */
  public static class BigTextStyle {
    private CharSequence bigText;

    public BigTextStyle bigText(CharSequence text) {
      bigText = text;
      return this;
    }
  }

  /** Needs channels, so Android 8.0 or later. Priority and defaults use the framework's older setters. */
  @SuppressWarnings("deprecation")
  public static class Builder {
    private final Notification.Builder builder;

    public Builder(Context context, String channelId) {
      builder = new Notification.Builder(context, channelId);
    }

    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setContentText(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    public Builder setStyle(BigTextStyle style) {
      builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
      return this;
    }

    public Builder setPriority(int priority) {
      builder.setPriority(priority);
      return this;
    }

    public Builder setDefaults(int defaults) {
      builder.setDefaults(defaults);
      return this;
    }

    public Builder setContentIntent(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    public Builder setDeleteIntent(PendingIntent intent) {
      builder.setDeleteIntent(intent);
      return this;
    }

    public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
      builder.addAction(icon, title, intent);
      return this;
    }

    public Builder setOngoing(boolean ongoing) {
      builder.setOngoing(ongoing);
      return this;
    }

    public Builder setProgress(int max, int progress, boolean indeterminate) {
      builder.setProgress(max, progress, indeterminate);
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }
}
