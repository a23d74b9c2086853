package app.welneno.bridge

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import java.lang.ref.WeakReference

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WelnenoNativeModule : Module() {
  private val smsHelper = ActivityProvider({ appContext.currentActivity }, { code ->
    sendEvent("onSmsCode", mapOf("code" to code))
  })
  private val mainHandler = Handler(Looper.getMainLooper())
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Held weakly so this module does not keep a destroyed activity alive. It is only compared by
   * identity.
   */
  private var activityRef: WeakReference<Activity>? = null

  override fun definition() = ModuleDefinition {
    Name("WelnenoNative")

    // Reports at most once per activity instance, after the next frame.
    AsyncFunction("reportFullyDrawn") {
      // With no current activity, the promise resolves false and nothing is reported.
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      // Identity check: report only once per activity instance. A recreated activity is a new
      // object, so it reports again.
      if (activityRef?.get() !== activity) {
        activityRef = WeakReference(activity)
        val decor = activity.window.decorView
        // postOnAnimation runs before the next frame draws, and the inner post queues behind that
        // frame. So reportFullyDrawn runs after the first frame following this call.
        decor.postOnAnimation {
          decor.post { activity.reportFullyDrawn() }
        }
      }
      true
    }.runOnQueue(Queues.MAIN)

    Events("onTelecomEvent", "onVideoProgress", "onAppLocaleChanged", "onSmsCode", "onAppUpdateState")

    AsyncFunction("getAppUpdateStatus") Coroutine { -> checkForAppUpdate(requireReactContext()) }
    AsyncFunction("downloadAppUpdate") Coroutine { options: Map<String, Any> ->
      downloadUpdate(requireReactContext(), options)
    }
    AsyncFunction("cancelAppUpdate") Coroutine { -> cancelUpdate(requireReactContext()) }
    AsyncFunction("installAppUpdate") Coroutine { immediate: Boolean ->
      installUpdate(requireReactContext(), immediate)
    }
    AsyncFunction("resumeAppUpdateInstallation") Coroutine { ->
      resumeUpdateInstallation(requireReactContext())
    }

    AsyncFunction("startSmsAutofill") { promise: Promise ->
      smsHelper.startSmsAutofill(requireReactContext()) { code -> promise.resolve(code) }
    }.runOnQueue(Queues.MAIN)

    // The helper is otherwise driven from the main queue; posting keeps every call to it on the
    // main thread.
    Function("setSmsAutofillReady") { ready: Boolean ->
      mainHandler.post { smsHelper.setReady(ready) }
    }

    Function("stopSmsAutofill") {
      mainHandler.post { smsHelper.stop() }
    }

    // Forward activity results to the SMS autofill helper
    OnActivityResult { _, payload ->
      smsHelper.handleActivityResult(payload.requestCode, payload.resultCode, payload.data)
    }

    AsyncFunction("prepareStoryVideo") Coroutine { sourceUri: String, mediaId: String, timeFrom: Long?, timeTo: Long? ->
      prepareStoryVideo(requireReactContext(), sourceUri, mediaId, timeFrom, timeTo)
    }

    Function("cancelVideoPreparation") { mediaId: String ->
      cancelVideoPreparation(mediaId)
    }

    AsyncFunction("queryStoryMedia") Coroutine { durationLimitHours: Long?, maxSize: Long? ->
      queryStoryMedia(requireReactContext(), durationLimitHours, maxSize)
    }

    AsyncFunction("storyMediaThumbnail") Coroutine { uri: String ->
      storyMediaThumbnail(requireReactContext(), uri)
    }

    OnCreate {
      VideoProgressReporter.setProgressListener { callId: String, elapsedMs: Long ->
        sendEvent("onVideoProgress", mapOf("callId" to callId, "elapsedMs" to elapsedMs))
      }
      SystemCallManager.setEventListener { action: String, callId: String, peerKey: String ->
        sendEvent("onTelecomEvent", mapOf("action" to action, "callId" to callId, "peerKey" to peerKey))
      }
      AppLocaleManager.setLocaleListener { language: String ->
        sendEvent("onAppLocaleChanged", mapOf("language" to language))
      }
    }

    OnDestroy {
      VideoProgressReporter.setProgressListener(null)
      // Posted for the same reason: the helper is only touched on the main thread.
      mainHandler.post { smsHelper.stop() }
      AppLocaleManager.setLocaleListener(null)
      NativeResources.release()
      SystemCallManager.setEnabled(false)
      SystemCallManager.setEventListener(null)
      releaseProximityLock()
    }

    // System call events are enabled only while JS has listeners attached.
    OnStartObserving {
      SystemCallManager.setEnabled(true)
    }

    OnStopObserving {
      SystemCallManager.setEnabled(false)
    }

    AsyncFunction("startSystemCall") Coroutine { callId: String, displayName: String, isOutgoing: Boolean, peerKey: String ->
      SystemCallManager.startCall(requireReactContext(), callId, displayName, isOutgoing, peerKey)
    }

    AsyncFunction("activateSystemCall") Coroutine { ->
      SystemCallManager.activateCall()
    }

    AsyncFunction("endSystemCall") Coroutine { callId: String ->
      SystemCallManager.endCall(callId)
    }

    AsyncFunction("selectCallRoute") Coroutine { route: String ->
      SystemCallManager.selectRoute(route)
    }

    Function("acknowledgeCallAction") { generation: String, handled: Boolean ->
      SystemCallManager.acknowledgeAction(generation, handled)
    }

    Function("hasSystemCall") { SystemCallManager.hasActiveCall() }

    Function("syncLayoutDirection") {
      AppLocaleManager.syncLayoutDirection(requireReactContext())
    }

    Function("enqueueOutbox") { rowId: Long ->
      OutboxScheduler.enqueue(requireReactContext(), rowId)
    }

    Function("cancelOutbox") { rowId: Long ->
      OutboxScheduler.cancel(requireReactContext(), rowId)
    }

    Function("finishOutboxWork") { workId: String, success: Boolean ->
      OutboxScheduler.finishWork(workId, success)
    }

    Function("getLayoutDirection") {
      AppLocaleManager.getLayoutDirection(requireReactContext())
    }

    AsyncFunction("setLayoutDirection") { mode: String ->
      AppLocaleManager.setLayoutDirection(requireReactContext(), mode)
      // Synced right after the change so the current activity reflects the new direction.
      AppLocaleManager.syncLayoutDirection(requireReactContext())
    }.runOnQueue(Queues.MAIN)

    Function("getTheme") {
      ThemeManager.getTheme(requireReactContext())
    }

    Function("setTheme") { mode: String ->
      ThemeManager.setTheme(requireReactContext(), mode)
    }

    Function("getSystemTheme") {
      ThemeManager.getSystemTheme(requireReactContext())
    }

    Function("getTextScale") {
      TextScaleManager.getTextScale(requireReactContext())
    }

    Function("setTextScale") { percent: Int ->
      TextScaleManager.setTextScale(requireReactContext(), percent)
    }

    AsyncFunction("applyTheme") { mode: String ->
      ThemeManager.applyTheme(requireReactContext(), appContext.currentActivity, mode)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setCallWindow") { enabled: Boolean ->
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions use the deprecated
      // window flags.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
        activity.setShowWhenLocked(enabled)
        activity.setTurnScreenOn(enabled)
      } else {
        @Suppress("DEPRECATION")
        val flags = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        if (enabled) activity.window.addFlags(flags)
        else activity.window.clearFlags(flags)
      }
      // Keep-screen-on is toggled on every API level, together with the lock-screen flags.
      if (enabled) activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      true
    }.runOnQueue(Queues.MAIN)

    Function("setProximityScreenOff") { enabled: Boolean ->
      if (enabled) acquireProximityLock() else releaseProximityLock()
    }

    Function("canUseFullScreenIntent") {
      // The full-screen intent check exists only from API 34; older versions always report true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val nm = requireReactContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.canUseFullScreenIntent()
      } else true
    }

    AsyncFunction("openFullScreenIntentSettings") {
      // Below API 34 this opens nothing and resolves without a value.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // NEW_TASK is required because the activity is started from a non-activity context.
        val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
          .setData(Uri.parse("package:${requireReactContext().packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        requireReactContext().startActivity(intent)
      }
    }
  }

  private fun acquireProximityLock() {
    // Already held: return, so a second lock is never created and the first is not orphaned.
    if (wakeLock?.isHeld == true) return
    val pm = requireReactContext().getSystemService(Context.POWER_SERVICE) as PowerManager
    // On devices without a proximity wake lock this silently does nothing.
    if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
      return
    }
    val lock = pm.newWakeLock(
      PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
      "welneno:proximity"
    )
    // Not reference counted, so the single release in releaseProximityLock frees it. The timeout
    // is 4 * 60 * 60 * 1000 = 14,400,000 ms.
    lock.setReferenceCounted(false)
    // Held for at most four hours
    lock.acquire(4 * 60 * 60 * 1000L)
    wakeLock = lock
  }

  private fun releaseProximityLock() {
    val lock = wakeLock ?: return
    // Cleared first, so repeated release calls return early.
    wakeLock = null
    // Release is deferred until the proximity sensor reports nothing near, so the screen does not
    // light up while still covered.
    if (lock.isHeld) lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
  }

  /**
   * Throws when there is no React context, so callers reject or fail rather than using a null
   * context.
   */
  private fun requireReactContext(): Context =
    appContext.reactContext ?: throw IllegalStateException("React context is not available")
}
