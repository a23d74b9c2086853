// Stand-in for Expo modules (the promise a JS call waits on), written from the project's calls.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
