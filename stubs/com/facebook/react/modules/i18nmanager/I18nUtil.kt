/* Stand-in for React Native's I18nUtil: allowRTL and forceRTL store their flag for the context in shared preferences. */
package com.facebook.react.modules.i18nmanager

import android.content.Context

class I18nUtil private constructor() {
  fun allowRTL(context: Context, value: Boolean) = store(context, "allowRTL", value)

  fun forceRTL(context: Context, value: Boolean) = store(context, "forceRTL", value)

  private fun store(context: Context, key: String, value: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
  }

  companion object {
    const val PREFS = "com.facebook.react.modules.i18nmanager.I18nUtil"
    @JvmStatic val instance = I18nUtil()
  }
}
