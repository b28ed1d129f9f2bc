/*
 * Runs a script of commands against an app started through AppHarness. It reads lines from the
 * file named by the script system property, or else from standard input, and prints events,
 * launched activities, replies and errors to standard output. run() owns the loop. step() splits a
 * line into a command, a method and JSON arguments; it handles wait, tap, consent and media itself
 * and sends anything else as a channel call. toMap and plain turn the JSON arguments into maps and
 * lists, and json formats the printed values.
 */
package com.lorvaren.jsd;

import com.lorvaren.jsd.demo.DemoDriverSupport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shadows.DeviceMedia;

/**
 * The run command's driver (not part of the plain test run): starts the app and plays the Dart
 * side from the lines of the file named by the "script" property, or of standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriver {

  @Test
  public void run() throws IOException {
    String script = System.getProperty("script");
    // An empty value, or one starting with "${", counts as unset, and input then falls back to
    // standard input.
    boolean fromFile = script != null && !script.isEmpty() && !script.startsWith("${");
    AppHarness h = AppHarness.start();
    h.onEvent = event -> System.out.println("event " + json(event));
    h.onActivity = intent -> System.out.println("activity " + (intent.getComponent() != null
        ? intent.getComponent().getClassName() : intent.getAction()));
    System.out.println("started " + h.dart().channels());
    try (BufferedReader in = new BufferedReader(fromFile
        ? new FileReader(script) : new InputStreamReader(System.in))) {
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        System.out.println("> " + line);
        // A failing line is reported and the loop goes on. deliver() runs after every line,
        // whether it failed or not.
        try {
          step(h, line);
        } catch (AppHarness.ChannelError e) {
          System.out.println("error " + e.getMessage());
        } catch (RuntimeException | JSONException e) {
          System.out.println("failed " + e);
        }
        h.deliver();
      }
    }
  }

  private static void step(AppHarness h, String line) throws JSONException {
    String[] parts = line.split("\\s+", 3);
    // rest is the whole text after the command word, so tap and consent receive all of it; "wait
    // 500" idles for 500.
    String rest = parts.length > 1 ? line.substring(parts[0].length()).trim() : "";
    switch (parts[0]) {
      case "wait":
        h.idle(Long.parseLong(rest));
        return;
      case "tap":
        DemoDriverSupport.tap(h, rest);
        return;
      case "consent":
        DemoDriverSupport.consent(h, rest.equals("allow"));
        return;
      case "media":
        String[] media = line.split("\\s+");
        // The media command takes four words: a name, WIDTHxHEIGHT, then an integer. For example,
        // "media clip 640x480 30" registers clip at 640 by 480 with 30.
        String[] size = media[2].split("x");
        DeviceMedia.register(media[1], Integer.parseInt(size[0]), Integer.parseInt(size[1]),
            Integer.parseInt(media[3]));
        return;
      default:
        // A channel named without its prefix is one of the app's.
        String channel = parts[0].contains("/") ? parts[0] : "com.lorvaren.jsd/" + parts[0];
        // Only a third word is parsed, and it must be a JSON object; without one the call sends
        // null arguments. A one-word line fails on parts[1] and is printed as failed.
        Map<String, Object> args = parts.length > 2 ? toMap(new JSONObject(parts[2])) : null;
        System.out.println("reply " + json(h.call(channel, parts[1], args)));
    }
  }

  /** Numbers keep the type JSON parsing gives (Integer, Long, Double), as Dart's codec sends them. */
  private static Map<String, Object> toMap(JSONObject o) throws JSONException {
    Map<String, Object> map = new HashMap<>();
    for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, plain(o.get(key)));
    }
    return map;
  }

  private static Object plain(Object v) throws JSONException {
    if (v instanceof JSONObject) {
      return toMap((JSONObject) v);
    }
    if (v instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) v).length(); i++) {
        list.add(plain(((JSONArray) v).get(i)));
      }
      return list;
    }
    // JSONObject.NULL becomes a plain null, so the handler sees nulls as it would from Dart.
    return v == JSONObject.NULL ? null : v;
  }

  private static String json(Object v) {
    if (v instanceof String) {
      // Strings are quoted so that a text reply stands apart from a number. Everything else goes
      // through wrap, which turns maps and collections into JSON.
      return JSONObject.quote((String) v);
    }
    return String.valueOf(JSONObject.wrap(v));
  }
}
