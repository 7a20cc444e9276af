/*
 * Stand-in for Expo's ReactNativeHostWrapper: a ReactNativeHost that hands on to
 * the host it wraps. create() gives a host's ReactHost, the same one for the same host.
 */
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
  override fun getPackages(): List<ReactPackage> = host.getPackages()

  override fun getJSMainModuleName(): String = host.getJSMainModuleName()

  override fun getUseDeveloperSupport(): Boolean = host.getUseDeveloperSupport()

  companion object {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun create(context: Context, host: ReactNativeHost): ReactHost = host.reactHost
  }
}
