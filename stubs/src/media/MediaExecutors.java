// Stand-in for media3's shared background executor (outside code).
package media;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaExecutors {
    private static ExecutorService background;

    private MediaExecutors() {
    }

    /** One long-lived daemon thread, created on first use. */
    public static synchronized Executor background() {
        if (background == null) {
            background = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "media-background");
                thread.setDaemon(true);
                return thread;
            });
        }
        return background;
    }
}
