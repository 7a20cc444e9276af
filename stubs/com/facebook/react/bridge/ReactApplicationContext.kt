/*
 * Stand-in for React Native's ReactApplicationContext: the application's context for one React
 * instance. It holds the native modules, the current activity and the activity-event listeners,
 * runs work on one native-modules thread, and stands in for JS: every event emitted through
 * getJSModule(RCTDeviceEventEmitter) is recorded, in order, in emittedEvents.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val modules = CopyOnWriteArrayList<NativeModule>()
  private val activityEventListeners = CopyOnWriteArrayList<BaseActivityEventListener>()
  private val nativeModulesQueue = Executors.newSingleThreadExecutor()

  /** What reached JS: each emitted event's name and data. */
  val emittedEvents: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()

  private val deviceEventEmitter =
      object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          emittedEvents.add(eventName to data)
        }
      }

  @Volatile
  var currentActivity: Activity? = null
    private set

  val nativeModules: List<NativeModule>
    get() = modules

  fun <T : NativeModule> getNativeModule(moduleInterface: Class<T>): T? =
      modules.filterIsInstance(moduleInterface).firstOrNull()

  fun getNativeModule(moduleName: String): NativeModule? = modules.find { it.getName() == moduleName }

  internal fun addNativeModules(created: List<NativeModule>) {
    modules.addAll(created)
  }

  fun hasActiveReactInstance(): Boolean = !nativeModulesQueue.isShutdown

  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)

  fun runOnNativeModulesQueueThread(runnable: Runnable) {
    nativeModulesQueue.execute(runnable)
  }

  /** Waits until the work queued on the native-modules thread so far has run. */
  fun awaitNativeModulesQueue() {
    nativeModulesQueue.submit {}.get()
  }

  fun addActivityEventListener(listener: BaseActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  fun onHostPause(activity: Activity) {
    currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  /** Tears the instance down: the modules are invalidated and the native-modules thread ends. */
  internal fun tearDown() {
    modules.forEach { it.invalidate() }
    modules.clear()
    nativeModulesQueue.shutdown()
    currentActivity = null
  }
}
