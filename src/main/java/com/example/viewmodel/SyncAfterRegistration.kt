/*
 * Syncs a newly registered user's profile and library, then marks the session logged in, clears
 * the auth error and reports success.
 */
package com.example.viewmodel

import com.google.firebase.auth.FirebaseUser

internal suspend fun syncAfterRegistration(
    model: SnapReelsViewModel,
    uid: String,
    userEmail: String,
    displayName: String,
    firebaseUser: FirebaseUser?,
    onResult: (Boolean) -> Unit
) {
    // An empty displayName falls back to the Firebase user's name, which may itself be null.
    val finalName = displayName.takeIf { it.isNotEmpty() } ?: firebaseUser?.displayName
    model.repository.syncUserProfile(
        uid = uid,
        email = userEmail,
        displayName = finalName,
        photoUrl = firebaseUser?.photoUrl?.toString()
    )
    model.repository.syncLibrary(uid)
    model._isLoggedIn.value = true
    model._authError.value = null
    onResult(true)
}
