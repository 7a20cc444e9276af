/*
 * Checks the app's start in Robolectric. The application sets up React Native, the right-to-left
 * preferences and the native library loader. The launcher activity loads the main component and
 * has the JamioMedia module bound to the React context.
 */
package ir.symelio.mobile

import android.content.Context
import android.widget.TextView
import app.AppPackage
import com.facebook.react.ReactApplication
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
  @Test
  fun applicationStartsReactNativeWithAppPackageLast() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    val prefs = app.getSharedPreferences(I18nUtil.PREFS, Context.MODE_PRIVATE)
    // Both RTL flags must be stored as true in I18nUtil's preferences file, and the && makes
    // either one being false fail the test.
    assertTrue(prefs.getBoolean("allowRTL", false) && prefs.getBoolean("forceRTL", false))
    assertTrue(SoLoader.isInitialized)
    val reactApp = app as ReactApplication
    // AppPackage must come after any autolinked packages, so the test checks it as the last entry.
    assertTrue(reactApp.reactNativeHost.getPackages().last() is AppPackage)
    assertSame(reactApp.reactHost, reactApp.reactHost)
  }

  @Test
  fun launcherOpensMainActivityWhichLoadsMainAndFinishesOnBack() {
    val activity = launchApp().get()
    assertNull(activity.actionBar)
    val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals("main", (root as TextView).text.toString())
    assertSame(jamioModule(), reactContext().getNativeModule("JamioMedia"))
    assertSame(activity, reactContext().currentActivity)
    // No JS handles back here, so the press falls through to the activity's default and finishes
    // it.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
