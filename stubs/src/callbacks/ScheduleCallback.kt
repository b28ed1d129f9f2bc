// Stand-in for Firebase datatransport's TransportScheduleCallback (outside code).
package callbacks

/** Told whether an event was scheduled: a null error on success. */
fun interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}
