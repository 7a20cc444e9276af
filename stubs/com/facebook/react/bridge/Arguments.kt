/* Stand-in for React Native's Arguments: makes map-backed WritableMaps. */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap =
      object : WritableMap {
        // A plain HashMap here, where React Native's map is native-backed.
        private val map = HashMap<String, Any?>()

        override fun putString(key: String, value: String?) {
          map[key] = value
        }

        override fun putBoolean(key: String, value: Boolean) {
          map[key] = value
        }

        override fun toHashMap() = HashMap(map)

        override fun toString() = map.toString()
      }
}
