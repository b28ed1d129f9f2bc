/*
 * Delivers a value to a pending method-channel result.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a pending method-channel result with a value.
 */
public final class ReplySuccessTask implements Runnable {

  public final MethodChannel.Result result;
  public final Object value;
  public final int mode;

  public ReplySuccessTask(MethodChannel.Result result, Object value, int mode) {
    this.result = result;
    this.value = value;
    this.mode = mode;
  }

  @Override
  public void run() {
    // For any nonzero mode, an IllegalStateException thrown by success is swallowed so the task
    // ends quietly.
    if (mode != 0) {
      try {
        result.success(value);
      } catch (IllegalStateException e) {
        // ignored
      }
    }
    else {
      // Mode 0 has no guard, so any exception from success propagates to whoever runs the task.
      result.success(value);
    }
  }


}
