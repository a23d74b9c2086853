// Stand-in for React Native (the application that owns the React host), written from the
// project's calls.
package com.facebook.react

import com.facebook.react.bridge.ReactContext
import com.facebook.react.interfaces.TaskInterface

interface ReactApplication {
  val reactHost: ReactHost?
}

interface ReactHost {
  /** Starts the React instance; the task completes when it has started or failed. */
  fun start(): TaskInterface<Void>

  val currentReactContext: ReactContext?
}
