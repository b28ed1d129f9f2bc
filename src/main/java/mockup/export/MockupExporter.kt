/*
 * Turns a recorded video into one showing the device mockup, then copies the result into the
 * shared Movies collection. The video track is decoded onto a SurfaceTexture bound to an external
 * texture. Each frame is composed with TextureRenderer into an EGL window surface that is the
 * encoder's input, and the encoder's output is muxed into the output file. Job owns every codec,
 * GL and muxer object of one run, and its start calls must keep their order: encoder, then GL,
 * then textures and renderer, then decoder and muxer. The audio samples are copied unchanged after
 * the video. Every wait checks [cancelled] and the thread's interrupt flag.
 */
package mockup.export

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Log
import android.view.Surface
import app.channel.NotificationHelper
import app.render.GlShaders
import app.render.NormalizedRectF
import app.render.ScreenRect
import app.render.TextureRenderer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Turns a screen recording into a video of the device mockup: every decoded frame is drawn into the
 * mockup's screen and encoded again. One instance runs one export; cancelExport flips [cancelled]
 * from the main thread while the export runs on a worker, and demo mode's Cancel Export interrupts
 * that worker.
 */
class MockupExporter(private val context: Context) {
    /**
     * Volatile so the export thread's checkCancelled sees a write made on the main thread. Nothing
     * in this class sets it back to false.
     */
    @Volatile
    var cancelled: Boolean = false

