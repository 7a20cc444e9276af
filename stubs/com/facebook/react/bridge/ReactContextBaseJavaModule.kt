/* Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its React context. */
package com.facebook.react.bridge

import android.app.Activity

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) :
    NativeModule {
  protected val currentActivity: Activity?
    get() = reactContext.currentActivity

  override fun invalidate() {}
}
