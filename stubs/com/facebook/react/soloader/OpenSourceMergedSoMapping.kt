/* Stand-in for React Native's OpenSourceMergedSoMapping: the library mapping handed to SoLoader. */
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
