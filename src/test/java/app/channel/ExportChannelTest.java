/*
 * Robolectric tests for the export channel: saving an image into MediaStore, opening and sharing a
 * video URI, the progress and export-saved notifications with their tap, action and dismiss
 * intents, and argument checks on exportMockup. Calls go through AppHarness. Results are read from
 * the shadowed content resolver, the notification manager and the harness's list of started
 * activities. Error cases use AppChannelsTest.expectError.
 */
package app.channel;

import static app.channel.AppChannelsTest.expectError;
import static com.lorvaren.jsd.AppHarness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorvaren.jsd.AppHarness;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ExportChannelTest {

  private static final String EXPORT = "com.lorvaren.jsd/export";
  /**
   * Used only as the uri argument; the tests check that it comes back unchanged in the started
   * intents.
   */
  private static final String VIDEO = "content://media/external/video/media/9";

  @Test
  public void saveImageToGalleryCopiesTheFileIntoMediaStoreImages() throws Exception {
    AppHarness h = AppHarness.start();
    File image = File.createTempFile("mockup", ".jpg");
    // Three bytes, so the length read back from the returned URI shows that the content was
    // copied.
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    ShadowContentResolver resolver = shadowOf(h.activity.getContentResolver());
    String saved = (String) h.call(EXPORT, "saveImageToGallery", args("inputPath", image.getPath()));
    // The saved string must be a content URI under external_primary images; it is the failure
    // message if the check fails.
    assertTrue(saved, saved.startsWith("content://media/external_primary/images/media/"));
    try (InputStream in = h.activity.getContentResolver().openInputStream(Uri.parse(saved))) {
      assertEquals(3, in.readAllBytes().length);
    }
    String name = resolver.getInsertStatements().get(0).getContentValues()
        .getAsString(MediaStore.Images.Media.DISPLAY_NAME);
    // The display name is not the temp file's own name (createTempFile puts digits straight after
    // the prefix); it must be mockup_ followed by digits and .jpg.
    assertTrue(name, name.matches("mockup_\\d+\\.jpg"));
    // The first update must set IS_PENDING to 0, which makes the inserted row visible to other
    // apps.
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.Images.Media.IS_PENDING));

    // Without inputPath the call fails with bad_args, while a path to a missing file passes that
    // check and fails later as save_failed.
    expectError("bad_args", () -> h.call(EXPORT, "saveImageToGallery", args("name", "x.png")));
    expectError("save_failed", () -> h.call(EXPORT, "saveImageToGallery", args("inputPath", "/missing.png")));
  }

  @Test
  public void openAndShareStartTheViewerAndTheChooser() {
    AppHarness h = AppHarness.start();
    // Both calls return null, and the started activities are then read in call order: the viewer
    // first, the chooser second.
    assertNull(h.call(EXPORT, "openVideo", args("uri", VIDEO)));
    assertNull(h.call(EXPORT, "shareVideo", args("uri", VIDEO)));
    Intent view = h.startedActivities.get(0);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(VIDEO, view.getDataString());
    assertEquals("video/*", view.getType());
    // shareVideo starts a chooser, so the SEND intent is the chooser's EXTRA_INTENT and carries
    // the URI as EXTRA_STREAM.
    Intent send = h.startedActivities.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(Uri.parse(VIDEO), send.getParcelableExtra(Intent.EXTRA_STREAM));
    // A missing argument map and an empty uri are both refused with bad_args.
    expectError("bad_args", () -> h.call(EXPORT, "openVideo", null));
    expectError("bad_args", () -> h.call(EXPORT, "shareVideo", args("uri", "")));
  }

  @Test
  public void notificationsShowProgressAndTheSavedExportWithItsActions() throws Exception {
    AppHarness h = AppHarness.start();
    NotificationManager nm = h.activity.getSystemService(NotificationManager.class);
    // The fraction is scaled to a whole percent on the bar: 0.42 shows as 42.
    h.call(EXPORT, "updateExportNotification", args("progress", 0.42));
    Notification progress = shadowOf(nm).getNotification(h.activity.getProgressNotificationId());
    assertEquals(42, shadowOf(progress).getProgress());

    expectError("bad_args", () -> h.call(EXPORT, "showExportCompletedNotification", null));
    h.call(EXPORT, "showExportCompletedNotification", args("uri", VIDEO));
    // The saved notification uses the id right after the progress notification's id.
    int id = h.activity.getProgressNotificationId() + 1;
    Notification saved = shadowOf(nm).getNotification(id);
    assertEquals("Export Saved", shadowOf(saved).getContentTitle());
    // Share is the second action, at index 1.
    assertEquals("Share", saved.actions[1].title);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(saved.getChannelId()).getImportance());
    // No interaction is reported before any of the notification's intents has been sent.
    assertEquals(false, h.call(EXPORT, "checkNotificationInteraction", null));

    // Open: the trampoline shows the video, cancels the notification and flags the interaction once.
    send(h, saved.contentIntent);
    Intent view = h.startedActivities.get(h.startedActivities.size() - 1);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertNull(shadowOf(nm).getNotification(id));
    assertEquals(true, h.call(EXPORT, "checkNotificationInteraction", null));
    // Reading the flag clears it, so the second check returns false.
    assertEquals(false, h.call(EXPORT, "checkNotificationInteraction", null));

    send(h, saved.actions[1].actionIntent);
    Intent chooser = h.startedActivities.get(h.startedActivities.size() - 1);
    assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    // The flag is cleared here so that the next true can only come from the dismiss intent.
    h.call(EXPORT, "clearNotificationInteraction", null);
    send(h, saved.deleteIntent);
    assertEquals(true, h.call(EXPORT, "checkNotificationInteraction", null));
  }

  @Test
  public void exportMockupRejectsMissingOrMalformedArguments() {
    AppHarness h = AppHarness.start();
    // Only the input path is given, so the other required arguments are missing and the call fails
    // with bad_args.
    expectError("bad_args", () -> h.call(EXPORT, "exportMockup", args("inputVideoPath", "/in.mp4")));
    // A screen rect entry that is not a number fails the cast, which the channel answers as "error".
    expectError("error", () -> h.call(EXPORT, "exportMockup", args("inputVideoPath", "/in.mp4",
        "outputVideoPath", "/out.mp4", "profileId", "p", "overlayCachePath", "/o.png", "screenMaskPath", "/m.png",
        "outputWidth", 720, "outputHeight", 1280, "screenRectPx", args("x", "0", "y", 0, "width", 1, "height", 1))));
    // cancelExport returns null even when no export is running.
    assertNull(h.call(EXPORT, "cancelExport", null));
  }

  /**
   * Sends the pending intent, then calls h.deliver() so the caller reads the started activities
   * only after delivery.
   */
  private static void send(AppHarness h, PendingIntent intent) throws PendingIntent.CanceledException {
    intent.send();
    h.deliver();
  }
}
