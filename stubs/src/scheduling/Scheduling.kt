// Stand-in for Firebase datatransport's default scheduler and its persist-and-schedule task (outside code).
package scheduling

import delivery.DeliveryBackend
import persistence.EventStore
import runtime.TransportContext
import runtime.TransportEvent
import java.util.logging.Logger

class EventScheduler(val backendRegistry: Map<String, DeliveryBackend>, val guard: Any?) {
    companion object {
        @JvmStatic
        val logger: Logger = Logger.getLogger("DefaultScheduler")
    }
}

/** Persists the event in the scheduler's store; it runs inside the store's critical section. */
class SchedulerTask(
    private val scheduler: EventScheduler,
    private val context: TransportContext,
    private val event: TransportEvent,
    kind: Int,
) : Runnable {
    override fun run() {
        (scheduler.guard as EventStore).persist(context, event)
    }
}
