// Stand-in for WorkManager's continuation (outside code).
package workimpl;

import work.WorkRequestSpec;

import java.util.ArrayList;
import java.util.List;

public class WorkContinuationCore {
    public static final String TAG = "WorkContinuationImpl";

    public final WorkManagerCore workManager;
    public final List<WorkRequestSpec> requests;
    public final List<String> ids = new ArrayList<>();
    // A continuation whose requests the manager already holds counts as enqueued, so enqueueing
    // the same request twice is refused rather than doubled.
    public boolean enqueued;

    public WorkContinuationCore(WorkManagerCore workManager, List<WorkRequestSpec> requests) {
        this.workManager = workManager;
        this.requests = requests;
        for (WorkRequestSpec request : requests) {
            ids.add(request.id.toString());
        }
        enqueued = !requests.isEmpty() && workManager.work.containsAll(requests);
    }
}
