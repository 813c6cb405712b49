// Stand-in for Firebase Auth (not served to this build): signs in with a Google ID token and keeps
// its users and the signed-in user in memory only; listeners hear of every change.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val users = mutableMapOf<String, FirebaseUser>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Like Firebase, a new listener is told of the current state at once. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    /** The ID token's payload (sub, email, name) names the Google account; its user is kept. */
    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<FirebaseUser> = try {
        val claims = claims(credential)
        val user = users.getOrPut(claims.getString("sub")) {
            FirebaseUser(UUID.randomUUID().toString(), claims.optString("email"), claims.optString("name"), claims.getString("sub"))
        }
        change(user)
        Tasks.forResult(user)
    } catch (error: FirebaseAuthException) {
        Tasks.forException(error)
    }

    fun signOut() = change(null)

    @Synchronized
    internal fun delete(user: FirebaseUser) {
        users.remove(user.googleId)
        if (currentUser?.uid == user.uid) change(null)
    }

    private fun change(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance

        internal fun claims(credential: AuthCredential): JSONObject = try {
            JSONObject(String(Base64.decode(credential.idToken.orEmpty().split('.')[1], Base64.URL_SAFE)))
                .also { it.getString("sub") }
        } catch (error: Exception) {
            throw FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "unreadable ID token")
        }
    }
}
