// Device stand-in for the system's screen-capture grant (MediaProjection has no Robolectric shadow).
package shadows;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * The projection binder that the system's consent screen puts into its result; the platform's own
 * MediaProjection runs on top of it. Stopping it tells the projection's callback, as the system does.
 */
public final class DeviceProjection extends IMediaProjection.Stub {
    private IMediaProjectionCallback callback;
    private boolean stopped;
    private int taskId = -1;

    /** The result data of an allowed consent, carrying a fresh projection grant. */
    public static Intent consentData() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new DeviceProjection());
        return new Intent().putExtras(extras);
    }

    @Override public void start(IMediaProjectionCallback cb) { callback = cb; }

    @Override
    public void stop() throws RemoteException {
        if (stopped) return;
        stopped = true;
        if (callback != null) callback.onStop();
    }

    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback cb) { callback = cb; }
    @Override public void unregisterCallback(IMediaProjectionCallback cb) { if (callback == cb) callback = null; }
    @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return taskId; }
    @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
    @Override public void setTaskId(int id) { taskId = id; }
    @Override public boolean isValid() { return !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
