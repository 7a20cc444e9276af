/*
 * Stand-in for Expo's ReactActivityDelegateWrapper: hands every call on to the
 * delegate it wraps.
 */
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Ignores isNewArchitectureEnabled and only forwards to delegate; Expo's wrapper also notifies
 * packages' activity lifecycle listeners.
 */
@Suppress("UNUSED_PARAMETER")
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName: String?
    get() = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun loadApp(appKey: String) = delegate.loadApp(appKey)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
