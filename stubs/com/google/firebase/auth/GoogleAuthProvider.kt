// Stand-in for Firebase Auth (not served to this build): wraps a Google ID token as a credential.
package com.google.firebase.auth

class AuthCredential(val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}
