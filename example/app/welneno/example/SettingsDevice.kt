/*
 * Sets up the settings jobs on the host: it marks the proximity-screen-off wake lock level as
 * supported, registers an "@locale" step that swaps Robolectric's resource qualifiers, and adds a
 * part to what "@show" prints. That part reads the activity's window, AppCompat's default night
 * mode, the UiModeManager, the latest wake lock and the fully-drawn count anew at each "@show".
 */
package app.welneno.example

import android.app.UiModeManager
import android.content.Context
import android.os.PowerManager
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The device's part for the settings jobs: its host steps, and what `@show` prints of them. */
fun installSettingsSteps(host: ExampleHost) {
  // This phone has a proximity sensor.
  shadowOf(host.app.getSystemService(PowerManager::class.java))
    .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
  // The user picks another language for the app.
  host.steps["@locale"] = { args -> RuntimeEnvironment.setQualifiers(args[0] as String) }
  // Each "@show" drains the app's queue of started activities until nextStartedActivity gives
  // null, so a started activity prints once and a later "@show" lists only newer starts; a night
  // mode missing from nightModes prints as null.
  host.show += {
    val activity = host.activity
    val flags = activity.window.attributes.flags
    val shadow = shadowOf(activity)
    val nightModes = mapOf(
      AppCompatDelegate.MODE_NIGHT_NO to "no", AppCompatDelegate.MODE_NIGHT_YES to "yes",
      AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM to "follow-system", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED to "unspecified",
    )
    val ui = host.app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    listOf(
      "window: showWhenLocked=${shadow.showWhenLocked} turnScreenOn=${shadow.turnScreenOn} " +
        "keepScreenOn=${flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0} " +
        "layoutDirection=${if (activity.window.decorView.layoutDirection == 1) "rtl" else "ltr"}",
      "night mode: app=${nightModes[AppCompatDelegate.getDefaultNightMode()]} system=${ui.nightMode}",
      "proximity lock held: ${ShadowPowerManager.getLatestWakeLock()?.isHeld == true}",
      "reported fully drawn: ${activity.fullyDrawnReports} time(s)",
    ) + generateSequence { shadowOf(host.app).nextStartedActivity }.map { "started activity: ${it.action} ${it.data ?: ""}" }
  }
}
