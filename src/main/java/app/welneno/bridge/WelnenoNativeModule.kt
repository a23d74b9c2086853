/*
 * Exposes a native module named WelnenoNative to JavaScript and routes each exported call to
 * helper objects such as TelecomBridge, AppUpdater, StoryTranscoder, GalleryRepository,
 * OutboxScheduler and the locale, theme and text scale managers. Listeners set in OnCreate turn
 * helper callbacks into module events, and OnDestroy clears those listeners and releases the
 * proximity lock. Work that touches the window, views or the call jobs is moved to the main
 * thread, either with runOnQueue(Queues.MAIN) or withContext(Dispatchers.Main). The module's own
 * state is a proximity wake lock, a main-thread Handler that serializes SMS helper calls, and a
 * weak reference to the last activity reported as drawn.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WelnenoNativeModule : Module() {

  /**
   * Resolved on each access, so it reflects the current React context; when that is null,
   * requireNotNull throws IllegalArgumentException, while requireReactContext below throws
   * IllegalStateException.
   */
  internal val context: Context
    get() = requireNotNull(appContext.reactContext)

  /**
   * The activity is passed as a lambda, so the helper reads the current activity when it needs one
   * rather than keeping the one present at construction; each code it reports is sent as onSmsCode
   * with a single "code" key.
   */
  internal val smsHelper = SmsConsentRetriever({ appContext.currentActivity }, { code ->
    sendEvent("onSmsCode", mapOf("code" to code))
  })
  /**
   * Used by the synchronous SMS functions and OnDestroy to post helper calls onto the main looper
   * instead of running them on the calling thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Non-null only between a successful acquireProximityLock and the next releaseProximityLock.
   */
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Weak, so a destroyed activity can still be collected; reportFullyDrawn compares it by identity
   * to decide whether the current activity was already handled.
   */
  internal var activityRef = WeakReference<Activity>(null)

  override fun definition() = ModuleDefinition {
    Name("WelnenoNative")

    Events("onTelecomEvent", "onVideoProgress", "onAppLocaleChanged", "onSmsCode", "onAppUpdateState")

    OnCreate {
      AppUpdater.setListener { value: Map<String, Any?> ->
        sendEvent("onAppUpdateState", value)
      }
      TelecomBridge.eventHandler = { value: Map<String, Any?> ->
        sendEvent("onTelecomEvent", value)
      }
      AppLocaleManager.setLocaleListener { language: String ->
        sendEvent("onAppLocaleChanged", mapOf("language" to language))
      }
    }

    // Direct dispatch is switched on before the queue is flushed, so the flush runs with that flag
    // already set.
    OnActivityEntersForeground {
      TelecomBridge.dispatchDirect = true
      TelecomBridge.flushQueue()
    }

    // Reports at most once per activity instance, after the next frame, and only while the
    // activity is still alive.
    AsyncFunction("reportFullyDrawn") {
      // Resolves false only when there is no activity; a skipped repeat call on the same activity
      // still resolves true.
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      if (activityRef.get() !== activity) {
        activityRef = WeakReference(activity)
        val decor = activity.window.decorView
        // Posting from inside the animation callback defers the report until after the work of the
        // next frame rather than at the start of it.
        decor.postOnAnimation {
          decor.post {
            // The activity can finish or be destroyed between scheduling and this callback, so its
            // state is checked again here.
            if (!activity.isFinishing && !activity.isDestroyed) {
              activity.reportFullyDrawn()
            }
          }
        }
      }
      true
    }.runOnQueue(Queues.MAIN)

    Function("queryServiceReady") { ->
      TelecomBridge.service?.isCallLive == true
    }

    AsyncFunction("transcodeStory") Coroutine { sourcePath: String, outputPath: String, startUs: Long?, endUs: Long? ->
      StoryTranscoder.transcodeStory(
        context,
        sourcePath,
        outputPath,
        startUs,
        endUs,
      ) { progress: Int ->
        sendEvent("onVideoProgress", mapOf("id" to outputPath, "percent" to progress))
      }
    }

    AsyncFunction("listGalleryAssets") Coroutine { cursorDate: Long?, cursorId: Long? ->
      GalleryRepository.listAssets(context, cursorDate, cursorId)
    }

    AsyncFunction("loadGalleryThumbnail") Coroutine { uri: String ->
      GalleryRepository.loadThumbnail(context, uri)
    }

    AsyncFunction("getAppUpdateStatus") Coroutine { ->
      AppUpdater.getStatus(context)
    }

    AsyncFunction("sendBackgroundCall") Coroutine { callKey: String, name: String, isIncoming: Boolean, language: String ->
      withContext(Dispatchers.Main) {
        // The job receives the module instance and runs through its invoke operator on the main
        // dispatcher.
        StartCallJob(
          this@WelnenoNativeModule,
          callKey,
          name,
          isIncoming,
          language,
        )()
      }
    }

    AsyncFunction("connectService") Coroutine { ->
      withContext(Dispatchers.Main) {
        EndCallJob("")()
      }
    }

    // Reads the service on the main thread so callKey and isCallLive are read together there.
    AsyncFunction("checkServiceCall") Coroutine { callKey: String ->
      withContext(Dispatchers.Main) {
        val service = TelecomBridge.service
        // False when no service is bound or no call matches callKey.
        service != null && service.callKey == callKey && service.isCallLive
      }
    }

    AsyncFunction("requestActiveCallRoute") Coroutine { route: String ->
      withContext(Dispatchers.Main) {
        SwitchRouteJob(route)()
      }
    }

    AsyncFunction("downloadAppUpdate") Coroutine { payload: Map<String, Any> ->
      AppUpdater.downloadUpdate(context, payload)
    }

    AsyncFunction("cancelAppUpdateDownload") Coroutine { ->
      AppUpdater.cancelUpdate(context)
    }

    AsyncFunction("checkForAppUpdate") Coroutine { force: Boolean ->
      AppUpdater.checkAndInstall(
        context,
        { appContext.currentActivity },
        force = force,
      )
    }

    AsyncFunction("installDownloadedAppUpdate") Coroutine { ->
      AppUpdater.checkAndInstall(
        context,
        { appContext.currentActivity },
        automatic = true,
      )
    }

    // These variants obtain the context through requireReactContext, so a missing context fails
    // with IllegalStateException.
    AsyncFunction("cancelAppUpdate") Coroutine { -> AppUpdater.cancelUpdate(requireReactContext()) }
    AsyncFunction("installAppUpdate") Coroutine { force: Boolean ->
      AppUpdater.checkAndInstall(requireReactContext(), { appContext.currentActivity }, force = force)
    }
    AsyncFunction("resumeAppUpdateInstallation") Coroutine { ->
      AppUpdater.checkAndInstall(requireReactContext(), { appContext.currentActivity }, automatic = true)
    }

    // The promise is resolved from the helper callback with the received code, so the JavaScript
    // call stays pending until that callback runs.
    AsyncFunction("startSmsAutofill") { promise: Promise ->
      smsHelper.start(requireReactContext()) { code -> promise.resolve(code) }
    }.runOnQueue(Queues.MAIN)

    // Posted rather than run inline, so the helper's state changes on the main looper in the order
    // the calls arrive.
    Function("setSmsAutofillReady") { ready: Boolean ->
      mainHandler.post { smsHelper.setActive(ready) }
    }

    Function("stopSmsAutofill") {
      mainHandler.post { smsHelper.reset() }
    }

    // Forward activity results to the SMS autofill helper
    OnActivityResult { _, payload ->
      smsHelper.onActivityResult(payload.requestCode, payload.resultCode, payload.data)
    }

    AsyncFunction("prepareStoryVideo") Coroutine { sourceUri: String, outputPath: String, startUs: Long?, endUs: Long? ->
      StoryTranscoder.transcodeStory(requireReactContext(), sourceUri, outputPath, startUs, endUs) { percent ->
        sendEvent("onVideoProgress", mapOf("id" to outputPath, "percent" to percent))
      }
    }

    // Jobs are keyed by outputPath, the same value sent as "id" in onVideoProgress.
    Function("cancelVideoPreparation") { outputPath: String ->
      StoryTranscoder.cancelJob(outputPath)
    }

    AsyncFunction("queryStoryMedia") Coroutine { cursorDate: Long?, cursorId: Long? ->
      GalleryRepository.listAssets(requireReactContext(), cursorDate, cursorId)
    }

    AsyncFunction("storyMediaThumbnail") Coroutine { uri: String ->
      GalleryRepository.loadThumbnail(requireReactContext(), uri)
    }

    OnDestroy {
      AppUpdater.setListener(null)
      // Posted, so the reset runs on the main looper after this callback returns.
      mainHandler.post { smsHelper.reset() }
      AppLocaleManager.setLocaleListener(null)
      StoryTranscoder.release()
      TelecomBridge.dispatchDirect = false
      TelecomBridge.eventHandler = null
      releaseProximityLock()
    }

    // Direct dispatch follows whether JavaScript has listeners: on here, off in OnStopObserving.
    OnStartObserving {
      TelecomBridge.dispatchDirect = true
    }

    OnStopObserving {
      TelecomBridge.dispatchDirect = false
    }

    AsyncFunction("startSystemCall") Coroutine { callId: String, displayName: String, isIncoming: Boolean, language: String ->
      withContext(Dispatchers.Main) {
        StartCallJob(this@WelnenoNativeModule, callId, displayName, isIncoming, language)()
      }
    }

    // Unlike startSystemCall, these jobs run on the coroutine's own dispatcher, without a switch
    // to Dispatchers.Main.
    AsyncFunction("activateSystemCall") Coroutine { ->
      ActivateCallJob()()
    }

    AsyncFunction("endSystemCall") Coroutine { callId: String ->
      EndCallJob(callId)()
    }

    AsyncFunction("selectCallRoute") Coroutine { route: String ->
      SwitchRouteJob(route)()
    }

    // Completes the pending request stored under requestId with the accepted flag.
    Function("acknowledgeCallAction") { requestId: String, accepted: Boolean ->
      TelecomBridge.completeRequest(requestId, accepted)
    }

    Function("hasSystemCall") { TelecomBridge.service?.isCallLive == true }

    Function("syncLayoutDirection") {
      AppLocaleManager.syncLayoutDirection(requireReactContext())
    }

    Function("enqueueOutbox") { accountId: Long ->
      OutboxScheduler.scheduleRecovery(requireReactContext(), accountId)
    }

    Function("cancelOutbox") { accountId: Long ->
      OutboxScheduler.cancelWork(requireReactContext(), accountId)
    }

    Function("finishOutboxWork") { workId: String, success: Boolean ->
      OutboxScheduler.completeJob(workId, success)
    }

    Function("getLayoutDirection") {
      AppLocaleManager.getLayoutDirection(requireReactContext())
    }

    // The mode is stored first, then synced, so the sync sees the new value.
    AsyncFunction("setLayoutDirection") { mode: String ->
      AppLocaleManager.setLayoutDirection(requireReactContext(), mode)
      AppLocaleManager.syncLayoutDirection(requireReactContext())
    }.runOnQueue(Queues.MAIN)

    Function("getTheme") {
      ThemeManager.getTheme(requireReactContext())
    }

    Function("setTheme") { mode: String ->
      ThemeManager.setTheme(requireReactContext(), mode)
    }

    Function("getSystemTheme") {
      ThemeManager.resolveSystemTheme(requireReactContext())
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
    // Resolves false when there is no activity and true after the flags are applied.
    AsyncFunction("setCallWindow") { enabled: Boolean ->
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      // From API 27 the activity setters are used; older versions fall back to the equivalent
      // window flags.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        activity.setShowWhenLocked(enabled)
        activity.setTurnScreenOn(enabled)
      } else {
        @Suppress("DEPRECATION")
        val flags = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        if (enabled) activity.window.addFlags(flags)
        else activity.window.clearFlags(flags)
      }
      // Keep-screen-on is set or cleared on every API level, in step with the lock-screen
      // settings.
      if (enabled) activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      true
    }.runOnQueue(Queues.MAIN)

    // Enabling acquires at most one lock; disabling releases any held lock.
    Function("setProximityScreenOff") { enabled: Boolean ->
      if (enabled) acquireProximityLock() else releaseProximityLock()
    }

    Function("canUseFullScreenIntent") {
      // Below API 34 this reports true without asking NotificationManager.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val nm = requireReactContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.canUseFullScreenIntent()
      } else true
    }

    // Opens the per-app full-screen intent settings for this package; below API 34 it does nothing
    // and resolves with no value.
    AsyncFunction("openFullScreenIntentSettings") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // NEW_TASK is added because the activity is started from a Context rather than an
        // Activity.
        val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
          .setData(Uri.parse("package:${requireReactContext().packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        requireReactContext().startActivity(intent)
      }
    }
  }

  private fun acquireProximityLock() {
    // A lock already held is kept, so repeated calls do not stack acquisitions.
    if (wakeLock?.isHeld == true) return
    val pm = requireReactContext().getSystemService(Context.POWER_SERVICE) as PowerManager
    // On devices without the proximity level no lock is created and wakeLock stays null, so a
    // later release is a no-op.
    if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
      return
    }
    val lock = pm.newWakeLock(
      PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
      "welneno:proximity"
    )
    // Not reference-counted, so the single release in releaseProximityLock frees it however many
    // times acquire ran.
    lock.setReferenceCounted(false)
    // Held for at most four hours
    lock.acquire(4 * 60 * 60 * 1000L)
    wakeLock = lock
  }

  private fun releaseProximityLock() {
    val lock = wakeLock ?: return
    // The field is cleared before releasing, so a later acquire starts fresh even if this lock
    // already timed out.
    wakeLock = null
    // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the sensor no longer reports a
    // nearby object.
    if (lock.isHeld) lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
  }

  /**
   * Fails with IllegalStateException and a message when the React context is gone, for example
   * after teardown.
   */
  private fun requireReactContext(): Context =
    appContext.reactContext ?: throw IllegalStateException("React context is not available")
}
