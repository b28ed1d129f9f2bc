// Stand-in for ExoPlayer's Timeline and Timeline.Period (outside code).
package player

class Timeline(val periodUids: List<Any>)

class TimelinePeriod
