// Stand-in for a library object whose channel dispatches named updates (outside code).
package notify

class UpdateSource {
    val channel = Channel()

    /** Keeps every dispatched name in order, as a listener on the other side would see them. */
    class Channel {
        val dispatched = ArrayList<String>()

        fun dispatch(a: Any?, name: String, b: Any?, c: Any?, flags: Int) {
            dispatched.add(name)
        }
    }
}
