// Stand-in for the shaded Guava immutable collections and their argument checks (outside code).
package collect

/** An insertion-ordered map, so values come back in the order their keys were first put. */
class CompactMap private constructor() {
    private val entries = LinkedHashMap<Any?, Any?>()

    fun get(key: Any?): Any? = entries[key]

    fun put(key: Any?, value: Any?) {
        entries[key] = value
    }

    companion object {
        @JvmStatic
        fun create(): CompactMap = CompactMap()
    }
}

abstract class CollectionBuilder {
    protected val items = ArrayList<Any?>()

    fun add(value: Any?): CollectionBuilder {
        items.add(value)
        return this
    }
}

class FrozenListBuilder(expectedSize: Int) : CollectionBuilder() {
    init {
        items.ensureCapacity(expectedSize)
    }

    fun build(): FrozenList = FrozenList.copyOf(items)
}

/** A read-only snapshot: later changes to the source collection don't show through. */
class FrozenList private constructor(private val items: List<Any?>) : AbstractList<Any?>() {
    override val size: Int get() = items.size

    override fun get(index: Int): Any? = items[index]

    companion object {
        @JvmField
        val SENTINEL: Any = Any()

        @JvmStatic
        fun copyOf(source: Collection<*>): FrozenList = source as? FrozenList ?: FrozenList(ArrayList(source))
    }
}

object Checks {
    @JvmStatic
    fun checkEntryNotNull(key: Any?, value: Any?) {
        if (key == null) throw NullPointerException("null key in entry: null=$value")
        if (value == null) throw NullPointerException("null value in entry: $key=null")
    }

    @JvmStatic
    fun checkNonNegative(value: Int, name: String): Int {
        require(value >= 0) { "$name cannot be negative but was: $value" }
        return value
    }
}
