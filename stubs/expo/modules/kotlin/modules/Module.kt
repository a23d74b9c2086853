// Stand-in for Expo modules (the Module base class and its ModuleDefinition DSL), written from the
// project's calls. ModuleHost loads a module and runs what its definition declares.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.FunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import kotlin.reflect.typeOf

abstract class Module {
  /** Given by the host on create(); reading it earlier throws. */
  lateinit var appContext: AppContext
    internal set

  /** Where sendEvent goes: set by the host while the module is created, null otherwise. */
  @Volatile internal var eventSink: ((String, Map<String, Any?>?) -> Unit)? = null

  /** Hands the event to the host; with no host it goes nowhere. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventSink?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

/** What a module declares; only the host reads it. */
class ModuleDefinitionData internal constructor(
  internal val name: String,
  internal val events: List<String>,
  internal val functions: Map<String, FunctionComponent>,
  internal val onCreate: List<() -> Unit>,
  internal val onDestroy: List<() -> Unit>,
  internal val onForeground: List<() -> Unit>,
  internal val onStartObserving: List<() -> Unit>,
  internal val onStopObserving: List<() -> Unit>,
  internal val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
)

class ModuleDefinitionBuilder @PublishedApi internal constructor(private val module: Module) {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private val functions = LinkedHashMap<String, FunctionComponent>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onForeground = mutableListOf<() -> Unit>()
  private val onStartObserving = mutableListOf<() -> Unit>()
  private val onStopObserving = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  @JvmName("FunctionWithoutArgs")
  fun Function(name: String, body: () -> Any?): SyncFunctionComponent =
    add(SyncFunctionComponent(name, emptyList()) { body() })

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R): SyncFunctionComponent =
    add(SyncFunctionComponent(name, listOf(typeOf<P0>())) { body(it[0] as P0) })

  inline fun <R, reified P0, reified P1> Function(
    name: String,
    crossinline body: (P0, P1) -> R,
  ): SyncFunctionComponent =
    add(SyncFunctionComponent(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) })

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?): AsyncFunctionComponent =
    add(AsyncFunctionComponent(name, emptyList(), takesPromise = false) { _, _ -> body() })

  /** A [Promise] parameter is no JS argument: the body gets the call's promise and settles it. */
  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R): AsyncFunctionComponent =
    if (typeOf<P0>().classifier == Promise::class) {
      add(AsyncFunctionComponent(name, emptyList(), takesPromise = true) { _, promise -> body(promise as P0) })
    } else {
      add(AsyncFunctionComponent(name, listOf(typeOf<P0>()), takesPromise = false) { args, _ -> body(args[0] as P0) })
    }

  fun AsyncFunction(name: String): AsyncFunctionBuilder = AsyncFunctionBuilder(this, name)

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground += body
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving += body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult += body
  }

  /** Adds a function; one name can be defined once. */
  @PublishedApi
  internal fun <C : FunctionComponent> add(component: C): C {
    require(component.name !in functions) { "function ${component.name} is defined twice" }
    functions[component.name] = component
    return component
  }

  @PublishedApi
  internal fun build() = ModuleDefinitionData(
    name ?: module.javaClass.simpleName,
    events.toList(),
    LinkedHashMap(functions),
    onCreate.toList(),
    onDestroy.toList(),
    onForeground.toList(),
    onStartObserving.toList(),
    onStopObserving.toList(),
    onActivityResult.toList(),
  )
}
