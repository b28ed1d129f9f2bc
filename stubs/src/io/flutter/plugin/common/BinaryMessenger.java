// Stand-in for the Flutter embedding's BinaryMessenger (outside code, not served on Maven Central).
package io.flutter.plugin.common;

/**
 * Carries messages between the platform side and the Dart side by channel name. The stand-in
 * passes messages as objects, so no codec sits between the two sides.
 */
public interface BinaryMessenger {

  /** Answers one message that the Dart side sent on a channel. */
  interface MessageHandler {
    void onMessage(MethodCall message, MethodChannel.Result reply);
  }

  /** Registers the handler for a channel, replacing any earlier one. */
  void setMessageHandler(String channel, MessageHandler handler);

  /** Sends a message from the platform side to whatever listens on the Dart side. */
  void send(String channel, Object message);
}
