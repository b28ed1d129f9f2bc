// Stand-in for androidx.concurrent's CallbackToFutureAdapter resolver and completer (outside code).
package futures

import java.util.concurrent.CompletableFuture

interface Resolver {
    fun attachCompleter(completer: Completer): Any?
}

/** Completes its future once; later calls report false. */
class Completer {
    val future = CompletableFuture<Any?>()

    fun set(value: Any?): Boolean = future.complete(value)
}
