// Stand-in for WorkManager's work request (outside code): only its id is used.
package work;

import java.util.UUID;

public class WorkRequestSpec {
    public final UUID id = UUID.randomUUID();
}
