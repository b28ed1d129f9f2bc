package com.lorvaren.jsd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.lorvaren.jsd.demo.DemoModeService;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the host under Robolectric: starts MainActivity, sends the Dart side's calls by channel
 * name, and delivers started services and activities as Android would.
 */
public final class AppHarness {

  public static final String EVENTS = "com.lorvaren.jsd/export_events";

  /** A result.error (or notImplemented, as the Dart side's MissingPluginException). */
  public static final class ChannelError extends RuntimeException {
    public final String code;
    public final Object details;

    ChannelError(String code, String message, Object details) {
      super(code + ": " + message);
      this.code = code;
      this.details = details;
    }
  }

  public final MainActivity activity;
  /** Every activity intent started so far, in order, delivered or not. */
  public final List<Intent> startedActivities = new ArrayList<>();
  /** Every service intent started so far, in order. */
  public final List<Intent> startedServices = new ArrayList<>();
  public long timeoutMs = 120_000;
  public Consumer<Object> onEvent;
  public Consumer<Intent> onActivity;

  private final DartExecutor dart;
  private final List<Object> events = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  private final ActivityController<MainActivity> main;
  private int startId;

  private AppHarness(ActivityController<MainActivity> main) {
    this.main = main;
    activity = main.get();
    dart = activity.getFlutterEngine().getDartExecutor();
    dart.setDartListener(EVENTS, event -> {
      events.add(event);
      if (onEvent != null) {
        onEvent.accept(event);
      }
    });
    // The Dart side listens on the event stream from its start.
    call(EVENTS, "listen", null);
  }

  public static AppHarness start() {
    // Each start is a fresh process: no demo state is left from an earlier test in this JVM.
    DemoModeService.demoEnabled = false;
    DemoModeService.instance = null;
    return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** Call arguments from key, value pairs. */
  public static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  public DartExecutor dart() {
    return dart;
  }

  public List<Object> events() {
    return events;
  }

  /** Sends a call and waits for its answer: the success value, or a ChannelError. */
  public Object call(String channel, String method, Map<String, ?> args) {
    Object[] reply = new Object[3];
    AtomicInteger state = new AtomicInteger(); // 0 waiting, 1 answered, 2 failed
    dart.dispatch(channel, new MethodCall(method, args), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply[0] = result;
        state.set(1);
      }

      @Override
      public void error(String code, String message, Object details) {
        reply[0] = code;
        reply[1] = message;
        reply[2] = details;
        state.set(2);
      }

      @Override
      public void notImplemented() {
        error("MissingPluginException",
            "No implementation found for method " + method + " on channel " + channel, null);
      }
    });
    long deadline = System.currentTimeMillis() + timeoutMs;
    // Replies are posted to the main looper, which only this thread runs; workers need real time.
    while (true) {
      deliver();
      if (state.get() != 0) {
        break;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("no reply to " + channel + " " + method);
      }
      sleep(2);
    }
    if (state.get() == 2) {
      throw new ChannelError((String) reply[0], (String) reply[1], reply[2]);
    }
    return reply[0];
  }

  /** Ends MainActivity as Android does when its task goes away. */
  public void destroy() {
    main.pause().stop().destroy();
  }

  /** Runs the main looper and delivers started services and activities until none are left. */
  public void deliver() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    boolean any = true;
    while (any) {
      any = false;
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      while ((intent = app.getNextStoppedService()) != null) {
        any = true;
        stopService(intent);
      }
      while ((intent = app.getNextStartedService()) != null) {
        any = true;
        startService(intent);
      }
      while ((intent = app.getNextStartedActivity()) != null) {
        any = true;
        startActivity(intent);
      }
      for (Class<?> type : new ArrayList<>(services.keySet())) {
        if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
          services.remove(type).destroy();
          any = true;
        }
      }
      for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
        if (c.get().isFinishing()) {
          activities.remove(c);
          c.pause().stop().destroy();
          any = true;
        }
      }
    }
  }

  /** Lets time pass on the main looper in 10 ms steps, giving workers a little real time too. */
  public void idle(long ms) {
    for (long t = 0; t < ms; t += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
      deliver();
      sleep(1);
    }
    deliver();
  }

  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    ServiceController<?> c = services.get(type);
    return c == null ? null : (T) c.get();
  }

  /** The newest live activity of a type that the app started, or null. */
  public <T extends Activity> T activity(Class<T> type) {
    for (int i = activities.size() - 1; i >= 0; i--) {
      Activity a = activities.get(i).get();
      if (type.isInstance(a)) {
        return type.cast(a);
      }
    }
    return null;
  }

  private void startService(Intent intent) {
    startedServices.add(intent);
    Class<? extends Service> type = componentClass(intent, Service.class);
    ServiceController<? extends Service> c = services.get(type);
    if (c == null) {
      c = Robolectric.buildService(type, intent).create();
      services.put(type, c);
    }
    c.withIntent(intent).startCommand(0, ++startId);
  }

  private void stopService(Intent intent) {
    ServiceController<?> c = services.remove(componentClass(intent, Service.class));
    if (c != null) {
      c.destroy();
    }
  }

  /** Intents for this app's activities are delivered; others (viewers, choosers) are only kept. */
  private void startActivity(Intent intent) {
    startedActivities.add(intent);
    if (onActivity != null) {
      onActivity.accept(intent);
    }
    if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
      return;
    }
    Class<? extends Activity> type = componentClass(intent, Activity.class);
    if (type == MainActivity.class) {
      main.newIntent(intent);
      return;
    }
    activities.add(Robolectric.buildActivity(type, intent).setup());
  }

  private static <T> Class<? extends T> componentClass(Intent intent, Class<T> base) {
    try {
      return Class.forName(intent.getComponent().getClassName()).asSubclass(base);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
