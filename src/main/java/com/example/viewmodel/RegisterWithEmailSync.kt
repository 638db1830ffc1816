/*
 * Finishes an email registration by saving the user profile under fallbackUid, then marks the
 * session logged in, clears any error and reports success.
 */
package com.example.viewmodel

internal suspend fun SnapReelsViewModel.registerWithEmailSync(
    fallbackUid: String,
    email: String,
    displayName: String,
    onResult: (Boolean) -> Unit
) {
    // A blank display name falls back to the email text before the first "@", or to the whole
    // email if it has no "@".
    repository.syncUserProfile(
        fallbackUid,
        email,
        displayName.takeIf { it.isNotEmpty() } ?: email.substringBefore("@"),
        ""
    )
    _isLoggedIn.value = true
    _authError.value = null
    onResult(true)
}
