// Stand-in for play-services' Preconditions argument checks (outside code).
package checks

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

@OptIn(ExperimentalContracts::class)
object ArgumentChecks {
    // The contract lets callers use the value as non-null after the check.
    @JvmStatic
    fun <T> notNull(value: T?): T {
        contract { returns() implies (value != null) }
        if (value == null) throw NullPointerException("null reference")
        return value
    }

    @JvmStatic
    fun notEmpty(value: String?): String {
        if (value.isNullOrEmpty()) throw IllegalArgumentException("Given String is empty or null")
        return value
    }
}
