/*
 * Logs in under a given uid with no existence check and always reports success.
 */
package com.example.viewmodel

class FallbackLoginAction(
    private val viewModel: SnapReelsViewModel,
    private val fallbackUid: String,
    private val email: String,
    private val onResult: (Boolean) -> Unit
) {
    suspend fun execute() {
        viewModel.repository.syncUserProfile(fallbackUid, email, email.substringBefore("@"), "")
        viewModel._isLoggedIn.value = true
        viewModel._authError.value = null
        onResult(true)
    }
}
