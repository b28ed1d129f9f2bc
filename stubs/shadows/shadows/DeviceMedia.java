// Device stand-in for a recorded video file and the codec surfaces that carry its frames (no real media stack under Robolectric).
package shadows;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.view.Surface;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registers short videos for Robolectric's MediaExtractor and hands rendered frames on: a frame
 * swapped on an encoder's input surface becomes one encoder input, as a device's encoder takes it
 * from its surface. Frames carry no pixels here (nothing renders), so an encoded frame is the line
 * "frame TIME_US".
 */
public final class DeviceMedia {
    private static final String VIDEO_MIME = "video/avc";
    private static final int FRAME_RATE = 30;
    /** Every sample of a registered video has this size, the decoder's input buffer size. */
    private static final int SAMPLE_SIZE = 64;

    /** Encoder input surfaces and their codec. */
    static final Map<Surface, MediaCodec> inputs = Collections.synchronizedMap(new WeakHashMap<>());
    /** EGL window surfaces and their native window; EGLSurface handles compare equal here, hence identity. */
    static final Map<EGLSurface, Object> windows = Collections.synchronizedMap(new IdentityHashMap<>());
    /** The presentation time last set for an EGL surface, in nanoseconds. */
    static final Map<EGLSurface, Long> times = Collections.synchronizedMap(new IdentityHashMap<>());

    private DeviceMedia() {}

    /**
     * Puts a video of FRAME_COUNT frames of WIDTH x HEIGHT at PATH, 30 frames a second, with a
     * short audio track: the file itself, and its tracks for MediaExtractor.
     */
    public static void register(String path, int width, int height, int frameCount) {
        byte[] video = new byte[frameCount * SAMPLE_SIZE];
        for (int i = 0; i < frameCount; i++) {
            byte[] label = ("sample " + i).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(label, 0, video, i * SAMPLE_SIZE, label.length);
        }
        MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        videoFormat.setLong(MediaFormat.KEY_DURATION, frameCount * 1_000_000L / FRAME_RATE);
        byte[] audio = "audio\n".getBytes(StandardCharsets.US_ASCII);
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        DataSource source = DataSource.toDataSource(path);
        // A file written again at the same path replaces the earlier recording's tracks.
        Map<DataSource, ?> tracks = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
        tracks.remove(source);
        ShadowMediaExtractor.addTrack(source, videoFormat, video);
        ShadowMediaExtractor.addTrack(source, audioFormat, audio);
        // Robolectric's extractor cuts samples at the reader's buffer size, so the decoder's input
        // buffers are one sample long. Decoding copies a sample to the output buffer.
        ShadowMediaCodec.addDecoder(VIDEO_MIME,
            new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE, (in, out) -> out.put(in)));
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), video);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + path, e);
        }
    }

    /** A frame swapped on an EGL surface reaches the encoder behind its window, if any. */
    static void swapped(EGLSurface surface) {
        Object window = windows.get(surface);
        MediaCodec codec = window == null ? null : inputs.get(window);
        if (codec == null) {
            return;
        }
        Long ns = times.get(surface);
        long timeUs = ns == null ? 0 : ns / 1000;
        feed(codec, ("frame " + timeUs + "\n").getBytes(StandardCharsets.US_ASCII), timeUs, 0);
    }

    static void feed(MediaCodec codec, byte[] data, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(1_000_000);
        if (index < 0) {
            throw new IllegalStateException("the encoder took no more input");
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        buffer.put(data);
        codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
    }
}
