// Stand-in for Firebase Auth's Google provider: wraps a Google ID token for signInWithCredential.
package com.google.firebase.auth

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken ?: "")
}
