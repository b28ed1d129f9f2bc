// Stand-in for Tink's engine lookup interface (outside code).
package crypto

/** Looks up a named algorithm instance, such as a cipher engine for a transformation. */
interface AlgorithmProvider {
    fun getInstance(key: String): Any?
}
