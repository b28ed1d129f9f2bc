/*
 * Drives the export channel's exportMockup and cancelExport calls through AppHarness, with
 * DeviceMedia registering each input video by path. setUp builds one argument map that every test
 * uses: input and output paths, two blank PNGs for the overlay and screen mask, a 400x800 output
 * and a nested screen rectangle. Each test then reads the harness's event list, where the last
 * event records the outcome: done with the uri, cancelled, or error. The channel call itself
 * returns the uri or fails with an error code.
 */
package mockup.export;

import static app.channel.AppChannelsTest.expectError;
import static com.lorvaren.jsd.AppHarness.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorvaren.jsd.AppHarness;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import shadows.DeviceMedia;

/** The export channel's exportMockup and cancelExport, run end to end through MockupExporter. */
@RunWith(RobolectricTestRunner.class)
public class MockupExportTest {
  /**
   * Channel name used both for the export calls and for the cancel dispatch.
   */
  private static final String EXPORT = "com.lorvaren.jsd/export";

  @Rule public TemporaryFolder dir = new TemporaryFolder();

  private AppHarness h;
  private File input;
  private File output;
  private Map<String, Object> args;

  @Before
  public void setUp() throws Exception {
    h = AppHarness.start();
    input = new File(dir.getRoot(), "recording.mp4");
    output = new File(dir.getRoot(), "mockup.mp4");
    // screenRectPx is its own nested map of x, y, width and height.
    args = args("inputVideoPath", input.getPath(), "outputVideoPath", output.getPath(), "profileId", "pixel",
        "overlayCachePath", png("frame.png"), "screenMaskPath", png("mask.png"), "outputWidth", 400,
        "outputHeight", 800, "screenRectPx", args("x", 10, "y", 20, "width", 180, "height", 360));
  }

  @Test
  public void exportSavesOneFramePerInputFrameAndReportsProgressThenDone() throws Exception {
    // Registered with 6 frames, which matches the six frame lines expected below.
    DeviceMedia.register(input.getPath(), 320, 640, 6);
    // Set out of range on purpose, so the clamp shows up in the exporter's log.
    args.put("frameScale", 9);

    // The device's MediaStore gives the test's first insert id 1.
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    Uri expected = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1");
    shadowOf(h.activity.getContentResolver()).registerOutputStream(expected, saved);

    String uri = (String) h.call(EXPORT, "exportMockup", args);

    assertEquals(expected.toString(), uri);
    // The MediaStore stream receives exactly the bytes of the finished output file.
    assertArrayEquals(Files.readAllBytes(output.toPath()), saved.toByteArray());
    // The device's encoder stand-in emits one line per frame it takes, with the frame's time.
    List<String> frames = new ArrayList<>();
    for (String line : saved.toString(StandardCharsets.US_ASCII).split("\n")) {
      if (line.startsWith("frame ")) {
        frames.add(line);
      }
    }
    // Frame n is stamped n times 1,000,000 / 30, truncated: frame 1 is 33333 and frame 5 is
    // 166666.
    assertEquals(List.of("frame 0", "frame 33333", "frame 66666", "frame 100000", "frame 133333", "frame 166666"),
        frames);
    List<Object> events = h.events();
    // The final event is done, carrying the same uri the call returned.
    assertEquals(Map.of("type", "done", "uri", uri), events.get(events.size() - 1));
    double last = -1;
    // Every earlier event must be progress, each strictly above the one before, starting against a
    // base of -1.
    for (Object event : events.subList(0, events.size() - 1)) {
      Map<?, ?> progress = (Map<?, ?>) event;
      assertEquals("progress", progress.get("type"));
      assertTrue(event.toString(), (Double) progress.get("progress") > last);
      last = (Double) progress.get("progress");
    }
    // The last progress value reported is exactly 1.0.
    assertEquals(1.0, last, 0);
    // The channel clamps frameScale to 0.25..2.5 before the exporter gets it.
    assertTrue(ShadowLog.getLogsForTag("MockupExporter").get(0).msg.contains("frame scale 2.5"));
  }

  @Test
  public void cancelExportStopsTheRunningExport() {
    // Far more frames than the cancel needs, so a slow main thread still catches the export running.
    DeviceMedia.register(input.getPath(), 320, 640, 20000);
    // The Dart side cancels once the first progress arrives, while the export is still running.
    h.onEvent = event -> {
      // getCancelled limits the cancel to one dispatch, even though progress keeps arriving until
      // the export stops.
      if ("progress".equals(((Map<?, ?>) event).get("type")) && !h.activity.getExporter().getCancelled()) {
        // The reply to cancelExport is dropped; the outcome is checked through the export call and
        // its events.
        h.dart().dispatch(EXPORT, new MethodCall("cancelExport", null), ignored());
      }
    };

    expectError("export_cancelled", () -> h.call(EXPORT, "exportMockup", args));

    List<Object> events = h.events();
    assertEquals(Map.of("type", "cancelled"), events.get(events.size() - 1));
    assertFalse("a cancelled export leaves no partial file", output.exists());
  }

  @Test
  public void unreadableInputFailsTheExport() throws Exception {
    // Three bytes hold no video, so the exporter finds no track.
    Files.write(input.toPath(), new byte[] {1, 2, 3});

    expectError("export_failed", () -> h.call(EXPORT, "exportMockup", args));

    Map<?, ?> error = (Map<?, ?>) h.events().get(h.events().size() - 1);
    assertEquals("error", error.get("type"));
    assertTrue(error.toString(), error.get("message").toString().contains("No video track"));
  }

  /**
   * Writes a blank 200x400 ARGB bitmap as a PNG and returns its path, for the overlay and mask
   * arguments.
   */
  private String png(String name) throws Exception {
    File file = new File(dir.getRoot(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  /**
   * A result that drops every reply, for calls whose answer the test does not check.
   */
  private static MethodChannel.Result ignored() {
    return new MethodChannel.Result() {
      @Override
      public void success(Object result) {}

      @Override
      public void error(String code, String message, Object details) {}

      @Override
      public void notImplemented() {}
    };
  }
}
