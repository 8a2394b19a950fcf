/*
 * Shared launch helpers plus tests of MainActivity's start-up, recreation, permission refusal and
 * menu actions. launchMain resets static singletons, writes the start url preference, installs
 * Firebase's init provider and only then builds the activity. This order matters: Firebase and the
 * url must be in place before onCreate runs. The other helpers give the activity, drain the main
 * looper, or expose the WebView's shadow for checks on loads and reloads.
 */
package kr.co.renmetia.smartapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

/**
 * Start url written to preferences before launch, then compared against what the WebView loaded.
 */
const val URL = "http://127.0.0.1:8080/index.html"

// Starts MainActivity as Android starts a new process, with Firebase's provider installed first
fun launchMain(url: String = URL): ActivityController<MainActivity> {
    // Each test gets a new Application, so Firebase's app list is cleared and the provider can
    // initialize the default app again.
    FirebaseApp.clearInstancesForTest()
    // Clearing this singleton makes LocalBroadcastManager bind to this test's application, not one
    // left from an earlier test.
    ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
    // MainActivity reads the url preference at start, so it is committed before the activity is
    // built.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putString("url", url).commit()
    // Registering the provider under this authority runs Firebase's initialization before
    // MainActivity is created.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "kr.co.renmetia.smartapp.firebaseinitprovider")
    // setup() takes the activity through create, start and resume to a visible window.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun startMain(url: String = URL): MainActivity = launchMain(url).get()

/**
 * Runs every task queued on the main looper, so posted work finishes before the asserts.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Shadow of the activity's WebView, which records loaded urls, evaluated scripts and reload
 * counts.
 */
fun webViewOf(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView))

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsUrlShowsVersionAndAsksPermissions() {
        val activity = startMain()

        assertEquals(URL, webViewOf(activity).lastLoadedUrl)
        // Pages loaded from file urls are not given universal access.
        assertFalse(activity.findViewById<WebView>(R.id.webView).settings.allowUniversalAccessFromFileURLs)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals("v 1.0", menu.findItem(R.id.menu_version).title)
        val request = shadowOf(activity).lastRequestedPermission
        // Permissions, the camera among them, are requested at start under REQUEST_STORAGE_PERM.
        assertEquals(MainActivity.REQUEST_STORAGE_PERM, request.requestCode)
        assertTrue(request.requestedPermissions.contains(android.Manifest.permission.CAMERA))
        // The activity consumes Escape: onKeyDown answers true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_ESCAPE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)))
    }

    @Test
    fun recreationRestoresPage() {
        val controller = launchMain()
        webViewOf(controller.get()).pushEntryToHistory(URL) // the page loaded
        // recreate() saves state, destroys the activity and builds a new one, whose WebView still
        // reports URL.
        controller.recreate()

        assertEquals(URL, controller.get().findViewById<WebView>(R.id.webView).url)
    }

    @Test
    fun clearedImageQualityKeepsStartWorking() {
        // An empty imageCompress string must not break start-up: the start url still loads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("imageCompress", "").commit()

        assertEquals(URL, webViewOf(startMain()).lastLoadedUrl)
    }

    @Test
    fun emptyUrlOpensSettings() {
        val activity = startMain("")

        // With an empty url, start goes to SettingsActivity instead.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusedPermissionShowsDialogWhoseOkOpensDetails() {
        val activity = startMain()
        val request = shadowOf(activity).lastRequestedPermission
        // Every answer is granted except the second, which is denied.
        val results = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        results[1] = PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("권한설정", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The details intent is recorded on the application, not on the activity.
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals(Uri.parse("package:kr.co.renmetia.smartapp"), started.data)
    }

    @Test
    fun settingsResultReloadsOrLoadsChangedUrl() {
        val activity = startMain()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu

        menu.performIdentifierAction(R.id.menu_settings, 0)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_SETTING, settings.requestCode)
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // Same url in preferences on RESULT_OK: the page is reloaded once.
        assertEquals(1, webViewOf(activity).reloadInvocations)

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("url", "http://127.0.0.1:8080/new.html").commit()
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // Changed url: the new url is loaded instead of reloading the old page.
        assertEquals("http://127.0.0.1:8080/new.html", webViewOf(activity).lastLoadedUrl)
    }

    @Test
    fun appSyncReloads() {
        val activity = startMain()

        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.menu_app_sync, 0)

        // The app sync menu item reloads the page once.
        assertEquals(1, webViewOf(activity).reloadInvocations)
    }
}
