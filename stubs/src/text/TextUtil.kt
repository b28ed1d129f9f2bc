// Stand-in for the shaded Guava text helper whose separator the header parser reads (outside code).
package text

object TextUtil {
    const val SEPARATOR = ": "
}
