/*
 * Signs in to Firebase with a Google ID token. On success it records the email and runs
 * signInWithGoogleSync in viewModelScope. On failure it stores an error message and reports false.
 */
package com.example.viewmodel

import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.launch

private fun SnapReelsViewModel.signInWithGoogleCredential(
    idToken: String,
    fallbackEmail: String,
    onResult: (Boolean) -> Unit
) {
    val credential = GoogleAuthProvider.getCredential(idToken, null)
    firebaseAuth.signInWithCredential(credential).addOnCompleteListener { task ->
        if (task.isSuccessful) {
            val firebaseUser = firebaseAuth.currentUser
            val userEmail = firebaseUser?.email ?: fallbackEmail
            // With no current user, uid becomes empty and the email falls back to fallbackEmail.
            val uid = firebaseUser?.uid ?: ""
            repository.setCurrentEmail(userEmail)
            // A coroutine is launched because the completion listener is not a suspend context and
            // the sync step suspends.
            viewModelScope.launch {
                signInWithGoogleSync(uid, userEmail, firebaseUser, onResult)
            }
        } else {
            val errorMsg = task.exception?.localizedMessage ?: "Firebase auth failed"
            _authError.value = errorMsg
            onResult(false)
        }
    }
}
