/* Stand-in for React Native's DefaultReactActivityDelegate: a ReactActivityDelegate with the Fabric flag. */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String?,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
