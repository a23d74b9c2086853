// Stand-in for Expo modules (the app context a module reads), written from the project's calls.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** Set by the host; both stay null until it sets them. */
class AppContext {
  var reactContext: Context? = null
  var currentActivity: Activity? = null
}
