/*
 * Maps a requested theme name to night-mode settings and bar icon colours, and persists the choice
 * in shared preferences. applyTheme takes the theme from its caller rather than reading the saved
 * value, so setTheme and getTheme only store and fetch it. All three normalise the name the same
 * way: anything other than light, dark or system becomes dark.
 */
package app.welneno.bridge

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat

object ThemeManager {
  private const val PREFS = "welneno.native"
  private const val SETTINGS_KEY = "theme"

  fun applyTheme(context: Context, activity: Activity?, theme: String) {
    val requestedTheme = when (theme) {
      "light", "dark", "system" -> theme
      else -> "dark"
    }

    // setApplicationNightMode exists only from API 31, so older devices rely solely on the
    // AppCompat setting below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
      val appNightMode = when (requestedTheme) {
        "light" -> UiModeManager.MODE_NIGHT_NO
        "dark" -> UiModeManager.MODE_NIGHT_YES
        else -> UiModeManager.MODE_NIGHT_AUTO
      }
      uiModeManager.setApplicationNightMode(appNightMode)
    }

    AppCompatDelegate.setDefaultNightMode(
      when (requestedTheme) {
        "light" -> AppCompatDelegate.MODE_NIGHT_NO
        "dark" -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
      }
    )

    // Without an activity, only the night modes change and the bar appearance is left as is.
    val window = activity?.window ?: return
    val resolvedTheme = if (requestedTheme == "system") {
      resolveSystemTheme(context)
    } else {
      requestedTheme
    }
    val isLight = resolvedTheme == "light"
    // Turning off contrast enforcement keeps the system from drawing its own scrim over the
    // navigation bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
    }
    WindowCompat.getInsetsController(window, window.decorView).apply {
      // A light theme asks for dark bar icons so they stay visible on light backgrounds.
      isAppearanceLightStatusBars = isLight
      isAppearanceLightNavigationBars = isLight
    }
  }

  fun getTheme(context: Context): String {
    val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(SETTINGS_KEY, "dark")
    // A missing value comes back as dark, and null also fails every comparison and falls through
    // to dark.
    return if (saved == "light" || saved == "dark" || saved == "system") saved!! else "dark"
  }

  fun setTheme(context: Context, theme: String) {
    val saved = if (theme == "light" || theme == "dark" || theme == "system") theme else "dark"
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(SETTINGS_KEY, saved)
      .apply()
  }

  fun resolveSystemTheme(context: Context): String {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    // MODE_NIGHT_YES gives dark and MODE_NIGHT_NO gives light. Any other mode, such as
    // MODE_NIGHT_AUTO, follows the system configuration's night flag.
    val night = uiModeManager.nightMode
    return if (night == UiModeManager.MODE_NIGHT_YES ||
      (night != UiModeManager.MODE_NIGHT_NO &&
        (Resources.getSystem().configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
        android.content.res.Configuration.UI_MODE_NIGHT_YES)
    ) "dark" else "light"
  }
}
