package app.welneno.bridge

import android.content.Context
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WelnenoNativeModule : Module() {

  /**
   * Read on every use; throws IllegalArgumentException if the React context is gone, failing the
   * call instead of passing null on.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("WelnenoNative")

    // Every name passed to sendEvent must be listed here.
    Events("onVideoProgress", "onAppUpdateState", "onTelecomEvent", "onAppLocaleChanged")

    // Listeners are set once per module creation and forward native state to JS events.
    OnCreate {
      AppUpdateManager.setStateListener { value: Map<String, Any?> ->
        sendEvent("onAppUpdateState", value)
      }
      TelecomBridge.setEventListener { value: Map<String, Any?> ->
        sendEvent("onTelecomEvent", value)
      }
      AppLocaleMonitor.setOnLocaleChanged {
        sendEvent("onAppLocaleChanged", emptyMap<String, Any?>())
      }
    }

    OnActivityEntersForeground {
      TelecomBridge.setActive(true)
      TelecomBridge.refresh()
    }

    // Reports the first full frame only while the activity is still alive.
    Function("reportFullyDrawn") { ->
      val activity = appContext.currentActivity
      if (activity != null) {
        val view = activity.window.decorView
        // Deferred to the UI thread after pending layout, so the activity can finish meanwhile;
        // the liveness check must stay inside the posted block.
        view.post {
          if (!activity.isFinishing && !activity.isDestroyed) {
            activity.reportFullyDrawn()
            view.invalidate()
          }
        }
      }
    }

    Function("queryServiceReady") { ->
      val service = TelecomBridge.getService()
      // False when no service is bound.
      service != null && service.isReady()
    }

    // Progress events carry outputPath as id so JS can tell concurrent transcodes apart.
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

    AsyncFunction("listGalleryAssets") Coroutine { offset: Long?, limit: Long? ->
      GalleryAssetStore.listAssets(context, offset, limit)
    }

    AsyncFunction("loadGalleryThumbnail") Coroutine { id: String ->
      GalleryAssetStore.loadThumbnail(context, id)
    }

    AsyncFunction("getAppUpdateStatus") Coroutine { ->
      AppUpdateManager.getStatus(context)
    }

    AsyncFunction("sendBackgroundCall") Coroutine { phoneNumber: String, roomId: String, audioOnly: Boolean, videoProfileKey: String ->
      withContext(Dispatchers.Main) {
        TelecomBridge.placeOutgoingCall(
          context,
          phoneNumber,
          roomId,
          audioOnly,
          videoProfileKey,
        )
      }
    }

    AsyncFunction("connectService") Coroutine { ->
      withContext(Dispatchers.Main) {
        TelecomBridge.connectService()
      }
    }

    AsyncFunction("checkServiceCall") Coroutine { roomId: String ->
      withContext(Dispatchers.Main) {
        val service = TelecomBridge.getService()
        // False when no service is bound or no connection matches roomId.
        service?.findExistingConnection(roomId) != null
      }
    }

    AsyncFunction("requestActiveCallRoute") Coroutine { route: String ->
      withContext(Dispatchers.Main) {
        TelecomBridge.requestActiveCallRoute(route)
      }
    }

    AsyncFunction("downloadAppUpdate") Coroutine { payload: Map<String, Any> ->
      AppUpdateManager.downloadUpdate(context, payload)
    }

    AsyncFunction("cancelAppUpdateDownload") Coroutine { ->
      AppUpdateManager.cancelUpdate(context)
    }

    AsyncFunction("checkForAppUpdate") Coroutine { allowCellularDownload: Boolean ->
      AppUpdateManager.checkAndInstall(
        context,
        { state: Map<String, Any?> -> sendEvent("onAppUpdateState", state) },
        allowCellularDownload = allowCellularDownload,
      )
    }

    AsyncFunction("installDownloadedAppUpdate") Coroutine { ->
      AppUpdateManager.checkAndInstall(
        context,
        { state: Map<String, Any?> -> sendEvent("onAppUpdateState", state) },
        true,
      )
    }
  }
}
