// Stand-in for React Native (a task the caller can wait on), written from the project's calls.
package com.facebook.react.interfaces

import java.util.concurrent.TimeUnit

interface TaskInterface<T> {
  /** True when the task completed within the timeout. */
  fun waitForCompletion(timeout: Long, unit: TimeUnit): Boolean

  fun isFaulted(): Boolean

  fun isCancelled(): Boolean
}
