/*
 * Drives MainActivity's JavaScript interface the way page script would, and checks what comes back
 * to the page. Before each test the needed permissions are granted. Camera tests call
 * installCamera first so the capture intent resolves and the photo can be written and scanned.
 * Results are then delivered with receiveResult, as the camera or scanner app would deliver them.
 * Checks read the WebView shadow's last loaded url or last evaluated script, plus toasts, dialogs
 * and started intents.
 */
package kr.co.renmetia.smartapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.ProgressBar

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity

    @Before
    fun start() {
        // permissions granted, so that only the page's own requests start activities
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        activity = startMain()
        // The object registered under the name Android is a MainActivity, so its bridge methods
        // are called on it directly.
        bridge = webViewOf(activity).getJavascriptInterface("Android") as MainActivity
    }

    // Android's part: a camera app and the Pictures folder
    private fun installCamera() {
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(activity.packageManager).addActivityIfNotPresent(camera)
        // The capture intent is implicit, so the camera activity needs a filter with
        // CATEGORY_DEFAULT to resolve.
        val filter = IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        shadowOf(activity.packageManager).addIntentFilterForActivity(camera, filter)
        // Creating the Pictures folder lets the photo file be written there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        // The provider is registered under the media authority, which MediaStore calls resolve to.
        Robolectric.setupContentProvider(MediaScanProvider::class.java, "media")
    }

    // Android's media provider, asked by the platform to scan the camera's file: it answers the file's uri
    class MediaScanProvider : ContentProvider() {
        /**
         * Answers every call, whatever the method, with a Bundle holding a file uri built from
         * arg; a null arg throws.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val result = Bundle()
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(File(arg!!)))
            return result
        }
        override fun onCreate() = true
        /**
         * The remaining operations return null or zero rows.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun bridgeKeepsValuesLoadsPagesAndShowsProgress() {
        // Values stored through the bridge read back unchanged.
        bridge.saveToken("token-1")
        bridge.addSetting("mode", "dark")
        assertEquals("token-1", bridge.getToken())
        assertEquals("dark", bridge.getSetting("mode"))

        bridge.go("page.html")
        bridge.showProgress()
        // idle() drains the main looper, so any work these calls queued has run before the checks.
        idle()
        assertEquals("page.html", webViewOf(activity).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progressBarMain).visibility)
        // While progress shows, FLAG_NOT_TOUCHABLE is set on the window so touches are ignored;
        // hideProgress clears it, leaving 0 after the mask.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)

        bridge.hideProgress()
        idle()
        assertEquals(View.INVISIBLE, activity.findViewById<ProgressBar>(R.id.progressBarMain).visibility)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun capturedPhotoReachesPageAsHalfSizeBase64Jpeg() {
        installCamera()
        // Each captureImage starts the camera for a result; this first one is answered with
        // RESULT_CANCELED.
        bridge.captureImage("onPhoto")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(URL, webViewOf(activity).lastLoadedUrl) // a cancelled capture hands the page nothing

        bridge.captureImage("onPhoto")
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The camera is told where to save through EXTRA_OUTPUT, and the path of that file uri is
        // the photo, which must sit in Pictures.
        val photo = File(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        assertEquals(Environment.DIRECTORY_PICTURES, photo.parentFile!!.name)
        // Writes a real 40 x 20 JPEG so the activity has a file to read.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo)

        // RESULT_OK comes with no data intent, so the activity must read the photo from the path
        // it chose itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)

        val js = webViewOf(activity).lastLoadedUrl
        // The page callback gets the Base64 text as one single-quoted argument in a javascript:
        // url.
        assertTrue(js.startsWith("javascript:onPhoto('") && js.endsWith("')"))
        // The Base64 text starts after the 20-character prefix javascript:onPhoto(' and ends
        // before the closing two characters ').
        val jpeg = Base64.decode(js.substring("javascript:onPhoto('".length, js.length - 2), Base64.DEFAULT)
        // Robolectric's MediaStore reads every photo as 100 x 100: the page gets it at half size
        val image = ImageIO.read(jpeg.inputStream())
        // 100 / 2 = 50 on each side; the 40 x 20 size written above plays no part.
        assertEquals(50, image.width)
        assertEquals(50, image.height)
    }

    @Test
    fun scanResultReachesPageAsQuotedArguments() {
        bridge.scanBarcode("onScan")
        val scanner = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.ACTION_SCAN, scanner.intent.action)

        // The scanned text holds a double quote, to check escaping: 12"34 must arrive as "12\"34".
        val result = Intent().putExtra("SCAN_RESULT", "12\"34").putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, result)

        // Both values arrive as double-quoted literals joined by a comma with no space, with the
        // embedded quote backslash-escaped. They go through evaluateJavascript, not loadUrl.
        assertEquals("onScan(\"12\\\"34\",\"QR_CODE\")", webViewOf(activity).lastEvaluatedJavascript)
        // The toast shows the raw text, unescaped.
        assertEquals("Content:12\"34 Format:QR_CODE", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noScannerOffersMarketOrDismisses() {
        // With checkActivities(true), starting an intent that nothing resolves throws, which makes
        // scanBarcode show its dialog.
        shadowOf(activity.application).checkActivities(true)
        bridge.scanBarcode("onScan")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("No Scanner Found", shadowOf(dialog).title)
        // Turned off again so the market intent is recorded even though no store app is installed.
        shadowOf(activity.application).checkActivities(false)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens a market search for the scanner package.
        assertEquals(Uri.parse("market://search?q=pname:com.google.zxing.client.android"), shadowOf(activity).nextStartedActivity.data)

        shadowOf(activity.application).checkActivities(true)
        bridge.scanBarcode("onScan")
        val again = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button only dismisses the dialog: nothing is started.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(again.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fileChooserHandsPhotoUriOrNullOnCancel() {
        installCamera()
        // Android's WebView provider, which parses the chooser's result into the uri it holds
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            if (method.name == "parseFileChooserResult") arrayOf((args[1] as Intent).data) else null
        }
        // The provider proxy answers getStatics with the statics proxy, whose
        // parseFileChooserResult returns the data uri of the intent it is handed. Every other
        // method gives null.
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        // Put into WebViewFactory's static provider field, so later provider lookups get the proxy
        // instead of loading one.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
        val webView = activity.findViewById<WebView>(R.id.webView)
        val chrome = webViewOf(activity).webChromeClient
        var received: Array<Uri>? = null

        // Returning true tells WebView the callback will be called later; the lambda records what
        // it gets.
        assertTrue(chrome.onShowFileChooser(webView, { received = it }, null))
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The camera runs under the file chooser request code, which routes its result to the
        // stored callback.
        assertEquals(MainActivity.REQUEST_FILECHOOSER_LOLLIPOP, camera.requestCode)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // On RESULT_OK the callback receives exactly one uri: the EXTRA_OUTPUT location given to
        // the camera.
        assertArrayEquals(arrayOf(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), received)

        chrome.onShowFileChooser(webView, { received = it }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled capture passes null to the callback, and the activity's stored callback is
        // cleared afterwards.
        assertNull(received)
        assertNull(activity.filePathCallbackLollipop)
    }

    @Test
    fun pagePermissionRequestIsKeptAndGranted() {
        var granted: Array<String>? = null
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(URL)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        }

        // The request is stored on the activity and granted every resource it listed, here video
        // and audio capture.
        webViewOf(activity).webChromeClient.onPermissionRequest(request)

        assertSame(request, activity.webkitPermissionRequest)
        assertArrayEquals(request.resources, granted)
    }
}
