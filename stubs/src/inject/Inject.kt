// Stand-in for javax.inject's Provider and Dagger's Lazy, without type parameters (outside code).
package inject

interface InstanceProvider {
    fun get(): Any?
}

interface LazyValue {
    val value: Any?
}
