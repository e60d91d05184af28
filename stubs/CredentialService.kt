/*
 * Stand-in for Google's credential (Smart Lock for Passwords) service, a sign-in service that
 * needs Google Play services (see README). Each client keeps what was saved through it in memory:
 * a request gives the one saved login, asks the user to pick (a resolution) when several are
 * saved, and fails with an ApiException when nothing is saved.
 */
package stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.auth.api.credentials.CredentialRequestResult
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialsClient::class, isInAndroidSdk = false)
class ShadowCredentialsClient {
    private lateinit var context: Context
    private val saved = LinkedHashMap<String, Credential>()

    @Implementation
    protected fun __constructor__(context: Context, options: Auth.AuthCredentialsOptions) {
        this.context = context
    }

    /**
     * Save always succeeds at once here, unlike Google's client, whose save can instead fail with
     * a resolution asking the user to confirm.
     */
    @Implementation
    fun save(credential: Credential): Task<Void> {
        saved[credential.id] = credential
        return Tasks.forResult(null)
    }

    @Implementation
    fun request(request: CredentialRequest): Task<CredentialRequestResponse> {
        val credentials = saved.values.toList()
        return when (credentials.size) {
            0 -> Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
            1 -> Tasks.forResult(CredentialRequestResponse().apply { setResult(Result(credentials[0])) })
            else -> {
                val picker = PendingIntent.getActivity(
                    context, 0, Intent(ACTION_PICK_CREDENTIAL).setPackage(context.packageName),
                    PendingIntent.FLAG_IMMUTABLE
                )
                Tasks.forException(
                    ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, picker))
                )
            }
        }
    }

    private class Result(private val credential: Credential) : CredentialRequestResult {
        override fun getStatus() = Status.RESULT_SUCCESS
        override fun getCredential() = credential
    }

    companion object {
        const val ACTION_PICK_CREDENTIAL = "stubs.action.PICK_CREDENTIAL"
    }
}
