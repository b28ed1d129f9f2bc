// Stand-in for WorkManager's enqueue runnable (outside code).
package workutils;

import workimpl.WorkContinuationCore;

public class EnqueueTask implements Runnable {
    private final WorkContinuationCore continuation;

    public EnqueueTask(WorkContinuationCore continuation) {
        this.continuation = continuation;
    }

    @Override
    public void run() {
        continuation.workManager.work.addAll(continuation.requests);
        continuation.enqueued = true;
    }
}
