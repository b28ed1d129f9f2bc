// Stand-in for ExoPlayer's MediaPeriodQueueTracker inside the analytics collector (outside code).
package tracking

import collect.FrozenList
import engine.PlayerImpl
import player.Timeline
import player.TimelinePeriod
import source.PeriodId

class PeriodQueueTracker {
    var queue: Any? = null
    var playingPeriodId: Any? = null
    var readingPeriodId: PeriodId? = null
    var currentPeriodId: Any? = null
    val period: Any? = TimelinePeriod()
    var timeline: Timeline? = null
        private set

    fun updateTimeline(timeline: Timeline) {
        this.timeline = timeline
    }

    companion object {
        /**
         * The queued id whose period is the player's current one; with an empty queue, the playing id if it
         * matches; otherwise null.
         */
        @JvmStatic
        fun resolveCurrentPeriodId(player: Any?, queue: FrozenList?, playing: PeriodId?, period: TimelinePeriod?): PeriodId? {
            val uid = (player as PlayerImpl).currentPeriodUid ?: return null
            queue?.forEach { if ((it as PeriodId).uid == uid) return it }
            return if (queue.isNullOrEmpty() && playing?.uid == uid) playing else null
        }
    }
}
