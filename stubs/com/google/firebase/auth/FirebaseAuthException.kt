// Stand-in for Firebase Auth (not served to this build): a refused auth call with its error code.
package com.google.firebase.auth

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
