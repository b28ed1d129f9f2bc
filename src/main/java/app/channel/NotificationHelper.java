/*
 * Static wrappers around Android framework calls. They create and configure notification channels
 * for demo mode, export progress and saved exports, register the demo stop receiver, start the
 * demo foreground service, set autofill flags, and open an MP4 muxer. The channel setters each
 * change the passed channel object in place, so they take effect only when applied to the channel
 * object the caller goes on to use.
 */
package app.channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMuxer;
import android.view.View;
import android.view.ViewStructure;

import app.runner.DemoStopReceiver;

import com.lorvaren.jsd.MainActivity;

import io.flutter.embedding.android.FlutterView;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Static helpers that wrap Android framework calls.
 */
public abstract class NotificationHelper {

  public static NotificationChannel createDemoChannel() {
    // The demo channel id is fixed, and low importance means its notifications make no sound.
    return new NotificationChannel(
        "demo_mode",
        "Demo Mode",
        NotificationManager.IMPORTANCE_LOW);
  }

  public static void setDemoChannelDescription(
      NotificationChannel channel) {
    channel.setDescription(
        "Required to keep demo recording running");
  }

  public static NotificationChannel createExportProgressChannel(
      String channelId) {
    // Unlike the demo channel, the caller picks the id, so the same helper can serve any export
    // channel.
    return new NotificationChannel(channelId, "Export Progress",
        NotificationManager.IMPORTANCE_LOW);
  }

  public static void setExportProgressDescription(
      NotificationChannel channel) {
    channel.setDescription(
        "Shows progress of active exports");
  }

  public static NotificationChannel createExportSavedChannel(
      String channelId) {
    // High importance allows the saved notice to make sound and appear as a heads-up alert.
    return new NotificationChannel(channelId, "Export Saved",
        NotificationManager.IMPORTANCE_HIGH);
  }

  public static void setChannelShowBadge(NotificationChannel channel) {
    channel.setShowBadge(true);
  }

  public static void setExportFinishedDescription(
      NotificationChannel channel) {
    channel.setDescription(
        "Notifies when an export is finished");
  }

  public static void enableChannelVibration(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  public static void disableChannelVibration(NotificationChannel channel) {
    channel.enableVibration(false);
  }

  public static void clearChannelSound(NotificationChannel channel) {
    // Passing null for both sound and audio attributes leaves the channel silent.
    channel.setSound(null, null);
  }

  public static void registerStopReceiver(MainActivity activity,
      DemoStopReceiver receiver, IntentFilter filter) {
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the stop receiver.
    activity.registerReceiver(
        receiver,
        filter,
        Context.RECEIVER_NOT_EXPORTED);
  }

  public static void startDemoService(MainActivity activity, Intent intent) {
    // Android requires a service started this way to call startForeground soon after it starts, or
    // the system stops it.
    activity.startForegroundService(intent);
  }

  public static void setViewImportantForAutofill(FlutterView view) {
    view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
  }

  public static MediaMuxer createMediaMuxer(FileDescriptor descriptor)
      throws IOException {
    // The output is written as MPEG-4 to the open descriptor, and IOException reaches the caller
    // if the muxer cannot be created.
    return new MediaMuxer(descriptor,
        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
  }

  public static void setStructureAutofillType(ViewStructure structure) {
    structure.setAutofillType(View.AUTOFILL_TYPE_TEXT);
  }
}
