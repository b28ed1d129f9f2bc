// Stand-in for ExoPlayer's shared audio track release state (outside code).
package app.runner;

import java.util.concurrent.ExecutorService;

/**
 * The state shared by every asynchronous audio track release: the executor they run on and how many
 * are still pending. Both are only changed while holding releaseLock.
 */
public final class AudioTrackReleaseState {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;

    private AudioTrackReleaseState() {}
}
