// Stand-in for Google Play services (a task and its listeners), written from the project's calls.
// Only succeeded tasks are made here (no caller needs another); listeners run on the main looper,
// posted.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/** [result] is nullable as in a Task<Void>, whose result is always null. */
fun interface OnSuccessListener<in TResult> {
  fun onSuccess(result: TResult?)
}

fun interface OnFailureListener {
  fun onFailure(exception: Exception)
}

class Task<TResult> private constructor(private val result: TResult?) {
  private val mainHandler = Handler(Looper.getMainLooper())

  fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> {
    mainHandler.post { listener.onSuccess(result) }
    return this
  }

  /** A succeeded task never calls [listener]. */
  fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = this

  internal companion object {
    fun <TResult> succeeded(result: TResult?) = Task(result)
  }
}
