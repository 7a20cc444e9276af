/*
 * Stand-in for React Native's ReactHost: the React instance of one ReactNativeHost, whichever of
 * the two a caller holds.
 */
package com.facebook.react

import com.facebook.react.bridge.ReactApplicationContext

class ReactHost internal constructor(private val host: ReactNativeHost) {
  val currentReactContext: ReactApplicationContext?
    get() = host.currentReactContext

  fun start(): ReactApplicationContext = host.startInstance()
}
