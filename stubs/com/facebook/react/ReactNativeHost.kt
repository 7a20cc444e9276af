/*
 * Stand-in for React Native's ReactNativeHost. No JS engine runs here, so the React instance it
 * makes on first use is a ReactApplicationContext of the application holding the native modules
 * of every package in getPackages(); clear() tears it down and invalidates those modules.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactNativeHost protected constructor(private val application: Application) {
  private var context: ReactApplicationContext? = null
  internal val reactHost: ReactHost by lazy { ReactHost(this) }

  abstract fun getPackages(): List<ReactPackage>

  open fun getJSMainModuleName(): String = "index.android"

  abstract fun getUseDeveloperSupport(): Boolean

  internal val currentReactContext: ReactApplicationContext?
    @Synchronized get() = context

  @Synchronized
  internal fun startInstance(): ReactApplicationContext =
      context ?: ReactApplicationContext(application).also { created ->
        context = created
        getPackages().forEach { created.addNativeModules(it.createNativeModules(created)) }
      }

  @Synchronized
  fun clear() {
    context?.tearDown()
    context = null
  }
}
