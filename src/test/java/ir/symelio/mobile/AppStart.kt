/*
 * The app's start: boots it in Robolectric as Android does (MainApplication from the manifest, the
 * launcher intent resolved and its activity taken through create, start and resume) and prints
 * what came up. It asserts nothing; the README's start command runs it.
 */
package ir.symelio.mobile

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    println("application: ${app.javaClass.name}")
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
    println("activity: ${activity.javaClass.name}")
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
    println("component: ${root.text}")
    println("packages: ${(app as ReactApplication).reactNativeHost.getPackages().map { it.javaClass.name }}")
    val context = app.reactHost.currentReactContext!!
    context.nativeModules.forEach { println("native module: ${it.getName()} (${it.javaClass.name})") }
  }
}
