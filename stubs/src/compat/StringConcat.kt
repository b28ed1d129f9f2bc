// Stand-in for the string concatenation helper R8 outlines from library code (outside code).
package compat

object StringConcat {
    @JvmStatic
    fun join(a: String, b: String, c: String): String = a + b + c
}
