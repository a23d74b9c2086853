package app.welneno.example

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.os.ResultReceiver
import android.telecom.CallEndpoint
import app.welneno.nativekit.TelecomService
import com.android.internal.telecom.ICallControl
import com.android.internal.telecom.ICallEventCallback
import com.android.internal.telecom.ITelecomService
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The device's part for the system calls jobs: Telecom, its host steps, and what `@show` prints. */
fun installTelecomSteps(host: ExampleHost) {
  // This phone has Telecom; Robolectric has no telecom system service, so the device's own is registered.
  shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELECOM, true)
  ShadowServiceManager.addBinderService(Context.TELECOM_SERVICE, ITelecomService::class.java, DeviceTelecom.service)
  // The JS app's listener: from `@js-answers` on, it answers each action request through the module.
  var answers: Boolean? = null
  host.listeners += { name, body ->
    val requestId = body?.get("requestId")
    if (answers != null && name == "onTelecomEvent" && requestId is String) {
      host.jsCall("acknowledgeCallAction", requestId, answers)
    }
  }
  host.steps["@js-answers"] = { args -> answers = args[0] as Boolean }
  host.steps["@wait"] = { args ->
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(((args[0] as Number).toDouble() * 1000).toLong()))
  }
  host.steps["@background"] = { host.expo.stopObserving() }
  host.steps["@foreground"] = { host.expo.enterForeground() }
  // The user taps a button of the call notification: its PendingIntent is sent.
  host.steps["@tap"] = { args ->
    val intents = mapOf("decline" to "decline", "hangup" to "hangup", "answer" to "app.welneno.ANSWER_CALL")
    val button = callNotification(host)?.actions?.firstOrNull {
      shadowOf(it.actionIntent).savedIntent.action == intents[args[0]]
    }
    if (button == null) host.out("  no ${args[0]} button") else button.actionIntent.send()
  }
  host.show += {
    val notification = callNotification(host)
    val extras = notification?.extras
    listOf(
      if (notification == null) "call notification: none"
      else "call notification: title=${extras?.getCharSequence("android.title")} text=${extras?.getCharSequence("android.text")} " +
        "actions=${notification.actions.orEmpty().joinToString(", ") { it.title }}",
      "call service running: ${host.runningServices().any { it is TelecomService }}",
    )
  }
}

private fun callNotification(host: ExampleHost) =
  host.runningServices().lastOrNull { it is TelecomService }?.let { shadowOf(it).lastForegroundNotification }

/**
 * Telecom's system service: accepts each added call, offers earpiece and speaker, and answers every
 * call-control request with success (a route or mute change is then reported, a disconnect removes
 * the call). One instance: TelecomManager keeps the first service it finds.
 */
private object DeviceTelecom {
  private const val SUCCESS = 0 // TelecomManager.TELECOM_TRANSACTION_SUCCESS
  private val binder = Binder()

  val service: ITelecomService = proxy(ITelecomService::class.java) { name, args ->
    if (name == "addCall") addCall(args[1] as ICallEventCallback, args[2] as String)
  }

  private fun addCall(callback: ICallEventCallback, callId: String) {
    val endpoints = listOf(
      CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID())),
      CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID())),
    )
    val control = proxy(ICallControl::class.java) { name, args ->
      args.filterIsInstance<ResultReceiver>().forEach { it.send(SUCCESS, Bundle()) }
      when (name) {
        "requestCallEndpointChange" -> callback.onCallEndpointChanged(callId, args[0] as CallEndpoint)
        "setMuteState" -> callback.onMuteStateChanged(callId, args[0] as Boolean)
        "disconnect" -> callback.removeCallFromTransactionalServiceWrapper(callId)
      }
    }
    callback.onAddCallControl(callId, SUCCESS, control, null)
    callback.onAvailableCallEndpointsChanged(callId, endpoints)
    callback.onCallEndpointChanged(callId, endpoints[0])
    callback.onMuteStateChanged(callId, false)
  }

  /** [type] answered by [answer]; other methods return their type's default. */
  private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Unit): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
      when (method.name) {
        "asBinder" -> binder
        "equals" -> self === args[0]
        "hashCode" -> System.identityHashCode(self)
        "toString" -> type.simpleName
        else -> {
          answer(method.name, args ?: emptyArray())
          val returns = method.returnType
          if (returns.isPrimitive && returns != Void.TYPE) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returns, 1), 0) else null
        }
      }
    })
}
