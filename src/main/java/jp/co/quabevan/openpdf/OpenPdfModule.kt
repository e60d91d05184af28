/*
 * Exposes a React Native method that opens a local PDF in an outside viewer. The path becomes a
 * content URI through FileProvider under the given authority, goes into a view intent, and the
 * outcome settles the JavaScript promise.
 */
package jp.co.quabevan.openpdf

import android.content.ActivityNotFoundException
import android.content.Intent

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File

class OpenPdfModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "OpenPdf"

  @ReactMethod
  fun open(filePath: String, authority: String, promise: Promise) {
    try {
      // A path outside the paths the provider is configured for makes this throw, which lands in
      // the UNEXPECTED branch.
      val pdfUri = FileProvider.getUriForFile(reactContext, authority, File(filePath))
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(pdfUri, "application/pdf")
        // NEW_TASK is needed because the intent is started from the application context, not an
        // activity; the read grant lets the viewer open the content URI.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      reactContext.startActivity(intent)
      promise.resolve("success")
    } catch (e: ActivityNotFoundException) {
      promise.reject("ACTIVITY_NOT_FOUND", e.message)
    } catch (e: Exception) {
      promise.reject("UNEXPECTED", e.message)
    }
  }
}
