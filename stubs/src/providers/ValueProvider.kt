// Stand-in for a Dagger-generated javax.inject Provider (outside code).
package providers

interface ValueProvider {
    fun get(): Any?
}