    /**
     * Decodes [inputVideoPath] into a SurfaceTexture, composes each frame with TextureRenderer on
     * the encoder's input surface, muxes the result into [outputVideoPath] (with the input's audio
     * when [includeAudio]) and saves it into MediaStore. Returns the saved video's uri.
     * [backgroundGradient] and [isVideoToVideoExport] come from the demo-mode caller, which passes
     * no gradient; every export here reads a video, so neither changes the pipeline.
     */
    fun exportVideo(
        inputVideoPath: String,
        outputVideoPath: String,
        profileId: String,
        overlayCachePath: String,
        screenMaskPath: String,
        outputWidth: Int?,
        outputHeight: Int?,
        screenRect: ScreenRect,
        padding: NormalizedRectF,
        frameScale: Float,
        videoFitMode: String,
        videoBackgroundMode: String,
        backgroundMode: String,
        includeBackground: Boolean,
        backgroundColorArgb: Long?,
        customVideoBackgroundColorArgb: Long? = null,
        targetBitrate: Int? = null,
        includeAudio: Boolean = true,
        progressCallback: ((Float) -> Unit)? = null,
        backgroundGradient: List<Long>? = null,
        isVideoToVideoExport: Boolean = false,
    ): String {
        // Deleted again if anything below throws.
        val output = File(outputVideoPath)
        // Built before the try so that the finally block can release whatever was started before a
        // failure.
        val job = Job(
            progressCallback,
            Style(includeBackground, backgroundMode, backgroundColorArgb, videoBackgroundMode, customVideoBackgroundColorArgb),
        )
        try {
            // openTrack throws if the extractor cannot read the file; null means the file has no
            // video track.
            val video = openTrack(inputVideoPath, "video/")
                ?: throw IOException("No video track in $inputVideoPath")
            job.video = video
            val format = video.format
            val videoWidth = format.getInteger(MediaFormat.KEY_WIDTH)
            val videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
            job.videoWidth = videoWidth
            job.videoHeight = videoHeight
            // A duration of 0 turns progress reporting off, because reportProgress returns early.
            job.durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            // Encoders need even sizes; the video's own size stands in for a missing output size.
            val width = ((outputWidth ?: videoWidth) / 2 * 2).coerceAtLeast(2)
            // Example: a requested 1081x1921 becomes 1080x1920. A width of 1 halves to 0 and is
            // raised to 2.
            val height = ((outputHeight ?: videoHeight) / 2 * 2).coerceAtLeast(2)
            // Containers store the frame rate as an int or a float; 30 stands in when it is absent.
            val frameRate = runCatching { format.getInteger(MediaFormat.KEY_FRAME_RATE) }
                .recoverCatching { format.getFloat(MediaFormat.KEY_FRAME_RATE).toInt() }
                .getOrDefault(30).coerceAtLeast(1)
            // Opened with a second extractor of its own. Null when audio is off or the file has
            // none, and then startMuxer adds no audio track.
            job.audio = if (includeAudio) openTrack(inputVideoPath, "audio/") else null
            Log.i(
                TAG,
                "Export ${videoWidth}x$videoHeight to ${width}x$height, frame scale $frameScale, fit $videoFitMode, " +
                    "audio ${job.audio != null}",
            )

            // Must come first: startGl builds its window surface on the encoder's input surface.
            job.startEncoder(width, height, frameRate, targetBitrate ?: DEFAULT_BITRATE)
            // Leaves the context current on this thread, which the texture uploads, the renderer
            // and every later frame depend on. run must therefore stay on the calling thread.
            job.startGl()
            // Each decode throws IOException when the file cannot be read, and the catch below
            // then deletes the output.
            val overlay = decodeBitmap(overlayCachePath, "mockup overlay")
            val mask = decodeBitmap(screenMaskPath, "screen mask")
            // Kept on the job so that release can delete it. The mask's id is reached later only
            // through the renderer's maskTextureId.
            job.overlayTexture = uploadTexture(overlay)
            job.renderer = TextureRenderer(
                job.oesTexture, 0, uploadTexture(mask), width, height, overlay.width, overlay.height, frameScale,
                screenRect, videoWidth, videoHeight, padding, videoFitMode, profileId, overlayCachePath, null,
            )
            // GLUtils.texImage2D has already copied the pixels into GL, so the bitmaps are no
            // longer needed.
            overlay.recycle()
            mask.recycle()
            // Runs once the renderer exists and the context is current. release pairs it with
            // GlShaders.release.
            GlShaders.setUp(job.renderer!!, videoWidth, videoHeight)
            // Has to follow startGl, because the decoder's SurfaceTexture wraps oesTexture.
            job.startDecoder(format)
            // "rw" creates the file if needed, and setLength(0) drops any bytes left by an earlier
            // file at the same path.
            job.muxerFile = RandomAccessFile(output, "rw").also { it.setLength(0) }
            // Created but not started. startMuxer starts it once the encoder reports its output
            // format.
            job.muxer = NotificationHelper.createMediaMuxer(job.muxerFile!!.fd)
            // Blocks until the encoder signals its end, the export is cancelled, or a step fails.
            job.run()
        } catch (e: Throwable) {
            // A half-written file is no playable video, so it is not left behind.
            output.delete()
            // Rethrown, so a cancellation reaches the caller as a CancellationException.
            throw e
        } finally {
            // Runs before saveToGallery on success and after the catch on failure.
            job.release()
        }
        // Sent explicitly, since reportProgress can stop short of 1 when the last frame's time
        // falls before the stated duration.
        progressCallback?.invoke(1f)
        // The local file at outputVideoPath is kept; the gallery gets a copy.
        return saveToGallery(output)
    }

    /** A MediaExtractor with one track selected. */
    private class Track(val extractor: MediaExtractor, val format: MediaFormat)

