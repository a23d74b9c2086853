// Stand-in for React Native (starting the JS side's headless tasks), written from the project's
// calls. The handlers are the ones registered with ReactContext.registerHeadlessTask.
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)

class HeadlessJsTaskContext internal constructor(private val reactContext: ReactContext) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private val running = HashSet<Int>()
  private var lastId = 0

  /** Marks a new task running and hands it to its handler, posted to the main thread. */
  @Synchronized
  fun startTask(config: HeadlessJsTaskConfig): Int {
    val handler = reactContext.headlessTask(config.taskKey)
      ?: throw IllegalStateException("no headless task registered for '${config.taskKey}'")
    val taskId = ++lastId
    running += taskId
    mainHandler.post { handler(taskId, config.data) }
    return taskId
  }

  @Synchronized
  fun isTaskRunning(taskId: Int): Boolean = taskId in running

  @Synchronized
  fun finishTask(taskId: Int) {
    running -= taskId
  }

  companion object {
    /** One per React context. */
    @JvmStatic
    fun getInstance(reactContext: ReactContext): HeadlessJsTaskContext = reactContext.headlessJsTaskContext
  }
}
