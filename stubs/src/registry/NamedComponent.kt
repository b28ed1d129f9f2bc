// Stand-in for a library interface for components that report a name (outside code).
package registry

interface NamedComponent {
    fun getName(): String
}
