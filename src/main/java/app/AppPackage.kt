/*
 * The app's own React package, which MainApplication adds after the autolinked ones: it registers
 * the JamioMedia native module for the React context it is given.
 */
package app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import ir.symelio.mobile.JamioMediaModule

class AppPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(JamioMediaModule(reactContext))
}
