// Stand-in for Google Sign-In: the device holds one Google account, no network.
package com.google.android.gms.auth.api.signin

import android.content.Context

object GoogleSignIn {
    /** The email of the device's Google account; a run or a test may set it. Blank means none. */
    @Volatile
    var deviceAccountEmail: String = "viewer@example.com"

    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)
}
