// Stand-in for Google Sign-In's client: signs in the device's account at once, no screen.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    /** The ID token is "google:" + email, and only when the options asked for one. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        val email = GoogleSignIn.deviceAccountEmail.trim()
        if (email.isEmpty()) {
            return Tasks.forException(Exception("No Google account on this device."))
        }
        val idToken = if (options.serverClientId != null) "google:$email" else null
        return Tasks.forResult(GoogleSignInAccount(email, email.substringBefore("@"), idToken))
    }
}
