// Stand-in for ExoPlayer's player implementation as seen by the analytics collector (outside code).
package engine

import player.Timeline

class PlayerImpl(private val timeline: Timeline, private val currentPeriodIndex: Int) {
    val currentPeriodUid: Any? get() = timeline.periodUids.getOrNull(currentPeriodIndex)

    fun getCurrentTimeline(): Timeline = timeline
}
