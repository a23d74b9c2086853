// Stand-in for React Native (the React context, and a registry of the JS side's headless tasks),
// written from the project's calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.util.concurrent.ConcurrentHashMap

open class ReactContext(base: Context) : ContextWrapper(base) {
  /** Set by the host. */
  var currentActivity: Activity? = null

  private val headlessTasks = ConcurrentHashMap<String, (taskId: Int, data: WritableMap) -> Unit>()

  internal val headlessJsTaskContext by lazy { HeadlessJsTaskContext(this) }

  /** What the JS app's AppRegistry.registerHeadlessTask does: [handler] runs each started task. */
  fun registerHeadlessTask(taskKey: String, handler: (taskId: Int, data: WritableMap) -> Unit) {
    headlessTasks[taskKey] = handler
  }

  internal fun headlessTask(taskKey: String) = headlessTasks[taskKey]
}
