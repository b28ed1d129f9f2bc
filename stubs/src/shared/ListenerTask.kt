// Stand-in for ExoPlayer's posted lambda that tells a listener an audio track was released (outside code).
package shared

import media.ReleaseListener

class ListenerTask(private val listener: ReleaseListener, kind: Int) : Runnable {
    override fun run() {
        listener.onReleased()
    }
}
