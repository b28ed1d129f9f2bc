// Device stand-in for MediaExtractor's sample times and flags (Robolectric's shadow keeps sample bytes only).
package shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/** Samples of a track with a frame rate are spaced one frame apart; every sample is a sync sample. */
@Implements(MediaExtractor.class)
public class DeviceExtractor extends ShadowMediaExtractor {
    private int sample;

    @Implementation
    @Override
    protected void selectTrack(int index) {
        super.selectTrack(index);
        sample = 0;
    }

    @Implementation
    @Override
    protected boolean advance() {
        boolean more = super.advance();
        if (more) {
            sample++;
        }
        return more;
    }

    @Implementation
    protected long getSampleTime() {
        MediaFormat format = getTrackFormat(getSampleTrackIndex());
        return format.containsKey(MediaFormat.KEY_FRAME_RATE)
            ? sample * 1_000_000L / format.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
    }

    @Implementation
    protected int getSampleFlags() {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }
}
