// Stand-in for React Native (a map passed to JS, and its factory), written from the project's calls.
package com.facebook.react.bridge

class WritableMap internal constructor() {
  private val values = LinkedHashMap<String, Any?>()

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun getDouble(key: String): Double =
    values[key] as? Double ?: throw NoSuchElementException("no double under '$key'")

  /** Null when [key] is absent or holds null. */
  fun getString(key: String): String? = values[key] as String?

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}
