/*
 * Adapts a Firebase token task to a suspended coroutine by resuming its continuation when the task
 * completes. It resumes with the token on success or with null when the task failed.
 */
package com.example.data

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FirebaseTokenListener<TResult>(
    private val continuation: CancellableContinuation<String?>,
) : OnCompleteListener<TResult> {
    override fun onComplete(task: Task<TResult>) {
        if (task.isSuccessful) {
            val token = (task.result as GetTokenResult?)?.token
            continuation.resume(token)
        } else {
            continuation.resume(null)
        }
    }
}
