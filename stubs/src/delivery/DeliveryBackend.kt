// Stand-in for Firebase datatransport's TransportBackend (outside code).
package delivery

import runtime.TransportEvent

interface DeliveryBackend {
    fun decorate(event: TransportEvent): TransportEvent
}
