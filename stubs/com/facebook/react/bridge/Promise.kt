/* Stand-in for React Native's Promise: the JS caller's pending result, handed in by the caller. */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
