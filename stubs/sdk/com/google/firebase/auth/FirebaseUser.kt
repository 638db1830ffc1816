// Stand-in for Firebase Auth's signed-in user; its ID token is "firebase:" + uid.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
) {
    val photoUrl: Uri? = null

    /**
     * forceRefresh is ignored; the token never changes, unlike Firebase Auth's expiring JWTs.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        if (FirebaseAuth.getInstance().hasAccount(this)) {
            Tasks.forResult(GetTokenResult("firebase:$uid"))
        } else {
            Tasks.forException(Exception("This account no longer exists."))
        }

    fun delete(): Task<Void?> {
        FirebaseAuth.getInstance().removeAccount(this)
        return Tasks.forResult(null)
    }
}
