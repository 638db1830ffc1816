/*
 * After a Google sign-in, syncs the profile with the account's display name and photo URL (null
 * when absent), then the library. Only then does it mark the user logged in and report success.
 */
package com.example.viewmodel

import com.google.firebase.auth.FirebaseUser

internal suspend fun SnapReelsViewModel.signInWithGoogleSync(
    uid: String,
    userEmail: String,
    firebaseUser: FirebaseUser?,
    onResult: (Boolean) -> Unit
) {
    repository.syncUserProfile(
        uid,
        userEmail,
        firebaseUser?.displayName,
        firebaseUser?.photoUrl?.toString()
    )
    repository.syncLibrary(uid)
    _isLoggedIn.value = true
    _authError.value = null
    onResult(true)
}
