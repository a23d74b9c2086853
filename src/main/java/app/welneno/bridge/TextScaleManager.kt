/*
 * Keeps a text scale percent in the same preferences file that AppLocaleManager also uses.
 */
package app.welneno.bridge

import android.content.Context

object TextScaleManager {
  private const val PREFS = "welneno.native"
  private const val SETTINGS_KEY = "text_scale"

  // 100 percent until a scale has been set.
  fun getTextScale(context: Context): Int =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(SETTINGS_KEY, 100)

  /**
   * Stores any Int unchecked; apply() writes to disk in the background.
   */
  fun setTextScale(context: Context, percent: Int) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putInt(SETTINGS_KEY, percent)
      .apply()
  }
}
