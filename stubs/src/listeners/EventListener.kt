// Stand-in for a library event listener interface (outside code).
package listeners

import events.Event

interface EventListener {
    fun onEvent(response: Event)
}
