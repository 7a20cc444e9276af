/* Stand-in for SoLoader: no native library loads here, so init only records that it ran. */
package com.facebook.soloader

import android.content.Context
import com.facebook.react.soloader.OpenSourceMergedSoMapping

object SoLoader {
  @JvmStatic
  var isInitialized = false
    private set

  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun init(context: Context, mapping: OpenSourceMergedSoMapping) {
    isInitialized = true
  }
}
