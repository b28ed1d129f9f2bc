// Stand-in for the Flutter embedding's MethodCall (outside code, not served on Maven Central).
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments, as the Dart side sends it on a method channel. */
public final class MethodCall {

  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /**
   * Reads one entry of map arguments; arguments that are not a map throw ClassCastException. The
   * value is cast unchecked, like the embedding does, so a wrong type surfaces where the caller
   * uses it.
   */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
  }
}
