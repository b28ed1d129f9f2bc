// Stand-in for Firebase datatransport's TransportScheduleCallback, used here only as a parameter type (outside code).
package callbacks

interface ScheduleCallback
