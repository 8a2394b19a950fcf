/*
 * Completion callback for the messaging token request: it logs the token at debug level on
 * success, or the task's exception as a warning on failure.
 */
package kr.co.renmetia.smartapp

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class TokenCompleteListener : OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            Log.d("TokenCompleteListener", "FCM token: ${task.result}")
        } else {
            Log.w("TokenCompleteListener", "FCM token failed", task.exception)
        }
    }
}
