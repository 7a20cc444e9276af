/*
 * Hosts the React Native UI in a single activity that renders the JS component "main" through a
 * delegate built by ReactActivityDelegateWrapper. It also changes back handling on older Android
 * versions.
 */
package ir.symelio.mobile

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import app.R

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so the window is created with it; passing null to
    // super means saved state is not restored.
    setTheme(R.style.AppTheme)
    super.onCreate(null)
  }

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and below the task is moved to the background instead of finishing.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) moves the task only when this activity is its root; otherwise it
      // returns false and normal back handling runs.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }

  /**
   * Must match the component name registered on the JS side, or nothing renders.
   */
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }
}
