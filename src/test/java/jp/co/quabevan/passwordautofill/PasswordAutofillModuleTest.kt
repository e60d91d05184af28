package jp.co.quabevan.passwordautofill

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.credentials.Credential
import jp.co.quabevan.NativeModulesPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HostApplication
import stubs.JsPromise
import stubs.callFromJs as call

@RunWith(RobolectricTestRunner::class)
class PasswordAutofillModuleTest {
    private lateinit var app: HostApplication
    private lateinit var activity: Activity
    private lateinit var module: PasswordAutofillModule

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as HostApplication
        module = NativeModulesPackage().createNativeModules(app.reactContext)
            .single { it.name == "PasswordAutofill" } as PasswordAutofillModule
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This makes the activity the context's current one, so the picker intent below can be
        // seen among the activity's started-for-result intents.
        app.reactContext.onHostResume(activity)
    }

    private fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        app.reactContext.onActivityResult(activity, requestCode, resultCode, data)
    }

    private fun login(email: String) = Credential.Builder(email).setPassword("pw-$email").build()

    @Test
    fun savedLoginIsGivenBackOnRequest() {
        assertEquals("rejected EUNSPECIFIED: 4: ", call(module::requestCredentials).toString())

        assertEquals("resolved null", call { module.saveCredentials("a@example.com", "secret", it) }.toString())
        assertEquals(
            "resolved {password=secret, email=a@example.com}",
            call(module::requestCredentials).toString()
        )
    }

    @Test
    fun resolutionResultsSettleTheReadPromise() {
        // With two logins saved, the service asks the user to pick one.
        call { module.saveCredentials("a@example.com", "a", it) }
        call { module.saveCredentials("b@example.com", "b", it) }
        val picked = call(module::requestCredentials)
        // The read stays pending while the picker waits for its activity result.
        assertFalse(picked.settled)
        assertEquals(
            "stubs.action.PICK_CREDENTIAL",
            shadowOf(activity).nextStartedActivityForResult.intent.action
        )
        activityResult(2, Activity.RESULT_OK, Intent().putExtra(Credential.EXTRA_KEY, login("b@example.com")))
        assertEquals("resolved {password=pw-b@example.com, email=b@example.com}", picked.toString())

        val cancelled = call(module::requestCredentials)
        // An OK result with no data rejects the read.
        activityResult(2, Activity.RESULT_OK, null)
        assertEquals("rejected E_FAIL_READ_CREDENTIAL: Credential Read: NG", cancelled.toString())

        val noId = call(module::requestCredentials)
        // An intent without a credential gives a different rejection code.
        activityResult(2, Activity.RESULT_OK, Intent())
        assertEquals("E_MISSING_ID_TOKEN", noId.code)

        // This read is left waiting on the picker, because two logins are still saved, so a second
        // read made meanwhile is rejected at once.
        call(module::requestCredentials)
        assertEquals("E_ALREADY_RESOLVING", call(module::requestCredentials).code)
    }

    @Test
    fun saveResultsSettleTheSavePromise() {
        // The results arrive as if the service had asked the user to confirm the save.
        val declined = JsPromise()
        // Calling the module directly, without callFromJs, leaves the main looper unrun, so the
        // activity result is the first thing able to settle the promise.
        module.saveCredentials("a@example.com", "a", declined.promise)
        activityResult(1, Activity.RESULT_CANCELED, null)
        assertEquals("rejected E_FAIL_SAVE_CREDENTIAL: Credential Save: NG", declined.toString())

        val confirmed = JsPromise()
        module.saveCredentials("a@example.com", "a", confirmed.promise)
        activityResult(1, Activity.RESULT_OK, null)
        assertEquals("resolved null", confirmed.toString())
    }
}
