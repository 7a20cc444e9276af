/* Stand-in for React Native's NativeModule: a module JS reaches by name, invalidated on teardown. */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}
