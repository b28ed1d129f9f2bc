// Device stand-in for MediaRecorder's file output (Robolectric's shadow only tracks settings and writes nothing).
package shadows;

import android.media.MediaRecorder;
import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * On stop, writes the output file as a video of the configured size with as many frames as the
 * recording lasted at its frame rate, so the export can read it like a real recording.
 */
@Implements(MediaRecorder.class)
public class ShadowFileMediaRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        long elapsedMs = SystemClock.uptimeMillis() - startedAt;
        int frames = (int) Math.max(1, elapsedMs * rate / 1000);
        DeviceMedia.register(getOutputPath(), getVideoWidth(), getVideoHeight(), frames);
    }
}
