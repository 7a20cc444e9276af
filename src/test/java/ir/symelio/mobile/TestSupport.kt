/* Starts the app as the launcher does and reaches the JamioMedia module its running host registered. */
package ir.symelio.mobile

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

fun launchApp(): ActivityController<MainActivity> {
  val app = RuntimeEnvironment.getApplication()
  return Robolectric.buildActivity(
          MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
      .setup()
}

fun reactContext(): ReactApplicationContext =
    (RuntimeEnvironment.getApplication() as ReactApplication).reactHost.currentReactContext!!

fun jamioModule(): JamioMediaModule = reactContext().getNativeModule(JamioMediaModule::class.java)!!

/** The data of each event of that name that reached JS so far. */
fun emitted(eventName: String): List<Any?> {
  val context = reactContext()
  context.awaitNativeModulesQueue()
  return context.emittedEvents.filter { it.first == eventName }.map { it.second }
}

/** A JS promise that keeps what it settled with. */
class RecordingPromise : Promise {
  var resolved: Any? = null
  var rejectedCode: String? = null

  override fun resolve(value: Any?) {
    resolved = value
  }

  override fun reject(code: String, message: String?) {
    rejectedCode = code
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    rejectedCode = code
  }
}
