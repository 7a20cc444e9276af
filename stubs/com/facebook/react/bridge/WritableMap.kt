/* Stand-in for React Native's WritableMap: a map built for JS. */
package com.facebook.react.bridge

interface WritableMap {
  fun putString(key: String, value: String?)

  fun putBoolean(key: String, value: Boolean)

  fun toHashMap(): HashMap<String, Any?>
}
