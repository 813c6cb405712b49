// Stand-in for the device's Google account picker (Google Play services is not served to this
// build). Credential Manager reaches it through the manifest's androidx.credentials.
// CREDENTIAL_PROVIDER_KEY when the platform's own credential service is not there. A Sign in with
// Google request gets an ID token for the first Google account on the device (AccountManager type
// com.google; its user data "name" is the display name), and NoCredentialException when there is
// none. The token is an unsigned JWT that the Firebase Auth stand-in reads.
package com.zaldero.app.stubs

import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class DeviceAccountCredentialProvider(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val accounts = AccountManager.get(this.context)
        val account = accounts.getAccountsByType("com.google").firstOrNull()
        if (option == null || account == null) {
            executor.execute { callback.onError(NoCredentialException()) }
            return
        }
        val name = accounts.getUserData(account, "name").orEmpty()
        val claims = JSONObject()
            .put("sub", account.name)
            .put("email", account.name)
            .put("name", name)
            .put("aud", option.serverClientId)
            .put("nonce", option.nonce)
        val token = listOf(JSONObject().put("alg", "none"), claims).joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(account.name)
            .setIdToken(token)
            .setDisplayName(name.ifBlank { null })
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    /** Nothing is remembered between requests, so there is nothing more to clear. */
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    /** The manifest entry that carries the provider's class name; it is never bound. */
    class Holder : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }
}
