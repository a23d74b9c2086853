/*
 * Exercises the module's display and device settings calls against an activity owned by
 * ExampleHost. The calls cover the fully-drawn report, the stored theme, text scale and layout
 * direction, the lock-screen call window, the proximity wake lock and the full-screen-intent
 * settings screen. value goes through host.call and hands back the resolved value, so each
 * assertion reads the call's result directly. Effects are then checked on the activity's window,
 * AppCompatDelegate, the PowerManager and application shadows, or the events the host records.
 */
package app.welneno

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import app.welneno.example.ExampleHost
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
  private val events = mutableListOf<String>()
  private val host = ExampleHost { events += it }

  @After fun close() = host.close()

  /**
   * Asserts the call returned no error before yielding its value, so a failing call breaks the
   * test here rather than in the comparison.
   */
  private fun value(name: String, vararg args: Any?) = host.call(name, *args).also { assertEquals(null, it.error) }.value

  /**
   * Both calls resolve true, yet the activity counts one report after the frame. With no current
   * activity, the call resolves false.
   */
  @Test fun reportFullyDrawnReportsOnceAfterTheNextFrame() {
    assertEquals(true, value("reportFullyDrawn"))
    assertEquals(true, value("reportFullyDrawn"))
    // Runs the main looper's queued work up to 100 ms ahead, so the posted report fires.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertEquals(1, host.activity.fullyDrawnReports)
    host.appContext.currentActivity = null
    assertEquals(false, value("reportFullyDrawn"))
  }

  @Test fun reportFullyDrawnSkipsAnActivityThatFinished() {
    // The report is requested before finish(), so it is already pending when the activity
    // finishes; after the looper runs, the count stays 0.
    host.jsCall("reportFullyDrawn")
    host.activity.finish()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertEquals(0, host.activity.fullyDrawnReports)
  }

  /**
   * dark is the default. An unknown name such as sepia reads back as dark, and applying it selects
   * night mode. light turns night mode off and switches the status bar to light appearance.
   */
  @Test fun themeIsStoredAndAppliedWithFallbacks() {
    assertEquals("dark", value("getTheme"))
    value("setTheme", "light")
    assertEquals("light", value("getTheme"))
    value("setTheme", "sepia")
    assertEquals("dark", value("getTheme"))
    value("applyTheme", "light")
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    val window = host.activity.window
    assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    value("applyTheme", "sepia")
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    // The system theme depends on the device configuration, so only its two possible values are
    // accepted.
    assertTrue(value("getSystemTheme") in setOf("light", "dark"))
  }

  @Test fun textScaleIsStored() {
    assertEquals(100, value("getTextScale"))
    value("setTextScale", 130.0)
    assertEquals(130, value("getTextScale"))
  }

  @Test fun layoutDirectionFollowsModeAndLocale() {
    val decor = host.activity.window.decorView
    assertEquals("system", value("getLayoutDirection"))
    value("setLayoutDirection", "rtl")
    assertEquals(View.LAYOUT_DIRECTION_RTL, decor.layoutDirection)
    value("setLayoutDirection", "upside-down")
    assertEquals("system", value("getLayoutDirection"))
    assertEquals(View.LAYOUT_DIRECTION_LTR, decor.layoutDirection)
    host.steps.getValue("@locale")(listOf("fa"))
    value("syncLayoutDirection")
    // The locale change is applied and reported only after the host is pumped.
    host.pump()
    assertEquals(View.LAYOUT_DIRECTION_RTL, decor.layoutDirection)
    assertEquals(listOf("event onAppLocaleChanged {\"language\":\"fa\"}"), events)
    value("syncLayoutDirection")
    assertEquals(1, events.size)
  }

  /**
   * true sets show-when-locked, turn-screen-on and keep-screen-on; false clears show-when-locked.
   * Without a current activity, the call resolves false.
   */
  @Test fun callWindowSetsTheLockScreenFlags() {
    assertEquals(true, value("setCallWindow", true))
    assertTrue(shadowOf(host.activity).showWhenLocked && shadowOf(host.activity).turnScreenOn)
    assertTrue(host.activity.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    assertEquals(true, value("setCallWindow", false))
    assertFalse(shadowOf(host.activity).showWhenLocked)
    host.appContext.currentActivity = null
    assertEquals(false, value("setCallWindow", true))
  }

  /**
   * A second enable reuses the held lock rather than taking a new one, and disable releases it.
   * Destroying host.expo releases a lock that is still held.
   */
  @Test fun proximityLockIsAcquiredOnceAndReleased() {
    value("setProximityScreenOff", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    value("setProximityScreenOff", true)
    assertSame(lock, ShadowPowerManager.getLatestWakeLock())
    value("setProximityScreenOff", false)
    assertFalse(lock.isHeld)
    value("setProximityScreenOff", true)
    host.expo.destroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  /**
   * The settings intent names this package through a package: URI. It carries
   * FLAG_ACTIVITY_NEW_TASK because it is started from the application context.
   */
  @Test fun fullScreenIntentSettingsOpenForThisPackage() {
    assertTrue(value("canUseFullScreenIntent") is Boolean)
    value("openFullScreenIntentSettings")
    val started = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.action)
    assertEquals("package:app.welneno.android", started.dataString)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }
}
