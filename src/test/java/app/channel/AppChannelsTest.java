/*
 * Robolectric tests that drive the app's toast, capabilities, export and demo-mode method channels
 * through AppHarness and check what each call returns, which error codes it raises and what it
 * starts or stores. Each test starts a fresh harness and calls a method by channel name with an
 * argument map. It then inspects the shadowed toasts, the intents of started services or the
 * shared preferences. expectError runs a call that must fail and compares the ChannelError code;
 * ExportChannelTest reuses it.
 */
package app.channel;

import static com.lorvaren.jsd.AppHarness.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvaren.jsd.AppHarness;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppChannelsTest {

  private static final String TOAST = "com.lorvaren.jsd/toast";
  private static final String DEMO = "com.lorvaren.jsd/demo_mode";

  /**
   * Reads the fill colour of the latest toast; the casts assume its view is a TextView with a
   * GradientDrawable background, so any other toast would throw ClassCastException here.
   */
  private static int toastBackground() {
    TextView view = (TextView) ShadowToast.getLatestToast().getView();
    return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
  }

  @Test
  public void toastShowsTheMessageInItsColoursAndIsCancelledAfterThreeSeconds() {
    AppHarness h = AppHarness.start();
    // The background is passed as a long because an opaque ARGB value exceeds Integer.MAX_VALUE;
    // it is compared below as the int with the same bits.
    assertNull(h.call(TOAST, "show", args("message", "Saved", "backgroundColor", 0xFF112233L,
        "textColor", Color.YELLOW)));
    h.deliver();
    Toast toast = ShadowToast.getLatestToast();
    TextView view = (TextView) toast.getView();
    assertEquals("Saved", view.getText().toString());
    assertEquals(Color.YELLOW, view.getCurrentTextColor());
    assertEquals(0xFF112233, toastBackground());
    // Idling 2900 ms and then 200 ms more brackets the three-second cancel: the toast is still up
    // at 2.9 s and cancelled by 3.1 s.
    h.idle(2900);
    assertFalse(shadowOf(toast).isCancelled());
    h.idle(200);
    assertTrue(shadowOf(toast).isCancelled());
  }

  @Test
  public void toastDropsABlankMessageAndFallsBackToTheNormalOrErrorColour() {
    AppHarness h = AppHarness.start();
    // A message of only spaces still returns null but shows no toast, so blank text is dropped
    // rather than rejected with an error.
    assertNull(h.call(TOAST, "show", args("message", "  ")));
    assertEquals(0, ShadowToast.shownToastCount());
    h.call(TOAST, "show", args("message", "Done"));
    // With no colour arguments the toast falls back to #323232 with white text; isError true
    // switches the background to #D32F2F.
    assertEquals(Color.parseColor("#323232"), toastBackground());
    assertEquals(Color.WHITE, ((TextView) ShadowToast.getLatestToast().getView()).getCurrentTextColor());
    h.call(TOAST, "show", args("message", "Failed", "isError", true));
    assertEquals(Color.parseColor("#D32F2F"), toastBackground());
  }

  @Test
  public void checkCapabilitiesAnswersTheDeviceCheck() {
    Map<?, ?> caps = (Map<?, ?>) AppHarness.start().call("com.lorvaren.jsd/capabilities", "checkCapabilities", null);
    // Only the presence of these keys is checked, not their values.
    assertTrue(caps.keySet().containsAll(Arrays.asList("canRecordHighQuality", "canExportHighQuality",
        "maxRecordResolution", "maxExportResolution", "deviceInfo")));
    // Only a check that ran to its end reports how it tested; the fallback after a throw has an "error" instead.
    assertEquals("mediacodec_capability_query", ((Map<?, ?>) caps.get("testDetails")).get("testMethod"));
  }

  @Test
  public void demoControlStartsTheServiceWithItsActionsAndAnswersFromItsState() {
    AppHarness h = AppHarness.start();
    // enable without exportConfigPath is refused with bad_args, even when audioMode is given.
    expectError("bad_args", () -> h.call(DEMO, "enable", args("audioMode", "none")));
    // Only the config path, duration and long edge are passed, so the asserts on audioMode "mic",
    // showBubble true and bubbleTheme "light" check the defaults the channel fills in.
    h.call(DEMO, "enable", args("exportConfigPath", "/data/cfg.json", "maxRecordingDurationMs", 60000,
        "recordMaxLongEdge", 1280));
    Intent enable = h.startedServices.get(0);
    assertEquals("com.lorvaren.jsd.demo.ENABLE", enable.getAction());
    assertEquals("/data/cfg.json", enable.getStringExtra("exportConfigPath"));
    assertEquals("mic", enable.getStringExtra("audioMode"));
    assertTrue(enable.getBooleanExtra("showBubble", false));
    // The intent must carry the duration as a long extra: getLongExtra returns the 0 default for
    // an int extra.
    assertEquals(60000L, enable.getLongExtra("maxRecordingDurationMs", 0));
    assertEquals(1280, enable.getIntExtra("recordMaxLongEdge", 0));
    assertEquals("light", enable.getStringExtra("bubbleTheme"));
    assertEquals(true, h.call(DEMO, "isEnabled", null));
    assertEquals(false, h.call(DEMO, "isRecording", null));
    // Each of these four calls starts the service again with its own action, in call order,
    // filling indexes 1 to 4 after the ENABLE intent.
    for (String method : Arrays.asList("showBubble", "dismissBubble", "stopRecording", "disable")) {
      h.call(DEMO, method, null);
    }
    assertEquals(Arrays.asList("com.lorvaren.jsd.demo.SHOW_BUBBLE", "com.lorvaren.jsd.demo.DISMISS_BUBBLE",
        "com.lorvaren.jsd.demo.STOP_RECORDING", "com.lorvaren.jsd.demo.DISABLE"),
        h.startedServices.subList(1, 5).stream().map(Intent::getAction).collect(Collectors.toList()));
    assertEquals(false, h.call(DEMO, "isBubbleVisible", null));
    assertEquals(false, h.call(DEMO, "isEnabled", null));
  }

  @Test
  public void recordingChargesListValidEntriesAndAckRemovesById() {
    AppHarness h = AppHarness.start();
    // Seeds five entries: the empty id and the zero duration are the ones the listing leaves out,
    // and the repeated id "a" stays as two entries.
    h.activity.getSharedPreferences("demo_recording_charges", Context.MODE_PRIVATE).edit().putString("pending",
        "[{\"id\":\"a\",\"durationMs\":5000},{\"id\":\"\",\"durationMs\":300},{\"id\":\"b\",\"durationMs\":0},"
        + "{\"id\":\"c\",\"durationMs\":7000},{\"id\":\"a\",\"durationMs\":1}]").commit();
    List<?> pending = (List<?>) h.call(DEMO, "pendingRecordingCharges", null);
    assertEquals("[{id=a, durationMs=5000}, {id=c, durationMs=7000}, {id=a, durationMs=1}]", pending.toString());
    // A missing id fails with INVALID_ARGS, a different code from the bad_args used by enable.
    expectError("INVALID_ARGS", () -> h.call(DEMO, "ackRecordingCharge", args()));
    // Acking "a" removes both entries with that id, leaving only "c" in the listing.
    assertNull(h.call(DEMO, "ackRecordingCharge", args("id", "a")));
    assertEquals("[{id=c, durationMs=7000}]", h.call(DEMO, "pendingRecordingCharges", null).toString());
  }

  @Test
  public void unknownMethodsAreNotImplementedOnEveryChannel() {
    AppHarness h = AppHarness.start();
    for (String channel : Arrays.asList(TOAST, "com.lorvaren.jsd/capabilities", "com.lorvaren.jsd/export", DEMO)) {
      expectError("MissingPluginException", () -> h.call(channel, "nope", null));
    }
  }

  /**
   * Passes only if call throws a ChannelError with this code; fail() raises an AssertionError,
   * which this catch does not take, so a call that returns normally fails the test.
   */
  public static void expectError(String code, Runnable call) {
    try {
      call.run();
      fail("expected " + code);
    } catch (AppHarness.ChannelError e) {
      assertEquals(code, e.code);
    }
  }
}
