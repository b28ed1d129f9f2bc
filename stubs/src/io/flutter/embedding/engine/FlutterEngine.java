// Stand-in for the Flutter embedding's FlutterEngine (outside code, not served on Maven Central).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Holds the messenger that the activity's channels are registered on. */
public class FlutterEngine {

  private final DartExecutor dartExecutor = new DartExecutor();

  public FlutterEngine(Context context) {
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
