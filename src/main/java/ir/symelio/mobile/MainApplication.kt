/*
 * Sets up the process for React Native. The application exposes a wrapped ReactNativeHost, whose
 * package list adds AppPackage to the autolinked packages, and a ReactHost derived from that host.
 * onCreate applies the I18nUtil settings, initializes SoLoader and then notifies
 * ApplicationLifecycleDispatcher, which also receives configuration changes.
 */
package ir.symelio.mobile

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import app.AppPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            // AppPackage is appended after the autolinked list, so it is registered last.
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.apply {
                  // Packages that are not autolinked are added manually here.
                  add(AppPackage())
                }

            // In development builds the JS bundle is requested from this Metro entry module.
            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            // Developer support, such as loading the bundle from the dev server, is enabled only
            // in debug builds.
            override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

            override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
            override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
          })

  /**
   * The getter has no backing field, so each read calls ReactNativeHostWrapper.create again with
   * the same reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.create(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // I18n settings are applied before React Native is loaded.
    val i18nUtil = I18nUtil.instance
    i18nUtil.allowRTL(this, true)
    i18nUtil.forceRTL(this, true)
    // SoLoader has to be initialized before any React Native native library loads, so it precedes
    // the lifecycle dispatch.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    ApplicationLifecycleDispatcher.dispatchApplicationCreated(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards configuration changes to the same dispatcher that received the creation event.
    ApplicationLifecycleDispatcher.dispatchConfigurationChanged(this, newConfig)
  }
}
