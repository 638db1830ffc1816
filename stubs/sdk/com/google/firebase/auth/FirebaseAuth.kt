// Stand-in for Firebase Auth: accounts kept in memory for the life of the process, no network.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor() {
    // A Google account has no password, so it cannot sign in with one.
    private class Account(val user: FirebaseUser, val password: String?)

    // Keyed by the email in lower case.
    private val accounts = ConcurrentHashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = FirebaseUser(newUid(), email.trim(), null)
        if (accounts.putIfAbsent(key(email), Account(user, password)) != null) {
            return Tasks.forException(Exception("An account already exists for this email."))
        }
        return signedIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[key(email)]
        if (account?.password == null || account.password != password) {
            return Tasks.forException(Exception("The email or password is wrong."))
        }
        return signedIn(account.user)
    }

    /** Accepts a Google ID token of the form "google:" + email, and finds or creates that account. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val email = credential.idToken.removePrefix("google:").trim()
        if (!credential.idToken.startsWith("google:") || email.isEmpty()) {
            return Tasks.forException(Exception("The Google ID token is not valid."))
        }
        val account = accounts.computeIfAbsent(key(email)) { Account(FirebaseUser(newUid(), email, null), null) }
        return signedIn(account.user)
    }

    fun signOut() {
        currentUser = null
    }

    internal fun hasAccount(user: FirebaseUser): Boolean = accounts[key(user.email ?: "")]?.user === user

    internal fun removeAccount(user: FirebaseUser) {
        accounts.remove(key(user.email ?: ""))
        if (currentUser === user) currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun key(email: String) = email.trim().lowercase()

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}
