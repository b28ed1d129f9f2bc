package capability;

import app.channel.ReplyErrorTask;
import app.channel.ReplySuccessTask;

import com.lorvaren.jsd.MainActivity;

import device.DeviceUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Runs the device capability check on a worker thread and answers the channel call on the main
 * thread. kind is the call site's case number (11 for the capability channel), its only case.
 */
public final class CapabilityCheckTask implements Runnable {

  private final MainActivity activity;
  private final MethodChannel.Result result;

  public CapabilityCheckTask(int kind, MainActivity activity, MethodChannel.Result result) {
    this.activity = activity;
    this.result = result;
  }

  @Override
  public void run() {
    try {
      Map<String, Object> capabilities = DeviceUtils.checkDeviceCapabilities();
      activity.mainHandler.post(new ReplySuccessTask(result, capabilities, 0));
    } catch (Throwable e) {
      activity.mainHandler.post(new ReplyErrorTask(result, e, 0));
    }
  }
}
