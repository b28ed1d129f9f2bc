/*
 * Connects a Flutter event channel to the activity by storing the sink when a listener attaches
 * and clearing it on cancel.
 */
package app.channel;

import com.lorvaren.jsd.MainActivity;

import io.flutter.plugin.common.EventChannel;

/**
 * Keeps the activity's event sink while a listener is attached.
 */
public final class EventStreamHandler
    implements EventChannel.StreamHandler {

  public final MainActivity activity;

  public EventStreamHandler(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink sink) {
    activity.eventSink = sink;
  }

  @Override
  public void onCancel(Object arguments) {
    // Code reading activity.eventSink must expect null once the listener detaches.
    activity.eventSink = null;
  }
}
