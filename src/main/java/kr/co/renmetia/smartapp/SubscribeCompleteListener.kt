/*
 * Completion callback for a topic subscription task: it logs success at debug level, or the task's
 * exception at warning level, under its own tag.
 */
package kr.co.renmetia.smartapp

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class SubscribeCompleteListener : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            Log.d("SubscribeCompleteListener", "Topic subscribed")
        } else {
            Log.w("SubscribeCompleteListener", "Topic subscription failed", task.exception)
        }
    }
}
