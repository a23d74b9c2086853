package app.welneno.example

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.welneno.bridge.WelnenoNativeModule
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext
import com.facebook.react.interfaces.TaskInterface
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The host app: a React Native application whose ReactHost gives a ReactContext over it. */
class ExampleApp : Application(), ReactApplication {
  override fun onCreate() {
    super.onCreate()
    // The app's startup initialises WorkManager; work-testing's synchronous one stands in for the
    // device's scheduler.
    WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
  }

  val reactContext by lazy { ReactContext(this) }
  /** Whether the React instance starts without fault; null makes the host missing. */
  var reactStarts: Boolean? = true

  override val reactHost: ReactHost?
    get() = reactStarts?.let { ok ->
      object : ReactHost {
        override fun start(): TaskInterface<Void> = StartTask(!ok)
        override val currentReactContext: ReactContext? get() = reactContext
      }
    }

  private class StartTask(private val faulted: Boolean) : TaskInterface<Void> {
    override fun waitForCompletion(timeout: Long, unit: TimeUnit) = true
    override fun isFaulted() = faulted
    override fun isCancelled() = false
  }
}

/** The app's own activity: it hands activity results to Expo, as the app's activity does. */
class HostActivity : ComponentActivity() {
  var fullyDrawnReports = 0

  override fun reportFullyDrawn() {
    fullyDrawnReports++
    super.reportFullyDrawn()
  }

  @Deprecated("Forwarded as the host app does")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    ExampleHost.current?.expo?.activityResult(this, OnActivityResultPayload(requestCode, resultCode, data))
  }
}

/** What a settled JS call gave: its value, or the rejection's message. */
data class Outcome(val value: Any?, val error: String? = null)

/**
 * Does the host's part around WelnenoNativeModule: the app with its resumed launcher activity,
 * Expo's loading of the module, and Android's routine work (main looper, started services).
 */
class ExampleHost(val out: (String) -> Unit = ::println) {
  val app = org.robolectric.RuntimeEnvironment.getApplication() as ExampleApp
  val activityController = Robolectric.buildActivity(HostActivity::class.java)
  val activity: HostActivity
  val module = WelnenoNativeModule()
  val appContext: AppContext
  val expo: ModuleHost
  /** Host steps of the script ("@name"), each registered by a device part. */
  val steps = mutableMapOf<String, (List<Any?>) -> Unit>()
  /** What `@show` prints: each device part adds the lines a person would notice. */
  val show = mutableListOf<() -> List<String>>()
  /** Values a device part makes at run time (e.g. an update APK's checksum): a JS string argument "\$name" stands for values[name]. */
  val values = mutableMapOf<String, Any?>()
  /** JS listeners of the module's events (name, body): the app's part that reacts to them. */
  val listeners = mutableListOf<(String, Map<String, Any?>?) -> Unit>()
  private val services = mutableListOf<ServiceController<out Service>>()

  init {
    current = this
    val launcher = ComponentName(app, HostActivity::class.java)
    shadowOf(app.packageManager).apply {
      addActivityIfNotPresent(launcher)
      addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    activity = activityController.setup().get()
    activityController.windowFocusChanged(true)
    app.reactContext.currentActivity = activity
    appContext = AppContext().apply {
      reactContext = app.reactContext
      currentActivity = activity
    }
    expo = ModuleHost(module, appContext) { name, body ->
      out("event $name ${json(body)}")
      listeners.toList().forEach { it(name, body) }
    }
    // Expo's part for a foreground app whose JS listens to the module's events.
    expo.create()
    expo.startObserving()
    expo.enterForeground()
    steps["@show"] = { show.forEach { part -> part().forEach { out("  $it") } } }
    installSettingsSteps(this)
    installTelecomSteps(this)
    installOutboxSteps(this)
    installSmsSteps(this)
    installMediaSteps(this)
    installUpdateSteps(this)
  }

  /** Calls a JS function of the module and does Android's part until it settles (at most [seconds]). */
  fun call(name: String, vararg args: Any?, seconds: Long = 20): Outcome {
    var outcome: Outcome? = null
    expo.call(name, args.map(::fill), object : Promise {
      override fun resolve(value: Any?) { outcome = Outcome(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) { outcome = Outcome(null, "$code: $message") }
    })
    val end = System.currentTimeMillis() + seconds * 1000
    while (outcome == null && System.currentTimeMillis() < end) {
      pump()
      Thread.sleep(2)
    }
    pump()
    return outcome ?: Outcome(null, "still pending after $seconds s")
  }

  /** What the JS app does on its own: calls a function of the module without waiting; a rejection prints. */
  fun jsCall(name: String, vararg args: Any?) = expo.call(name, args.toList(), object : Promise {
    override fun resolve(value: Any?) {}
    override fun reject(code: String, message: String?, cause: Throwable?) = out("$name rejected: $message")
  })

  /** [value] with each "\$name" string in it replaced by values[name]. */
  fun fill(value: Any?): Any? = when (value) {
    is String -> if (value.startsWith("\$") && value.drop(1) in values) values[value.drop(1)] else value
    is Map<*, *> -> value.mapValues { fill(it.value) }
    is List<*> -> value.map(::fill)
    else -> value
  }

  /** Android's routine part: runs what is due on the main looper, starts and stops services. */
  fun pump() {
    repeat(3) {
      shadowOf(Looper.getMainLooper()).idle()
      while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Service>
        // A running service gets the new start; otherwise Android creates one.
        val running = services.firstOrNull { it.get().javaClass == cls }
        if (running != null) running.withIntent(intent).startCommand(0, 2)
        else services += Robolectric.buildService(cls, intent).create().startCommand(0, 1)
      }
      services.removeAll { controller ->
        shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
      }
    }
  }

  fun runningServices(): List<Service> = services.map { it.get() }

  fun close() {
    expo.destroy()
    pump()
    services.toList().forEach { it.destroy() }
    current = null
  }

  companion object {
    var current: ExampleHost? = null

    /** [value] as JS would print it: JSON, whole numbers without a fraction, "/" unescaped. */
    fun json(value: Any?): String = when (value) {
      null -> "null"
      is String -> JSONObject.quote(value)
      is Map<*, *> -> JSONObject(value).toString()
      is Collection<*> -> JSONArray(value).toString()
      is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong().toString() else value.toString()
      else -> value.toString()
    }.replace("\\/", "/")
  }
}
