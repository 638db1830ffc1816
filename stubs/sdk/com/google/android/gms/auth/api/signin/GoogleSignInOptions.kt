// Stand-in for Google Sign-In's options: whether an ID token is asked for.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(internal val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId

        fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        fun requestEmail(): Builder = this

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId)
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}
