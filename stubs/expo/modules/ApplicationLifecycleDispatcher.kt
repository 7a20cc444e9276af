/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher, which hands application
 * events to the packages' lifecycle listeners; no package here listens, so it hands on nothing.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

@Suppress("UNUSED_PARAMETER")
object ApplicationLifecycleDispatcher {
  @JvmStatic fun dispatchApplicationCreated(application: Application) {}

  @JvmStatic fun dispatchConfigurationChanged(application: Application, newConfig: Configuration) {}
}
