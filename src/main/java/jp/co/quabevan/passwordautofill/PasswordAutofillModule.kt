/*
 * Bridges the Google credentials API to JavaScript: saveCredentials stores an email and password,
 * and requestCredentials reads a saved one back as {email, password}. Each call parks its promise
 * in a SparseArray under a request code, RC_SAVE or RC_READ, and every later outcome settles the
 * promise found under that code. When the API answers with a resolvable error, a system dialog is
 * launched with the same code, and its result returns through onActivityResult, which settles the
 * promise and clears isResolving. A second call of the same kind replaces the stored promise, so
 * only the latest caller hears the result.
 */
package jp.co.quabevan.passwordautofill

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.util.Log
import android.util.SparseArray

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest

import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.auth.api.credentials.CredentialsClient

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException

class PasswordAutofillModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(
  context),
  ActivityEventListener {

  companion object {
    private const val TAG = "PasswordAutofill"

    /** A request code to use when launching the resolution activity  */
    private const val RC_SAVE: Int = 1

    /** A request code to use when launching the resolution activity  */
    private const val RC_READ: Int = 2

    /** Credential Result  */
    private const val E_UNEXPECTED = "E_UNEXPECTED"
    /**
     * These strings are the error codes JavaScript receives on rejection; exceptions passed
     * straight through keep their own codes.
     */
    private const val E_ALREADY_RESOLVING = "E_ALREADY_RESOLVING"
    private const val E_MISSING_ID_TOKEN = "E_MISSING_ID_TOKEN"
    private const val E_FAIL_SAVE_CREDENTIAL = "E_FAIL_SAVE_CREDENTIAL"
    private const val E_FAIL_READ_CREDENTIAL = "E_FAIL_READ_CREDENTIAL"
  }

  /** Track whether an authorization activity is stacking over the current activity, so we
   * don't try to start another one on top of it.  */
  private var isResolving: Boolean = false

  /**
   * recieve javascript Promise
   */
  private val promises: SparseArray<Promise> = SparseArray<Promise>()

  /**
   * Assigned once in init and used by both bridge methods.
   */
  private val credentialsClient: CredentialsClient

  init {
    // Asks the client to offer its save dialog when saving, rather than leaving that choice to the
    // API.
    val options = CredentialsOptions.Builder().forceEnableSaveDialog().build()
    credentialsClient = Credentials.getClient(context, options)

    // Without this registration, results of the resolution dialogs would never reach
    // onActivityResult.
    context.addActivityEventListener(this)
  }

  override fun getName(): String {
    return TAG
  }

  /**
   * These three helpers settle the promise stored under requestCode and do nothing when no promise
   * was ever stored for that code.
   */
  private fun rejectPromises(requestCode: Int, code: String?, message: String) {
    if (promises.indexOfKey(requestCode) >= 0) {
      promises[requestCode].reject(code, message)
    }
  }

  private fun rejectPromises(requestCode: Int, exception: Throwable?) {
    if (promises.indexOfKey(requestCode) >= 0) {
      promises[requestCode].reject(exception)
    }
  }

  private fun resolvePromises(requestCode: Int, `object`: Any?) {
    if (promises.indexOfKey(requestCode) >= 0) {
      promises[requestCode].resolve(`object`)
    }
  }

  @ReactMethod
  fun saveCredentials(email: String, password: String, promise: Promise) {
    // Stored before the async call so that both the completion listener and onActivityResult can
    // find it later.
    promises.put(RC_SAVE, promise)
    val credential: Credential = Credential.Builder(email).setPassword(password).build()
    credentialsClient.save(credential).addOnCompleteListener { task ->
      if (task.isSuccessful()) {
        Log.d(TAG, "Credential saved.")
        resolvePromises(RC_SAVE, null)
        return@addOnCompleteListener
      }

      val e: Exception? = task.getException()
      if (e is ResolvableApiException) {
        // The promise is not settled here; the dialog's result settles it in onActivityResult.
        startResolutionForResult(e, RC_SAVE)
      } else {
        Log.w(TAG, "Save failed.", e)
        rejectPromises(RC_SAVE, e)
      }
    }
  }

  @ReactMethod
  fun requestCredentials(promise: Promise) {
    promises.put(RC_READ, promise)
    val credentialRequest: CredentialRequest =
      CredentialRequest.Builder()
          .setPasswordLoginSupported(true)
          .setAccountTypes("https://accounts.google.com")
          .build()
    credentialsClient.request(credentialRequest)
        .addOnCompleteListener { task ->
          if (task.isSuccessful()) {
            val credentialResponse: CredentialRequestResponse? = task.getResult()

            if (credentialResponse != null) {
              val credential: Credential? = credentialResponse.getCredential()
              if (credential != null) {
                processRetrievedCredential(credential)
                return@addOnCompleteListener
              }
            }
            // A successful task whose response or credential is null is treated as an error.
            rejectPromises(RC_READ, E_UNEXPECTED, "Task is successful, " +
                "but result is null.")
            return@addOnCompleteListener
          }

          val e: Exception? = task.getException()
          if (e is ResolvableApiException) {
            startResolutionForResult(e, RC_READ)
            return@addOnCompleteListener
          }

          // A non-resolvable API error is rejected with the exception itself, so JavaScript sees
          // its status code.
          if (e is ApiException) {
            Log.w(TAG, "Unexpected status code: " + e.getStatusCode())
            rejectPromises(RC_READ, e)
            return@addOnCompleteListener
          }

          Log.w(TAG, "Unexpected error")
          // Reached when the exception is neither API kind or is null; the fallback keeps the
          // message non-null.
          rejectPromises(RC_READ, E_UNEXPECTED, e?.message ?: "missing message.")
        }
  }

  /**
   * Only one resolution activity runs at a time. A second request while one is showing is rejected
   * instead of being stacked. isResolving is set only after startResolutionForResult returns
   * without throwing.
   */
  private fun startResolutionForResult(rae: ResolvableApiException, requestCode: Int) {
    if (isResolving) {
      Log.d(TAG, "resolveResult: already resolving.")
      rejectPromises(requestCode, E_ALREADY_RESOLVING, "resolveResult: already " +
          "resolving.")
      return
    }

    try {
      // The request code is passed along so the dialog's result comes back to onActivityResult as
      // RC_SAVE or RC_READ.
      rae.startResolutionForResult(currentActivity!!, requestCode)
      isResolving = true
    } catch (e: IntentSender.SendIntentException) {
      Log.w(TAG, "STATUS: Failed to send resolution.", e)
      rejectPromises(requestCode, e)
    }
  }

  /**
   * Results with any other request code belong to other activities and pass through the when
   * untouched.
   */
  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      RC_SAVE -> {
        if (resultCode == Activity.RESULT_OK) {
          Log.d(TAG, "Credential Save: OK")
          resolvePromises(RC_SAVE, null)
        } else {
          Log.w(TAG, "Credential Save: NG")
          rejectPromises(RC_SAVE, E_FAIL_SAVE_CREDENTIAL, "Credential Save: NG")
        }
        // Cleared whatever the result, so the next resolvable error can open a dialog again.
        isResolving = false
      }
      RC_READ -> {
        // A cancelled dialog or an intent without data rejects with E_FAIL_READ_CREDENTIAL.
        if (resultCode == Activity.RESULT_OK && data != null) {
          // The extra may be absent; a null credential is rejected in processRetrievedCredential.
          val credential: Credential? = data.getParcelableExtra(Credential.EXTRA_KEY)
          processRetrievedCredential(credential)
        } else {
          Log.w(TAG, "Credential Read: NG")
          rejectPromises(RC_READ, E_FAIL_READ_CREDENTIAL, "Credential Read: NG")
        }
        isResolving = false
      }
    }
  }

  /**
   * Resolves {email, password} only when the id is non-empty. A null credential or an empty id
   * rejects with E_MISSING_ID_TOKEN.
   */
  private fun processRetrievedCredential(credential: Credential?) {
    if (credential?.id?.isNotEmpty() == true) {
      val writableMap: WritableMap = Arguments.createMap()
      writableMap.putString("email", credential.id)
      // The password may be null, in which case the map holds null under "password".
      writableMap.putString("password", credential.password)
      resolvePromises(RC_READ, writableMap)
    } else {
      Log.w(TAG, "Credential does not contain ID Tokens.")
      rejectPromises(RC_READ, E_MISSING_ID_TOKEN, "Credential does not contain ID " +
          "Tokens.")
    }
  }

  /**
   * Required by ActivityEventListener; new intents are ignored.
   */
  override fun onNewIntent(intent: Intent?) {
  }
}
