// Stand-in for Play services' Task, as the fused location stand-in returns it: already complete,
// so each listener runs as it is added.
package com.google.android.gms.tasks

/**
 * Declares no members, unlike Play services' CancellationToken with isCancellationRequested.
 */
abstract class CancellationToken

class Task<T>(private val result: T?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        if (exception == null) listener(result as T)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        exception?.let(listener)
        return this
    }
}
