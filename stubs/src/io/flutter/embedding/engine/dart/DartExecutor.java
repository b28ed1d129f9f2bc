// Stand-in for the Flutter embedding's DartExecutor (outside code, not served on Maven Central).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The engine's messenger. It keeps the handlers registered per channel; the Dart side's
 * stand-in sends calls with {@link #dispatch} and receives platform messages through
 * {@link #setDartListener}.
 */
public class DartExecutor implements BinaryMessenger {

  private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
  private final Map<String, Consumer<Object>> dartListeners = new ConcurrentHashMap<>();

  @Override
  public void setMessageHandler(String channel, MessageHandler handler) {
    handlers.put(channel, handler);
  }

  /** A message nobody listens to on the Dart side is dropped, as the engine drops it. */
  @Override
  public void send(String channel, Object message) {
    Consumer<Object> listener = dartListeners.get(channel);
    if (listener != null) {
      listener.accept(message);
    }
  }

  /** The channels that have a handler. */
  public Set<String> channels() {
    return new TreeSet<>(handlers.keySet());
  }

  /**
   * Sends a call from the Dart side. A channel without a handler answers notImplemented, which
   * the Dart side sees as a missing plugin. A second answer to one call throws, because the
   * engine accepts one reply per call.
   */
  public void dispatch(String channel, MethodCall call, MethodChannel.Result reply) {
    MessageHandler handler = handlers.get(channel);
    MethodChannel.Result once = new MethodChannel.Result() {
      private boolean done;

      private synchronized void claim() {
        if (done) {
          throw new IllegalStateException("Reply already submitted");
        }
        done = true;
      }

      @Override
      public void success(Object result) {
        claim();
        reply.success(result);
      }

      @Override
      public void error(String code, String message, Object details) {
        claim();
        reply.error(code, message, details);
      }

      @Override
      public void notImplemented() {
        claim();
        reply.notImplemented();
      }
    };
    if (handler == null) {
      once.notImplemented();
    } else {
      handler.onMessage(call, once);
    }
  }

  /** Routes the platform side's messages on a channel to the Dart side's stand-in. */
  public void setDartListener(String channel, Consumer<Object> listener) {
    dartListeners.put(channel, listener);
  }
}
