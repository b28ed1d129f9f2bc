// Stand-in for Firebase datatransport's transport context and event (outside code).
package runtime

class TransportContext(val backendName: String)

data class TransportEvent(val payload: String, val metadata: Map<String, String>)
