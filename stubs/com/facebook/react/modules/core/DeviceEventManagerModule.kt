/* Stand-in for React Native's DeviceEventManagerModule: the JS interface events are emitted on. */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
