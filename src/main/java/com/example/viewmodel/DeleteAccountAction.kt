/*
 * Deletes the account through the repository and, only on success, signs out and clears login and
 * transaction state, then passes the repository's flag and message to the callback.
 */
package com.example.viewmodel

import com.google.firebase.auth.FirebaseUser

class DeleteAccountAction(
    private val viewModel: SnapReelsViewModel,
    private val user: FirebaseUser,
    private val idToken: String,
    private val onResult: (Boolean, String) -> Unit
) {
    suspend fun execute() {
        val result = viewModel.repository.deleteAccount(user.uid, idToken)
        if (result.first) {
            viewModel.firebaseAuth.signOut()
            viewModel._isLoggedIn.value = false
            viewModel._transactions.value = emptyList()
        }
        onResult(result.first, result.second)
    }
}
