/*
 * Stand-in for React Native's ReactActivityDelegate: onCreate loads the main component through the
 * application's ReactHost, starting the React instance, and shows a plain root view naming the
 * component (no JS renders here); resume, pause, destroy and activity results reach the context.
 */
package com.facebook.react

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

open class ReactActivityDelegate(
    private val activity: ReactActivity,
    open val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { loadApp(it) }
  }

  open fun loadApp(appKey: String) {
    reactHost.start()
    activity.setContentView(TextView(activity).apply { text = appKey })
  }

  open fun onResume() {
    reactHost.currentReactContext?.onHostResume(activity)
  }

  open fun onPause() {
    reactHost.currentReactContext?.onHostPause(activity)
  }

  open fun onDestroy() {
    reactHost.currentReactContext?.onHostDestroy(activity)
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    reactHost.currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }

  /** True when JS took the back press; no JS runs here, so it never does. */
  open fun onBackPressed(): Boolean = false
}
