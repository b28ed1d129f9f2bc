// Stand-in for ExoPlayer's MediaPeriodId (outside code).
package source

data class PeriodId(val uid: Any)
