/*
 * Exposes two promise-based methods that report how many processors the JVM sees; both resolve
 * with Runtime.availableProcessors, so they return the same number, and any exception is rejected
 * under the code "getProcessorCount error".
 */
package jp.co.quabevan.processinfo

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ProcessInfoModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "ProcessInfo"

  @ReactMethod
  fun getProcessorCount(promise: Promise) {
    try {
      // The count can change while the process runs, so each call reads it afresh.
      promise.resolve(Runtime.getRuntime().availableProcessors())
    } catch (e: Exception) {
      promise.reject("getProcessorCount error", e)
    }
  }

  @ReactMethod
  fun getActiveProcessorCount(promise: Promise) {
    try {
      promise.resolve(Runtime.getRuntime().availableProcessors())
    } catch (e: Exception) {
      promise.reject("getProcessorCount error", e)
    }
  }
}
