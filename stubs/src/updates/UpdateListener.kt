// Stand-in for a library update listener interface (outside code).
package updates

interface UpdateListener {
    fun onUpdate()
}
