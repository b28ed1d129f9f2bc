// Stand-in for a library component factory interface (outside code).
package factory

interface ComponentFactory {
    fun create(): Any?
}
