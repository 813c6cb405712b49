// Stand-in for Firebase Auth (not served to this build): a user of the in-memory FirebaseAuth.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    internal val googleId: String,
) {
    /** Succeeds only with a credential of this user's Google account. */
    fun reauthenticate(credential: AuthCredential): Task<Void?> = try {
        if (FirebaseAuth.claims(credential).getString("sub") != googleId) {
            throw FirebaseAuthException("ERROR_USER_MISMATCH", "the credential is another account's")
        }
        Tasks.forResult(null)
    } catch (error: FirebaseAuthException) {
        Tasks.forException(error)
    }

    /** Removes the user, so a later sign-in with the same account gets a new uid, and signs it out. */
    fun delete(): Task<Void?> {
        FirebaseAuth.getInstance().delete(this)
        return Tasks.forResult(null)
    }
}
