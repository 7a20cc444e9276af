/*
 * Stand-in for React Native's generated PackageList: the autolinked packages, of which this
 * repository has none.
 */
package com.facebook.react

@Suppress("UNUSED_PARAMETER")
class PackageList(host: ReactNativeHost) {
  /** A fresh mutable list on each read, so the caller may add its own packages. */
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
