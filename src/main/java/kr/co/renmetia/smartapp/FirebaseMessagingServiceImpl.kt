/*
 * Forwards a push that has a notification part to MainActivity as a local broadcast with action
 * RECEIVE_FCM, the notification serialized to JSON under the fcm extra. Messages without one are
 * dropped.
 */
package kr.co.renmetia.smartapp

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

class FirebaseMessagingServiceImpl : FirebaseMessagingService() {

    // MainActivity.bReceiver shows the notification's body; a data message has none
    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification ?: return
        val intent = Intent(MainActivity.RECEIVE_FCM)
        intent.putExtra("fcm", Gson().toJson(notification))
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
