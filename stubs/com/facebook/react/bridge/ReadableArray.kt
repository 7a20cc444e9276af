/* Stand-in for React Native's ReadableArray: a JS array handed in by the caller. */
package com.facebook.react.bridge

interface ReadableArray {
  fun size(): Int

  fun getDouble(index: Int): Double
}
