/*
 * Checks MainActivity through AppHarness: starting it must register exactly the listed method and
 * event channels, and a demo-state broadcast must become one event on the Dart event stream while
 * the activity lives and no further event once it has been destroyed.
 */
package com.lorvaren.jsd;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startRegistersTheFourMethodChannelsAndTheEventChannel() {
    AppHarness h = AppHarness.start();
    // Comparing the whole list as text means an added, dropped or renamed channel fails this test,
    // and so does any change in the order that channels() reports them.
    assertEquals("[com.lorvaren.jsd/capabilities, com.lorvaren.jsd/demo_mode, com.lorvaren.jsd/export, "
        + "com.lorvaren.jsd/export_events, com.lorvaren.jsd/toast]", h.dart().channels().toString());
  }

  @Test
  public void demoStateBroadcastReachesDartUntilTheActivityIsDestroyed() {
    AppHarness h = AppHarness.start();
    Intent state = new Intent("com.lorvaren.jsd.demo.BUBBLE_STATE").setPackage(h.activity.getPackageName())
        .putExtra("visible", false).putExtra("recording", false).putExtra("enabled", false);
    h.activity.sendBroadcast(state);
    h.deliver();
    Map<String, Object> expected = new HashMap<>();
    expected.put("type", "demo_state");
    expected.put("visible", false);
    expected.put("recording", false);
    expected.put("enabled", false);
    assertEquals(Arrays.asList(expected), h.events());

    h.destroy();
    h.activity.sendBroadcast(state);
    h.deliver();
    // Still one event: the second broadcast, sent after destroy(), produced nothing on the stream.
    assertEquals(1, h.events().size());
  }
}
