// Stand-in for ExoPlayer's listener told when an audio track has been released (outside code).
package media

interface ReleaseListener {
    fun onReleased()
}
