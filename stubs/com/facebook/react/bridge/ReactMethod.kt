/* Stand-in for React Native's ReactMethod: marks a module method that JS may call. */
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
