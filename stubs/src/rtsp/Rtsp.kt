// Stand-in for Media3's RTSP session pieces: header names, the load callback, tracks and the message sender (outside code).
package rtsp

import java.io.OutputStream

object HeaderNames {
    // The header names RFC 2326 defines, in their canonical spelling.
    private val names = listOf(
        "Accept", "Allow", "Authorization", "Bandwidth", "Blocksize", "Cache-Control", "Connection",
        "Content-Base", "Content-Encoding", "Content-Language", "Content-Length", "Content-Location",
        "Content-Type", "CSeq", "Date", "Expires", "Location", "Proxy-Authenticate", "Proxy-Require", "Public",
        "Range", "RTP-Info", "RTCP-Interval", "Scale", "Session", "Speed", "Supported", "Timestamp",
        "Transport", "User-Agent", "Via", "WWW-Authenticate",
    )

    /** Known names get their standard spelling whatever their case; unknown names stay as given. */
    @JvmStatic
    fun canonicalize(name: String): String = names.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
}

class LoadCallback(val holder: Holder) {
    class Holder(val track: Any?)
}

class SessionTrack(val session: Session) {
    var transport: String? = null
}

class Session {
    val trackOwner = TrackOwner()
    var trackRegistered = false
    var refreshCount = 0
        private set

    fun refresh() {
        refreshCount++
    }
}

class TrackOwner {
    val registry = TrackRegistry()
}

class TrackRegistry {
    val tracksById = HashMap<Int, Any>()
}

class TrackLoadable(private val trackInfo: Any?, private val trackId: Int) {
    fun getTrackInfo(): Any? = trackInfo

    fun getTrackId(): Int = trackId
}

class MessageSender(val output: OutputStream, val listener: MessageListener)

/** Told of a message that could not be sent. */
fun interface MessageListener {
    fun onSendingFailed(data: ByteArray, error: Exception)
}
