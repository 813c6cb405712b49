/*
 * Signs users in to Firebase with a Google ID token obtained through Credential Manager, signs
 * them out, deletes their account, and publishes the signed-in user and any pending issue as a
 * StateFlow. Each public action runs through an AccountActionGate that is handed the mutable state
 * and issueForError. The user field is filled only by the Firebase auth-state listener registered
 * at construction. credential() supplies the Firebase credential both for signing in and for
 * re-authenticating before deletion.
 */
package com.zaldero.app.data

import android.content.Context
import android.util.Base64

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.GoogleAuthProvider

import com.zaldero.app.R

import java.security.SecureRandom
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

class GoogleAccounts(private val context: Context) {
    private val auth = FirebaseAuth.getInstance()
    private val credentials = CredentialManager.create(context)
    private val mutableState = MutableStateFlow(GoogleAccountState())
    val state: StateFlow<GoogleAccountState> = mutableState.asStateFlow()
    private val actions = AccountActionGate(mutableState, ::issueForError)

    init {
        // Firebase calls this listener on registration and after each sign-in or sign-out. A null
        // current user clears the user field, and a missing email or display name becomes an empty
        // string.
        auth.addAuthStateListener { firebase ->
            mutableState.update { it.copy(user = firebase.currentUser?.let { user ->
                GoogleAccount(user.uid, user.email.orEmpty(), user.displayName.orEmpty())
            }) }
        }
    }

    /**
     * Clears only the issue and leaves the user unchanged.
     */
    fun dismissIssue() = mutableState.update { it.copy(issue = null) }

    private suspend fun credential(activityContext: Context): AuthCredential {
        val clientId = context.getString(R.string.google_sign_in_client_id)
        // A blank client ID raises MissingGoogleConfiguration, which issueForError maps to
        // CONFIGURATION rather than FAILED.
        if (clientId.isBlank()) throw MissingGoogleConfiguration()
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
        val option = GetSignInWithGoogleOption.Builder(clientId)
            .setNonce(Base64.encodeToString(nonce, Base64.URL_SAFE or Base64.NO_WRAP))
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        val response = credentials.getCredential(activityContext, request).credential
        // Any other credential type fails this check with a plain IllegalStateException, which
        // issueForError reports as FAILED.
        check(response is CustomCredential &&
            response.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
        val token = GoogleIdTokenCredential.createFrom(response.data)
        // Only the ID token is passed, so the access-token argument is null.
        return GoogleAuthProvider.getCredential(token.idToken, null)
    }

    suspend fun signIn(activityContext: Context) = actions.run {
        auth.signInWithCredential(credential(activityContext)).await()
    }

    suspend fun signOut() = actions.run {
        auth.signOut()
        clearCredentialState()
    }

    suspend fun deleteAccount(activityContext: Context) = actions.run {
        // When nobody is signed in, the block returns without doing anything.
        val user = auth.currentUser ?: return@run
        // Firebase can refuse to delete a user whose sign-in is not recent, so a fresh Google
        // credential is obtained first.
        user.reauthenticate(credential(activityContext)).await()
        user.delete().await()
        auth.signOut()
        clearCredentialState()
    }

    // Failures to clear the stored credential are ignored; only cancellation propagates.
    private suspend fun clearCredentialState() {
        try {
            credentials.clearCredentialState(ClearCredentialStateRequest())
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }

    /**
     * The cases are checked from top to bottom, and a user cancellation yields null. For example,
     * a FirebaseAuthException with ERROR_INVALID_API_KEY gives CONFIGURATION, while the same
     * exception with any other code falls through to FAILED.
     */
    private fun issueForError(error: Exception) = when {
        error is GetCredentialCancellationException -> null
        error is MissingGoogleConfiguration -> AccountIssue.CONFIGURATION
        error is NoCredentialException -> AccountIssue.NO_ACCOUNT
        error is FirebaseNetworkException -> AccountIssue.NETWORK
        error is FirebaseAuthException && error.errorCode in setOf(
            "ERROR_OPERATION_NOT_ALLOWED", "ERROR_INVALID_CREDENTIAL",
            "ERROR_APP_NOT_AUTHORIZED", "ERROR_INVALID_API_KEY", "ERROR_MISSING_CLIENT_IDENTIFIER"
        ) -> AccountIssue.CONFIGURATION
        else -> AccountIssue.FAILED
    }

    /**
     * This is a private subtype of IllegalStateException, so issueForError can tell it apart from
     * a failed check().
     */
    private class MissingGoogleConfiguration : IllegalStateException()
}
