// Stand-in for ExoPlayer's HTTP request properties (outside code).
package media

class PropertyBag {
    val values = HashMap<String, String>()
}
