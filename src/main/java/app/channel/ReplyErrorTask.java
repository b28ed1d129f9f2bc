/*
 * Reports a Throwable to a waiting Flutter method-channel result. Mode 0 gives the code
 * "capability_check_failed", and any other mode gives "save_failed".
 */
package app.channel;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a pending method-channel result with an error.
 */
public final class ReplyErrorTask implements Runnable {

  public final MethodChannel.Result result;
  public final Throwable error;
  public final int mode;

  public ReplyErrorTask(MethodChannel.Result result, Throwable error, int mode) {
    this.result = result;
    this.error = error;
    this.mode = mode;
  }

  @Override
  public void run() {
    if (mode == 0) {
      String msg = error.getMessage();
      // A null exception message falls back to a fixed text, and the full stack trace goes in the
      // details field.
      result.error(
          "capability_check_failed",
          msg != null ? msg : "Unknown error during capability check",
          Log.getStackTraceString(error));
    }
    else {
      String msg = error.getMessage();
      // Here a null message falls back to toString, which for a Throwable without a message is
      // just its class name.
      result.error(
          "save_failed",
          msg != null ? msg : error.toString(),
          Log.getStackTraceString(error));
    }
  }


}