    /** Each track gets its own extractor, so video and audio can be read at their own pace. */
    private fun openTrack(path: String, mimePrefix: String): Track? {
        /**
         * A new extractor on each call. It is handed to the Track on a match and released on every
         * other path.
         */
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            // The first track whose mime starts with the prefix wins. A track without a mime
            // string is skipped.
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
                    extractor.selectTrack(i)
                    return Track(extractor, format)
                }
            }
        } catch (e: Exception) {
            // Released before rethrowing, because no Track will own it.
            extractor.release()
            throw e
        }
        /**
         * No track matched the prefix.
         */
        extractor.release()
        return null
    }

    /**
     * BitmapFactory.decodeFile returns null for a missing or undecodable file. That null becomes
     * an IOException naming [what].
     */
    private fun decodeBitmap(path: String, what: String): Bitmap =
        BitmapFactory.decodeFile(path) ?: throw IOException("Cannot read the $what at $path")

    /**
     * Uploads level 0 in the bitmap's own pixel format.
     */
    private fun uploadTexture(bitmap: Bitmap): Int {
        val id = newTexture(GLES20.GL_TEXTURE_2D)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        // Unbinding keeps later texture parameter calls from landing on this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return id
    }

    /** A linear, edge-clamped texture, left bound to [target]. */
    private fun newTexture(target: Int): Int {
        // Used both for 2D textures and for the external OES texture. The OES target accepts only
        // these linear filters and clamp-to-edge wrapping.
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return ids[0]
    }

    /** Copies the finished file into the shared Movies collection, so it shows in the gallery. */
    private fun saveToGallery(file: File): String {
        // Name, type and, from API 29, folder and pending flag go into one insert. The bytes are
        // streamed in afterwards.
        val resolver = context.contentResolver
        // RELATIVE_PATH and IS_PENDING exist only from API 29 (Q).
        val pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val values = ContentValues()
        // The gallery name is the output file's own name, so it comes from outputVideoPath.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        if (pending) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            // Other apps do not see the entry until its bytes are complete.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // Null here means MediaStore created no row, so there is nothing to clean up.
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore refused the video")
        try {
            // A null stream throws inside the try, so the empty row is deleted.
            val out = resolver.openOutputStream(uri) ?: throw IOException("Cannot write $uri")
            // use closes both streams, even when the copy throws.
            out.use { sink -> file.inputStream().use { it.copyTo(sink) } }
            if (pending) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                // Clearing the flag is what makes the video visible to other apps.
                resolver.update(uri, values, null, null)
            }
        } catch (e: Exception) {
            // Removes the row, so a failed copy leaves no broken entry in the gallery.
            resolver.delete(uri, null, null)
            throw e
        }
        // A content uri string, not a file path.
        return uri.toString()
    }

    /**
     * The background choices, read again for every composed frame.
     */
    private class Style(
        val includeBackground: Boolean,
        val backgroundMode: String,
        val backgroundColorArgb: Long?,
        val videoBackgroundMode: String,
        val customVideoBackgroundColorArgb: Long?,
    )

    /** The codecs, GL objects and muxer of one export, released together whatever the outcome. */
    private inner class Job(val progressCallback: ((Float) -> Unit)?, val style: Style) {
        /**
         * Its extractor feeds the decoder's input buffers in run.
         */
        var video: Track? = null
        var audio: Track? = null
        var durationUs = 0L
        /**
         * The video's own size, used as the viewport when the frame is copied into
         * copyFramebuffer.
         */
        var videoWidth = 0
        var videoHeight = 0
        var encoder: MediaCodec? = null
        var encoderSurface: Surface? = null
        var decoder: MediaCodec? = null
        var decoderSurface: Surface? = null
        var surfaceTexture: SurfaceTexture? = null
        var frameThread: HandlerThread? = null
        /**
         * One permit per frame-available callback. renderFrame takes one before latching each
         * frame.
         */
        val frames = Semaphore(0)
        var display: EGLDisplay? = null
        var eglContext: EGLContext? = null
        var eglSurface: EGLSurface? = null
        /**
         * The external texture that the decoder's SurfaceTexture writes into. The renderer samples
         * it through drawOesTexture.
         */
        var oesTexture = 0
        var overlayTexture = 0
        var renderer: TextureRenderer? = null
        var muxerFile: RandomAccessFile? = null
        var muxer: MediaMuxer? = null
        /**
         * Stays false until startMuxer runs. Encoded data arriving before then is an error in
         * drainEncoder.
         */
        var muxerStarted = false
        /**
         * Stay -1 until startMuxer adds the tracks. audioTrack stays -1 when there is no audio.
         */
        var videoTrack = -1
        var audioTrack = -1
        /**
         * Starting at -1 makes the first frame report. Example: time 0 gives 0 - (-1) = 1, which
         * is at least 0.01.
         */
        var lastProgress = -1f
        /**
         * Shared by decoder and encoder dequeues. run reads the decoder's values before
         * drainEncoder overwrites them, and both run on one thread.
         */
        val info = MediaCodec.BufferInfo()
        /**
         * The SurfaceTexture transform of the current frame. renderFrame fills it and renderVideo
         * passes it to drawOesTexture.
         */
        val matrix = FloatArray(16)

        fun startEncoder(width: Int, height: Int, frameRate: Int, bitrate: Int) {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            // Surface input: frames arrive through the EGL window surface, not through byte
            // buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            // One key frame per second of video.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // Stored before configure, so release frees the codec even if configure or start
            // throws.
            encoder = codec
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // MediaCodec allows createInputSurface only between configure and start.
            encoderSurface = codec.createInputSurface()
            codec.start()
        }

        /** An ES 2 context whose window surface is the encoder's input, marked recordable. */
        fun startGl() {
            val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // The two int slots receive the major and minor EGL version.
            if (dpy == null || dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, version, 0, version, 1)) {
                throw RuntimeException("EGL display unavailable")
            }
            display = dpy
            // 8-bit RGBA, ES 2, and the recordable flag the encoder's surface needs.
            val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            // Asks for one config. If none matches, configs[0] stays null and the next line
            // throws.
            EGL14.eglChooseConfig(dpy, attributes, 0, configs, 0, 1, count, 0)
            val config = configs[0] ?: throw RuntimeException("No recordable EGL config")
            eglContext = EGL14.eglCreateContext(
                dpy, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
            ) ?: throw RuntimeException("eglCreateContext failed")
            // Every eglSwapBuffers on this surface sends a frame into the encoder.
            eglSurface = EGL14.eglCreateWindowSurface(dpy, config, encoderSurface, intArrayOf(EGL14.EGL_NONE), 0)
                ?: throw RuntimeException("eglCreateWindowSurface failed")
            // Binds the context to the calling thread only.
            if (!EGL14.eglMakeCurrent(dpy, eglSurface, eglSurface, eglContext)) {
                throw RuntimeException("eglMakeCurrent failed")
            }
            // Created now, while the context is current; startDecoder needs it for its
            // SurfaceTexture.
            oesTexture = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        }

        /**
         * The frame-available callback runs on its own looper thread: the export thread blocks while
         * it waits for a frame, so the callback cannot be delivered on it.
         */
        fun startDecoder(format: MediaFormat) {
            val thread = HandlerThread("MockupExporterFrames").also { it.start() }
            frameThread = thread
            val texture = SurfaceTexture(oesTexture)
            surfaceTexture = texture
            // The listener only releases a permit; the GL work stays on the export thread.
            texture.setOnFrameAvailableListener({ frames.release() }, Handler(thread.looper))
            val surface = Surface(texture)
            decoderSurface = surface
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder = codec
            // Decoding onto the surface means releaseOutputBuffer with render = true pushes the
            // frame into the texture.
            codec.configure(format, surface, null, 0)
            codec.start()
        }

        /**
         * Each pass queues at most one input sample, takes at most one decoded frame, and then
         * drains the encoder. All three stages advance together until the encoder ends.
         */
        fun run() {
            val decoder = decoder!!
            val extractor = video!!.extractor
            var inputDone = false
            var decoderDone = false
            var encoderDone = false
            var rendered = 0
            while (!encoderDone) {
                // Cancellation is checked once per pass, besides the checks inside the waits.
                checkCancelled()
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        // A negative size means the extractor has no more samples.
                        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        if (size < 0) {
                            // An empty buffer carrying only the end-of-stream flag.
                            decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // The sample's time becomes the frame's presentation time, which
                            // renderFrame passes on to the encoder.
                            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                if (!decoderDone) {
                    val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (index >= 0) {
                        // Buffers with size 0, such as a bare end-of-stream, are released without
                        // rendering.
                        val render = info.size > 0
                        val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val timeUs = info.presentationTimeUs
                        // Must happen before renderFrame, which waits for the frame this release
                        // sends to the SurfaceTexture.
                        decoder.releaseOutputBuffer(index, render)
                        if (render) {
                            renderFrame(timeUs)
                            rendered++
                        }
                        if (end) {
                            // Otherwise the encoder would end with no samples and the muxer would
                            // never start.
                            if (rendered == 0) throw IOException("The input video has no frames")
                            // Surface-input encoders are ended by this call, not by a flagged
                            // input buffer.
                            encoder!!.signalEndOfInputStream()
                            decoderDone = true
                        }
                    }
                }
                // Returns without waiting while decoding continues, and waits up to TIMEOUT_US per
                // dequeue once the decoder is done.
                encoderDone = drainEncoder(decoderDone)
            }
            // Audio is written only after every video sample.
            copyAudio()
            // Finishes the file. The muxer itself is released later, in release.
            muxer!!.stop()
        }

        /**
         * Latches one decoded frame, composes it and submits it to the encoder with its timestamp.
         */
        private fun renderFrame(timeUs: Long) {
            // The decoder hands the frame to the SurfaceTexture asynchronously; it must have
            // arrived before updateTexImage latches it.
            var waitedMs = 0L
            // Polls in 50 ms steps so that a cancel is noticed quickly. The 5 s limit allows 100
            // polls.
            while (!frames.tryAcquire(FRAME_POLL_MS, TimeUnit.MILLISECONDS)) {
                checkCancelled()
                waitedMs += FRAME_POLL_MS
                if (waitedMs >= FRAME_TIMEOUT_MS) throw RuntimeException("Timed out waiting for a decoded frame")
            }
            val texture = surfaceTexture!!
            // Latching needs the GL context current on this thread, which startGl arranged.
            texture.updateTexImage()
            Matrix.setIdentityM(matrix, 0)
            texture.getTransformMatrix(matrix)
            compose(renderer!!)
            // EGL expects nanoseconds. Example: 33,333 µs becomes 33,333,000 ns.
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, timeUs * 1000L)
            // The swap hands the composed frame to the encoder.
            EGL14.eglSwapBuffers(display, eglSurface)
        }

        /**
         * Layers, bottom to top: the background, the screen's fill, the video cut by the screen
         * mask, and the device frame.
         */
        private fun compose(r: TextureRenderer) {
            // All drawing targets the full output size held by the renderer.
            val width = r.viewWidthPx
            val height = r.viewHeightPx
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glViewport(0, 0, width, height)
            GLES20.glDisable(GLES20.GL_BLEND)
            // Without a background, or when no colour was sent, the clear colour is opaque black.
            val background = if (style.includeBackground) style.backgroundColorArgb ?: BLACK else BLACK
            // Alpha is forced to 1, so the colour's own alpha byte is ignored.
            GLES20.glClearColor(red(background), green(background), blue(background), 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // The blurred background is drawn only when the renderer's primary buffers exist.
            // Otherwise the clear colour is all that shows.
            if (style.includeBackground && style.backgroundMode == "blur" && r.isPrimaryReady()) {
                // The video, cropped to the view's aspect, blurred by drawing it at 1/12 size.
                renderVideo(r, r.primaryPingFramebuffer, r.fullWidthCells, r.fullHeightCells, r.fitScaleX, r.fitScaleY, r.fitOffsetX, r.fitOffsetY)
                soften(r, r.primaryPingTexture, r.primaryPongFramebuffer, r.fullWidthCells, r.fullHeightCells)
                GLES20.glViewport(0, 0, width, height)
                // Stretches the softened small buffer over the whole view. Linear filtering on the
                // upscale adds to the blur.
                r.drawTexture(1f, 1f, 0f, 0f, r.primaryPongTexture)
            }
            GLES20.glEnable(GLES20.GL_BLEND)
            // Premultiplied-alpha blending for every layer above the background.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            // The screen's fill shows where the fitted video leaves the screen uncovered.
            if (style.videoBackgroundMode == "blur" && r.isSecondaryReady()) {
                // The cover scale fills the whole small buffer with video, cropping instead of
                // leaving bars.
                renderVideo(r, r.secondaryPingFramebuffer, r.bufferWidth, r.bufferHeight, r.coverScaleX, r.coverScaleY, r.coverOffsetX, r.coverOffsetY)
                soften(r, r.secondaryPingTexture, r.secondaryPongFramebuffer, r.bufferWidth, r.bufferHeight)
                GLES20.glEnable(GLES20.GL_BLEND)
                drawMasked(r, r.secondaryPongTexture, r.screenVertexBuffer)
            } else {
                // A custom fill that has no colour falls back to black, as does any other mode.
                val fill = if (style.videoBackgroundMode == "custom") style.customVideoBackgroundColorArgb ?: BLACK else BLACK
                r.drawBlurPass(red(fill), green(fill), blue(fill))
            }
            // The crop window comes from the renderer, and the result is masked into the screen's
            // contain quad.
            renderVideo(r, r.copyFramebuffer, videoWidth, videoHeight, r.cropScaleX, r.cropScaleY, r.cropOffsetX, r.cropOffsetY)
            GLES20.glEnable(GLES20.GL_BLEND)
            // Re-enabled because renderVideo turns blending off.
            drawMasked(r, r.copyTexture, r.containVertexBuffer)
            // Bitmaps are uploaded top row first, hence the flipped UVs for the device frame.
            drawCopy(r, overlayTexture, r.fitVertexBuffer, r.flippedUvBuffer)
        }

        /** Draws the current video frame, cropped by the given UV window, into a framebuffer. */
        private fun renderVideo(r: TextureRenderer, framebuffer: Int, w: Int, h: Int, sx: Float, sy: Float, ox: Float, oy: Float) {
            // Blending is off so the frame replaces the buffer's contents rather than mixing with
            // them.
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
            GLES20.glViewport(0, 0, w, h)
            r.drawOesTexture(matrix, sx, sy, ox, oy)
            // Back on the default framebuffer. The viewport is left at w x h for the caller to
            // restore.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }

        /**
         * Copies a small buffer into its pair shifted by half a cell, so linear filtering averages
         * each 2x2 block: a second, cheap blur step on top of the downscale.
         */
        private fun soften(r: TextureRenderer, texture: Int, framebuffer: Int, w: Int, h: Int) {
            // Example: for w = 90 the shift is 0.5 / 90 of the width, exactly half a texel.
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
            GLES20.glViewport(0, 0, w, h)
            r.drawTexture(1f, 1f, 0.5f / w, 0.5f / h, texture)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            // Restores the full-view viewport for whatever draws next.
            GLES20.glViewport(0, 0, r.viewWidthPx, r.viewHeightPx)
        }

        /**
         * Draws a texture over a quad through the screen mask. The mask is on texture unit 1 and
         * the content on unit 0.
         */
        private fun drawMasked(r: TextureRenderer, texture: Int, vertices: FloatBuffer) {
            GLES20.glUseProgram(r.secondaryProgram)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, r.maskTextureId)
            GLES20.glUniform1i(r.secondaryMaskSamplerUniform, 1)
            GLES20.glUniform2f(r.secondaryScaleUniform, 1f, 1f)
            GLES20.glUniform2f(r.secondaryOffsetUniform, 0f, 0f)
            // The mockup rect in window pixels with a bottom-left origin, as drawBlurPass sets it.
            GLES20.glUniform4f(
                r.secondarySizeUniform,
                r.offsetXPx,
                r.viewHeightPx - (r.offsetYPx + r.scaledHeightPx),
                r.scaledWidthPx,
                r.scaledHeightPx,
            )
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(r.secondarySamplerUniform, 0)
            drawStrip(r.secondaryPositionAttrib, r.secondaryUvAttrib, vertices, r.uvBuffer)
        }

        /** The copy program draws a 2D texture over any quad, where drawTexture covers only the full view. */
        private fun drawCopy(r: TextureRenderer, texture: Int, vertices: FloatBuffer, uvs: FloatBuffer) {
            // Scale 1 and offset 0 draw the whole texture unchanged.
            GLES20.glUseProgram(r.copyProgram)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(r.copySamplerUniform, 0)
            GLES20.glUniform2f(r.copyScaleUniform, 1f, 1f)
            GLES20.glUniform2f(r.copyOffsetUniform, 0f, 0f)
            drawStrip(r.positionAttrib, r.uvAttrib, vertices, uvs)
        }

        /**
         * Draws one quad as a four-vertex triangle strip.
         */
        private fun drawStrip(position: Int, uv: Int, vertices: FloatBuffer, uvs: FloatBuffer) {
            // The attribute pointer reads from the buffer's current position, so both buffers are
            // rewound first.
            vertices.position(0)
            GLES20.glEnableVertexAttribArray(position)
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices)
            uvs.position(0)
            GLES20.glEnableVertexAttribArray(uv)
            GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, uvs)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Disabled again so the next program does not inherit these arrays.
            GLES20.glDisableVertexAttribArray(position)
            GLES20.glDisableVertexAttribArray(uv)
        }

        /** Moves encoded frames to the muxer; true once the encoder has signalled its end. */
        private fun drainEncoder(waitForEnd: Boolean): Boolean {
            // Loops until the codec has nothing ready. Output-buffer-changed codes just loop
            // again.
            val codec = encoder!!
            while (true) {
                checkCancelled()
                // A zero timeout while decoding keeps the decoder fed. After the decoder ends,
                // each dequeue may wait up to 10 ms.
                val index = codec.dequeueOutputBuffer(info, if (waitForEnd) TIMEOUT_US else 0L)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Comes once, before any encoded data, and starts the muxer.
                    startMuxer(codec.outputFormat)
                } else if (index >= 0) {
                    val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // The codec-config buffer travels inside the output format, not as a sample.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        // Guards writeSampleData against a muxer that has not started.
                        if (!muxerStarted) throw IllegalStateException("Encoder output before its format")
                        val buffer = codec.getOutputBuffer(index)!!
                        // Limits the buffer to the sample's bytes for the muxer.
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        muxer!!.writeSampleData(videoTrack, buffer, info)
                        reportProgress(info.presentationTimeUs)
                    }
                    codec.releaseOutputBuffer(index, false)
                    // The end-of-stream buffer is still released first.
                    if (end) return true
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Nothing ready now. run returns here on its next pass.
                    return false
                }
            }
        }

        /** The audio track must be added before the muxer starts, so both are added here. */
        private fun startMuxer(videoFormat: MediaFormat) {
            // MediaMuxer rejects addTrack once started, so the audio track is added together with
            // the video track.
            val mux = muxer!!
            videoTrack = mux.addTrack(videoFormat)
            audio?.let { audioTrack = mux.addTrack(it.format) }
            mux.start()
            muxerStarted = true
        }

        private fun copyAudio() {
            // Returns at once when there is no audio track.
            val extractor = audio?.extractor ?: return
            val format = audio!!.format
            // The track's own maximum sample size, when the format states one.
            val capacity = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else AUDIO_BUFFER
            // Never smaller than 256 KiB, even if the format states less.
            val buffer = ByteBuffer.allocateDirect(capacity.coerceAtLeast(AUDIO_BUFFER))
            val sample = MediaCodec.BufferInfo()
            while (true) {
                checkCancelled()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) return
                // The extractor's sync flag becomes the muxer's key-frame flag.
                val key = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                // Offset 0, because readSampleData fills the buffer from its start.
                sample.set(0, size, extractor.sampleTime, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer!!.writeSampleData(audioTrack, buffer, sample)
                extractor.advance()
            }
        }

        /** Progress is the written frame's time over the input's duration, reported in 1% steps. */
        private fun reportProgress(timeUs: Long) {
            // Without a duration no ratio exists, so nothing is reported.
            if (durationUs <= 0L) return
            // Example: 2,345,000 µs of a 10,000,000 µs input gives 0.2345. Times past the end are
            // held at 1.
            val progress = (timeUs.toFloat() / durationUs).coerceIn(0f, 1f)
            if (progress - lastProgress >= 0.01f) {
                lastProgress = progress
                progressCallback?.invoke(progress)
            }
        }

        private fun checkCancelled() {
            // Either a cancel flag or an interrupt stops the export. exportVideo then deletes the
            // output and releases the job.
            if (cancelled || Thread.currentThread().isInterrupted) throw CancellationException("Export cancelled")
        }

        /** Each step is guarded on its own, so a failure half-way through still frees the rest. */
        fun release() {
            // Logs the failure and carries on with the next step.
            fun quietly(what: String, block: () -> Unit) {
                try {
                    block()
                } catch (e: Exception) {
                    Log.w(TAG, "Releasing $what failed", e)
                }
            }
            // Codecs are stopped before they are released.
            quietly("decoder") { decoder?.stop() }
            quietly("decoder") { decoder?.release() }
            quietly("encoder") { encoder?.stop() }
            quietly("encoder") { encoder?.release() }
            quietly("muxer") { muxer?.release() }
            // Closed after the muxer that writes to its descriptor.
            quietly("muxer file") { muxerFile?.close() }
            quietly("extractors") { video?.extractor?.release(); audio?.extractor?.release() }
            // GL objects are deleted while the EGL context is still current. The EGL teardown
            // comes later.
            renderer?.let { r ->
                quietly("GL") {
                    GlShaders.release(r)
                    GLES20.glDeleteTextures(3, intArrayOf(r.maskTextureId, overlayTexture, oesTexture), 0)
                }
            }
            // Freed after the codecs that write to these surfaces have stopped.
            quietly("surfaces") { decoderSurface?.release(); surfaceTexture?.release(); encoderSurface?.release() }
            // Ends the frame-callback thread once pending callbacks are done.
            frameThread?.quitSafely()
            display?.let { dpy ->
                quietly("EGL") {
                    // Unbinds the context before it and its surface are destroyed.
                    EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    eglSurface?.let { EGL14.eglDestroySurface(dpy, it) }
                    eglContext?.let { EGL14.eglDestroyContext(dpy, it) }
                    EGL14.eglReleaseThread()
                    EGL14.eglTerminate(dpy)
                }
            }
            // Clearing these makes a repeated call skip the codec, muxer, extractor, GL and EGL
            // steps.
            decoder = null
            encoder = null
            muxer = null
            muxerFile = null
            video = null
            audio = null
            renderer = null
            display = null
        }
    }

    private companion object {
        const val TAG = "MockupExporter"
        /**
         * 10 ms, the longest a single codec dequeue may block.
         */
        const val TIMEOUT_US = 10_000L
        const val FRAME_POLL_MS = 50L
        /**
         * How long renderFrame waits for one decoded frame before giving up.
         */
        const val FRAME_TIMEOUT_MS = 5_000L
        /**
         * 256 KiB, the smallest audio copy buffer.
         */
        const val AUDIO_BUFFER = 256 * 1024

        // Used when the Dart side sends no bitrate: enough for a 1080p screen recording.
        const val DEFAULT_BITRATE = 8_000_000
        const val EGL_RECORDABLE_ANDROID = 0x3142
        /**
         * Opaque black: all three colour channels read 0.
         */
        const val BLACK = 0xFF000000L

        /**
         * Each channel is one byte scaled to 0..1. Example: 0xFF3366CC gives red 0x33 = 51, and 51
         * / 255 = 0.2.
         */
        fun red(argb: Long) = ((argb shr 16) and 0xFF) / 255f
        fun green(argb: Long) = ((argb shr 8) and 0xFF) / 255f
        fun blue(argb: Long) = (argb and 0xFF) / 255f
    }
}
