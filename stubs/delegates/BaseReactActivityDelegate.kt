/* Stand-in for the delegates layer's BaseReactActivityDelegate: a ReactActivityDelegate with the Fabric flag. */
package delegates

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

abstract class BaseReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String?,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
