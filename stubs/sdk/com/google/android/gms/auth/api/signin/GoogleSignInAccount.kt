// Stand-in for Google Sign-In's signed-in account.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(
    val email: String,
    val displayName: String,
    val idToken: String?,
)
