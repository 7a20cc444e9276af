/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint. Nothing loads the new architecture
 * here, so the Fabric flag that fabricEnabled reports stays off.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic val fabricEnabled: Boolean = false
}
