/*
 * Cancels the given Toast when run, so it can be posted with a delay to hide a toast before its
 * normal duration ends.
 */
package app.channel;

import android.widget.Toast;

/**
 * Runnable that cancels a Toast.
 */
public final class CancelToastTask implements Runnable {

  public final Toast toast;
  public final int mode;

  public CancelToastTask(Toast toast, int mode) {
    this.toast = toast;
    this.mode = mode;
  }

  @Override
  public void run() {
    toast.cancel();
  }
}
