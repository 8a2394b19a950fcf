/*
 * Checks the push side of the app. A notification message reaches the running MainActivity as a
 * toast. Token and subscription outcomes are logged under each listener's tag, and a failed token
 * request does not finish the activity.
 */
package kr.co.renmetia.smartapp

import android.os.Bundle
import android.util.Log

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun incomingMessageShowsItsBody() {
        // MainActivity must be running so its receiver gets the broadcast.
        startMain()
        val service = Robolectric.buildService(FirebaseMessagingServiceImpl::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle())) // a data message has no notification
        idle()
        val message = Bundle()
        // These keys give the RemoteMessage a notification part whose body is Hello push.
        message.putString("gcm.n.e", "1")
        message.putString("gcm.n.body", "Hello push")

        service.onMessageReceived(RemoteMessage(message))
        idle()

        // The body travels through the local broadcast and is shown as a toast.
        assertEquals("Hello push", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tokenFailureIsLoggedAndAppKeepsRunning() {
        val activity = startMain()

        // The token task completes off the main thread, so this polls up to 100 times, 50 ms apart
        // (about 5 s), until its log appears.
        for (i in 1..100) {
            idle()
            if (ShadowLog.getLogsForTag("TokenCompleteListener").isNotEmpty()) break
            Thread.sleep(50)
        }

        // Here the token request fails and logs exactly one warning.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("TokenCompleteListener").single().type)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun subscribeOutcomeIsLogged() {
        SubscribeCompleteListener().onComplete(Tasks.forException(IOException("SERVICE_NOT_AVAILABLE")))
        // Logs come in call order: the failure's warning, then the success's debug line.
        SubscribeCompleteListener().onComplete(Tasks.forResult(null))

        val logs = ShadowLog.getLogsForTag("SubscribeCompleteListener")
        assertEquals(listOf(Log.WARN, Log.DEBUG), logs.map { it.type })
    }
}
