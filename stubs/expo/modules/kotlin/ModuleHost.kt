// Stand-in for Expo modules (the runtime that loads a module, calls its functions with JS values
// and delivers its events and lifecycle), written from the project's calls.
package expo.modules.kotlin

import android.app.Activity
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.FunctionComponent
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.functions.SuspendFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ModuleHost(
  private val module: Module,
  private val appContext: AppContext,
  private val onEvent: (name: String, body: Map<String, Any?>?) -> Unit,
) {
  @Volatile private var loaded: ModuleDefinitionData? = null
  private val definition: ModuleDefinitionData
    get() = checkNotNull(loaded) { "create() the module first" }

  private val mainHandler = Handler(Looper.getMainLooper())
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "module-host-default").apply { isDaemon = true }
  }

  // A failed body rejects its promise (invokeOnCompletion below); the handler only keeps the
  // failure from reaching the thread's uncaught-exception handler.
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, _ -> })

  val name: String get() = definition.name
  val events: List<String> get() = definition.events

  fun create() {
    module.appContext = appContext
    module.eventSink = onEvent
    loaded = module.definition()
    definition.onCreate.forEach { it() }
  }

  fun destroy() {
    definition.onDestroy.forEach { it() }
    module.eventSink = null
    scope.cancel()
    executor.shutdown()
  }

  fun startObserving() = definition.onStartObserving.forEach { it() }

  fun stopObserving() = definition.onStopObserving.forEach { it() }

  fun enterForeground() = definition.onForeground.forEach { it() }

  fun activityResult(activity: Activity, payload: OnActivityResultPayload) =
    definition.onActivityResult.forEach { it(activity, payload) }

  /** Calls [function] by its JS name with JS values and settles [promise] with its outcome. */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    val component = definition.functions[function]
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$name has no function '$function'", null)
    val values = try {
      convertArguments(component, args)
    } catch (e: ArgumentCastException) {
      return promise.reject("ERR_ARGUMENT_CAST", e.message, null)
    }
    when (component) {
      is SyncFunctionComponent -> settle(promise) { component.body(values) }
      is AsyncFunctionComponent -> {
        val task = Runnable {
          if (component.takesPromise) {
            try {
              component.body(values, promise)
            } catch (e: Throwable) {
              fail(promise, e)
            }
          } else {
            settle(promise) { component.body(values, promise) }
          }
        }
        try {
          if (component.queue == Queues.MAIN) mainHandler.post(task) else executor.execute(task)
        } catch (e: Exception) { // the executor is shut down
          fail(promise, e)
        }
      }
      is SuspendFunctionComponent -> {
        var result: Any? = null
        scope.launch { result = component.body(values) }.invokeOnCompletion { cause ->
          // cause is a CancellationException when the call or the host was cancelled.
          if (cause == null) promise.resolve(jsValue(result)) else fail(promise, cause)
        }
      }
    }
  }

  private inline fun settle(promise: Promise, body: () -> Any?) {
    val result = try {
      body()
    } catch (e: Throwable) {
      return fail(promise, e)
    }
    promise.resolve(jsValue(result))
  }

  private fun fail(promise: Promise, error: Throwable) = promise.reject("ERR_FUNCTION_CALL", error.message, error)

  private fun jsValue(result: Any?): Any? = if (result === Unit) null else result

  private class ArgumentCastException(message: String) : Exception(message)

  private fun convertArguments(component: FunctionComponent, args: List<Any?>): Array<Any?> {
    val types = component.parameterTypes
    val where = "$name.${component.name}"
    if (args.size > types.size) {
      throw ArgumentCastException("$where takes ${types.size} argument(s), got ${args.size}")
    }
    return Array(types.size) { index ->
      val type = types[index]
      if (index >= args.size && !type.isMarkedNullable) {
        throw ArgumentCastException("$where: argument $index (${describe(type)}) is missing")
      }
      val value = args.getOrNull(index)
      convert(value, type).also {
        if (it === Mismatch) {
          val got = value?.let { v -> "${v.javaClass.simpleName} $v" } ?: "null"
          throw ArgumentCastException("$where: argument $index expects ${describe(type)}, got $got")
        }
      }
    }
  }

  private object Mismatch

  /** [value] as the declared [type], or [Mismatch]. */
  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) return if (type.isMarkedNullable) null else Mismatch
    return when (type.classifier) {
      Any::class -> value
      Boolean::class -> value as? Boolean ?: Mismatch
      String::class -> value as? String ?: Mismatch
      Double::class -> (value as? Number)?.toDouble() ?: Mismatch
      Long::class -> wholeNumber(value) ?: Mismatch
      Int::class -> wholeNumber(value)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: Mismatch
      Map::class -> {
        val valueType = type.arguments.getOrNull(1)?.type
        (value as? Map<*, *>)?.entries?.associate { (key, item) ->
          val converted = if (valueType == null) item else convert(item, valueType)
          if (key !is String || converted === Mismatch) return Mismatch
          key to converted
        } ?: Mismatch
      }
      List::class -> {
        val itemType = type.arguments.getOrNull(0)?.type
        (value as? List<*>)?.map { item ->
          val converted = if (itemType == null) item else convert(item, itemType)
          if (converted === Mismatch) return Mismatch
          converted
        } ?: Mismatch
      }
      else -> if ((type.classifier as? KClass<*>)?.isInstance(value) == true) value else Mismatch
    }
  }

  /** A JS number with no fraction, as a Long. */
  private fun wholeNumber(value: Any): Long? = when (value) {
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Double, is Float -> (value as Number).toDouble().let { d -> d.toLong().takeIf { it.toDouble() == d } }
    else -> null
  }

  private fun describe(type: KType): String {
    val base = (type.classifier as? KClass<*>)?.simpleName ?: type.classifier.toString()
    val arguments = if (type.arguments.isEmpty()) "" else {
      type.arguments.joinToString(", ", "<", ">") { it.type?.let(::describe) ?: "*" }
    }
    return base + arguments + if (type.isMarkedNullable) "?" else ""
  }
}
