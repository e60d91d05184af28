/*
 * Exposes one method that echoes its two arguments back through a callback as one string, e.g.
 * ("a", 3) gives "Received numberArgument: 3 stringArgument: a".
 */
package jp.co.quabevan.searchondevice

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SearchOnDeviceModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SearchOnDevice"

  @ReactMethod
  fun sampleMethod(stringArgument: String, numberArgument: Int, callback: Callback) {
    callback.invoke("Received numberArgument: $numberArgument stringArgument: $stringArgument")
  }
}
