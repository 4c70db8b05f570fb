// Stands in for Google Play services' Task (com.google.android.gms:play-services-tasks), which
// is not on Maven Central: only what the app and the Firebase replacement call.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * The result of an asynchronous operation. It is completed once, on the main looper, and its
 * listeners are called there.
 */
class Task<T> {
    private val lock = Any()
    private val listeners = ArrayList<OnCompleteListener<T>>()
    private var value: T? = null
    private var failure: Exception? = null

    @Volatile
    var isComplete: Boolean = false
        private set

    val isSuccessful: Boolean
        get() = isComplete && failure == null

    val exception: Exception?
        get() = failure

    /** The result; throws while not complete, or when the task failed. */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() {
            synchronized(lock) {
                if (!isComplete) throw IllegalStateException("Task is not yet complete")
                failure?.let { throw RuntimeExecutionException(it) }
                return value as T
            }
        }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        val completed = synchronized(lock) {
            if (!isComplete) listeners += listener
            isComplete
        }
        if (completed) {
            Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        }
        return this
    }

    internal fun setResult(result: T) {
        complete(result, null)
    }

    internal fun setException(exception: Exception) {
        complete(null, exception)
    }

    private fun complete(result: T?, exception: Exception?) {
        val toNotify = synchronized(lock) {
            check(!isComplete) { "Task is already complete" }
            value = result
            failure = exception
            isComplete = true
            ArrayList(listeners).also { listeners.clear() }
        }
        toNotify.forEach { it.onComplete(this) }
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
