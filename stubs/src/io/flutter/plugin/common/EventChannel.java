// Stand-in for the Flutter embedding's EventChannel (outside code, not served on Maven Central).
package io.flutter.plugin.common;

/**
 * A named channel that streams events to the Dart side. The Dart side starts and stops the stream
 * with "listen" and "cancel" calls on the channel.
 */
public class EventChannel {

  /** Where the platform side puts events while the Dart side listens. */
  public interface EventSink {
    void success(Object event);
  }

  /** Starts and stops the platform side of the stream. */
  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, (call, reply) -> {
      if ("listen".equals(call.method)) {
        handler.onListen(call.arguments, event -> messenger.send(name, event));
        reply.success(null);
      } else if ("cancel".equals(call.method)) {
        handler.onCancel(call.arguments);
        reply.success(null);
      } else {
        reply.notImplemented();
      }
    });
  }
}
