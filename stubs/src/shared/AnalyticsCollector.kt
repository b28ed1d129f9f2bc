// Stand-in for ExoPlayer's DefaultAnalyticsCollector as copied into Google Mobile Ads (outside code).
package shared

import tracking.PeriodQueueTracker

class AnalyticsCollector(val queueTracker: PeriodQueueTracker, val player: Any?)
