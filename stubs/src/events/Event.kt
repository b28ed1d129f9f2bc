// Stand-in for a library event type, used only as a parameter type (outside code).
package events

class Event
