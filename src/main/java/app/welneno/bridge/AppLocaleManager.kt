package app.welneno.bridge

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.facebook.react.bridge.ReactContext

object AppLocaleManager {
  private const val PREFS = "welneno.native"
  private const val SETTINGS_KEY = "layout_direction"

  private var listener: ((String) -> Unit)? = null
  // The app's language at the last sync; null until the first sync.
  private var lastLanguage: String? = null

  fun setLocaleListener(callback: ((String) -> Unit)?) {
    listener = callback
  }

  fun getLayoutDirection(context: Context): String {
    val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(SETTINGS_KEY, "system")
    return if (saved == "ltr" || saved == "rtl" || saved == "system") saved!! else "system"
  }

  fun setLayoutDirection(context: Context, mode: String) {
    // Unknown values fall back to "system", as in getLayoutDirection.
    val saved = if (mode == "ltr" || mode == "rtl" || mode == "system") mode else "system"
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(SETTINGS_KEY, saved)
      .apply()
  }

  /**
   * Applies the chosen direction to the current activity's window ("system" follows the app's
   * locale) and reports a language that differs from the one seen at the last sync.
   */
  fun syncLayoutDirection(context: Context) {
    val locale = context.resources.configuration.locales[0]
    val direction = when (getLayoutDirection(context)) {
      "ltr" -> View.LAYOUT_DIRECTION_LTR
      "rtl" -> View.LAYOUT_DIRECTION_RTL
      else -> TextUtils.getLayoutDirectionFromLocale(locale)
    }
    // Expo hands React Native's context, whose current activity is the one in front.
    val activity = (context as? ReactContext)?.currentActivity
    activity?.runOnUiThread { activity.window.decorView.layoutDirection = direction }
    val language = locale.language
    val previous = lastLanguage
    lastLanguage = language
    if (previous != null && previous != language) listener?.invoke(language)
  }
}
