// Stand-in for Expo modules (the JS-callable functions of a module definition: sync, async on a
// queue, and coroutine bodies), written from the project's calls. ModuleHost runs them.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlin.reflect.KType
import kotlin.reflect.typeOf

enum class Queues { MAIN, DEFAULT }

/** A function callable from JS by [name]; [parameterTypes] are the declared JS parameters. */
sealed class FunctionComponent(val name: String, internal val parameterTypes: List<KType>)

/** Runs at once on the calling thread. */
class SyncFunctionComponent @PublishedApi internal constructor(
  name: String,
  parameterTypes: List<KType>,
  internal val body: (Array<Any?>) -> Any?,
) : FunctionComponent(name, parameterTypes)

/**
 * Runs on [Queues.DEFAULT] (the host's background thread) unless [runOnQueue] says otherwise. A
 * body that takes the promise ([takesPromise]) settles it itself; otherwise its value resolves it.
 */
class AsyncFunctionComponent @PublishedApi internal constructor(
  name: String,
  parameterTypes: List<KType>,
  internal val takesPromise: Boolean,
  internal val body: (Array<Any?>, Promise) -> Any?,
) : FunctionComponent(name, parameterTypes) {
  @Volatile internal var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): AsyncFunctionComponent {
    this.queue = queue
    return this
  }
}

/** A suspend body, run in the host's coroutine scope. */
class SuspendFunctionComponent @PublishedApi internal constructor(
  name: String,
  parameterTypes: List<KType>,
  internal val body: suspend (Array<Any?>) -> Any?,
) : FunctionComponent(name, parameterTypes)

/** What `AsyncFunction(name)` returns; `Coroutine { ... }` gives it its body. */
class AsyncFunctionBuilder @PublishedApi internal constructor(
  @PublishedApi internal val definition: ModuleDefinitionBuilder,
  val name: String,
)

infix fun AsyncFunctionBuilder.Coroutine(body: suspend () -> Any?): SuspendFunctionComponent =
  definition.add(SuspendFunctionComponent(name, emptyList()) { body() })

inline infix fun <R, reified P0> AsyncFunctionBuilder.Coroutine(
  crossinline body: suspend (P0) -> R,
): SuspendFunctionComponent =
  definition.add(SuspendFunctionComponent(name, listOf(typeOf<P0>())) { body(it[0] as P0) })

inline infix fun <R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(
  crossinline body: suspend (P0, P1) -> R,
): SuspendFunctionComponent =
  definition.add(
    SuspendFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>())) {
      body(it[0] as P0, it[1] as P1)
    },
  )

inline infix fun <R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(
  crossinline body: suspend (P0, P1, P2) -> R,
): SuspendFunctionComponent =
  definition.add(
    SuspendFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    },
  )

inline infix fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunctionBuilder.Coroutine(
  crossinline body: suspend (P0, P1, P2, P3) -> R,
): SuspendFunctionComponent =
  definition.add(
    SuspendFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    },
  )
