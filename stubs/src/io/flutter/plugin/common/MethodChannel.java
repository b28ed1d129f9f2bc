// Stand-in for the Flutter embedding's MethodChannel (outside code, not served on Maven Central).
package io.flutter.plugin.common;

import android.util.Log;

/** A named channel on which the Dart side calls platform methods. */
public class MethodChannel {

  /** The answer to one call; exactly one of its methods is used per call. */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  /** Handles the calls arriving on a channel. */
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /**
   * Registers the handler on the messenger. A RuntimeException thrown by the handler is answered
   * as an error with code "error", so the Dart side is never left waiting.
   */
  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, (call, reply) -> {
      try {
        handler.onMethodCall(call, reply);
      } catch (RuntimeException e) {
        reply.error("error", e.getMessage(), Log.getStackTraceString(e));
      }
    });
  }
}
