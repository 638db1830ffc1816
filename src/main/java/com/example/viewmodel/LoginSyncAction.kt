/*
 * Decides whether a signed-in user may stay logged in by checking for a stored account under the
 * uid. If one exists, the email, profile and library are synced before the logged-in flag is set
 * and the error is cleared. If not, the auth session is ended and an error is published. The
 * callback runs only after this state is updated.
 */
package com.example.viewmodel

import com.google.firebase.auth.FirebaseUser

class LoginSyncAction(
    private val viewModel: SnapReelsViewModel,
    private val uid: String,
    private val userEmail: String,
    private val firebaseUser: FirebaseUser?,
    private val onResult: (Boolean) -> Unit
) {
    suspend fun execute() {
        val exists = viewModel.repository.checkUserExistsInMongoDB(uid)
        if (exists) {
            viewModel.repository.setCurrentEmail(userEmail)
            // Both values are null when no Firebase user was passed, so the profile sync gets null
            // name and avatar.
            val nameFromGoogle = firebaseUser?.displayName
            val avatarFromGoogle = firebaseUser?.photoUrl?.toString()
            viewModel.repository.syncUserProfile(uid, userEmail, nameFromGoogle, avatarFromGoogle)
            viewModel.repository.syncLibrary(uid)
            viewModel._isLoggedIn.value = true
            viewModel._authError.value = null
            onResult(true)
        } else {
            // Unregistered users are signed out again instead of being logged in
            viewModel.firebaseAuth.signOut()
            viewModel._isLoggedIn.value = false
            viewModel._authError.value = "Account not registered. Please sign up first."
            onResult(false)
        }
    }
}
