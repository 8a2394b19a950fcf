/*
 * Hosts a web page in a WebView and gives it native features through a JavaScript bridge
 * registered as "Android": camera capture, barcode scanning, a progress overlay, key-value storage
 * and keyboard hiding. A bridge call that needs another app stores the page's callback function
 * name in a field and launches that app with a request code. onActivityResult later turns the
 * returned data into a JavaScript call with the stored name, or into the WebView's pending
 * file-chooser callback. The page URL and the FCM topic come from default shared preferences.
 * Notification payloads arrive as local broadcasts and are shown as toasts.
 */
package kr.co.renmetia.smartapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.android.material.navigation.NavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ktx.messaging
import com.google.gson.Gson

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kr.co.renmetia.utils.requestCameraPermission

class MainActivity : AppCompatActivity() {

    /**
     * Target file of the most recent camera launch. The REQUEST_TAKE_PHOTO and file-chooser result
     * branches read it, so a result arriving before captureImage or runCamera has set it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageUri: Uri
    internal lateinit var webkitPermissionRequest    : PermissionRequest
    lateinit var bManager                   : LocalBroadcastManager
    /**
     * Pending WebView file-chooser callback. onActivityResult hands it one value, either the
     * parsed result or null, and then sets it back to null.
     */
    internal var filePathCallbackLollipop   : ValueCallback<Array<Uri>>? = null
    private var downloadManager             : DownloadManager? = null
    private var cameraImageUri              : Uri? = null
    private var savedToken = ""
    /**
     * Values the page stores through addSetting. They are kept only in memory, so they are lost
     * whenever the activity is recreated.
     */
    private var settings = hashMapOf<String, Any>()
    /**
     * Built while the activity is constructed on the main thread, so Runnables posted from bridge
     * methods run on the UI thread.
     */
    private var handler = Handler()
    private var filePath = ""
    private var imageCaptureCallback = ""
    /**
     * JPEG quality from 0 to 100, passed to Bitmap.compress. It is overwritten in onCreate from
     * the "imageCompress" preference.
     */
    private var imageCompress = 30
    private var barcodeScanCallback = ""

    companion object {
        const val ACTION_SCAN      = "com.google.zxing.client.android.SCAN"
        const val RECEIVE_FCM      = "kr.co.renmetia.FCM.message"
        /**
         * Request codes let onActivityResult tell returning activities apart. REQUEST_STORAGE_PERM
         * is also the request code of the runtime permission request in checkPermission.
         */
        const val REQUEST_SETTING  = 1
        const val REQUEST_TAKE_PHOTO = 2
        const val REQUEST_BARCODE  = 3
        const val REQUEST_FILECHOOSER_LOLLIPOP = 100

        const val REQUEST_STORAGE_PERM = 97
        const val REQUEST_CAMERA_PERM  = 98
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val webView = findViewById<WebView>(R.id.webView)
        // Puts the WebView's history and current page into the bundle, so that a recreated
        // activity can return to the same page instead of reloading the start URL.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val webView = findViewById<WebView>(R.id.webView)
        webView.restoreState(savedInstanceState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true consumes Escape, so the superclass never handles it. Every other key
            // goes through the default handling.
            KeyEvent.KEYCODE_ESCAPE -> true // if pressed escape key
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The permission request runs asynchronously, so the rest of setup continues before the
        // user answers. The answers arrive in onRequestPermissionsResult.
        checkPermission()

        bManager = LocalBroadcastManager.getInstance(this)
        // The receiver is registered here and unregistered in onDestroy, so it is live for this
        // activity's whole lifetime.
        bManager.registerReceiver(bReceiver, IntentFilter(RECEIVE_FCM))

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val menu: Menu = navigationView.menu
        val navVersion: MenuItem = menu.findItem(R.id.menu_version)

        // Version 표시
        val pm = applicationContext.packageManager
        val packageName: String = applicationContext.packageName
        val info = pm.getPackageInfo(packageName, 0)
        val version: String? = info.versionName
        navVersion.title = "v $version"

        findViewById<WebView>(R.id.webView).webViewClient = WebViewClientImpl()
        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClientImpl(this)
        // JavaScript is enabled and this activity is exposed to it as "Android", so every
        // @JavascriptInterface method below can be called by the loaded page.
        findViewById<WebView>(R.id.webView).settings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webView).settings.defaultTextEncodingName = "UTF-8"
        findViewById<WebView>(R.id.webView).settings.databaseEnabled = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).addJavascriptInterface(this@MainActivity, "Android")

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // The toggle ties the toolbar's drawer button to the DrawerLayout. Registering it as a
        // drawer listener keeps the icon in step with the drawer's state.
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            toolbar,
            R.string.open,
            R.string.close
        )

        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)

        navigationView.setNavigationItemSelectedListener(object: NavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(it: MenuItem): Boolean {
                when (it.itemId) {
                    R.id.menu_settings -> {
                        val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                        // Started for a result, so onActivityResult can reload or navigate the
                        // WebView after the user saves settings.
                        startActivityForResult(intent, REQUEST_SETTING)
                    }
                    R.id.menu_app_sync -> {
                        val webView = findViewById<WebView>(R.id.webView)
                        webView.reload()
                    }
                }

                // The drawer closes after any item is chosen, including items with no branch here.
                // Returning true marks the item as selected.
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                return true
            }
        })

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A default is used only when the preference is absent. A stored empty string still
        // reaches the empty check below and opens the settings screen.
        val url = sharedPreferences.getString("url", "http://203.0.113.9:10002/gr.html")
        val topic = sharedPreferences.getString("topic", "Example")
        val imageCompressString = sharedPreferences.getString("imageCompress", "30")
        // A missing or non-numeric value falls back to 30. For example, "abc" gives null from
        // toIntOrNull, and 30 is used instead.
        imageCompress = imageCompressString?.toIntOrNull() ?: 30

        if (url.isNullOrEmpty()) {
            val intent = Intent(this, SettingsActivity::class.java)
            // This launch is not for a result, so the REQUEST_SETTING branch never runs for it.
            // Nothing is loaded and no topic is subscribed until the activity is created again.
            startActivity(intent)
        } else {
            if (savedInstanceState == null) {
                // After recreation the saved history is restored instead of loading the start URL,
                // which keeps the user's current page.
                findViewById<WebView>(R.id.webView).loadUrl(url)
            } else {
                findViewById<WebView>(R.id.webView).restoreState(savedInstanceState)
            }


            // Subscribes to the preference topic and requests the messaging token. Both run
            // asynchronously, and their results go to the listener objects.
            Firebase.messaging.subscribeToTopic(topic!!).addOnCompleteListener(SubscribeCompleteListener())
            FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenCompleteListener())
            Firebase.messaging.setAutoInitEnabled(true)

        }

    }

    override fun onDestroy() {
        bManager.unregisterReceiver(bReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()


    }

    override fun onResumeFragments() {
        super.onResumeFragments()


    }

    fun runCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (intent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
                return
            }

            // Continue only if the File was successfully created
            imageUri = Uri.fromFile(photoFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // Uses the file-chooser request code, so the photo comes back through the
            // filePathCallbackLollipop branch of onActivityResult, with imageUri used when the
            // result has no data.
            startActivityForResult(intent, REQUEST_FILECHOOSER_LOLLIPOP)
        }
    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"

        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
            /* directory */
        )
    }

    override fun onPostResume() {
        super.onPostResume()
    }

    fun checkPermission() {
        // The request is made if any one of the five permissions is missing, and it asks for all
        // five again.
        if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestPermissions(
                arrayOf(
                    Manifest.permission.INTERNET,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), REQUEST_STORAGE_PERM
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_STORAGE_PERM -> {
                if (grantResults.isNotEmpty()) {
                    // Each denied entry builds and shows its own dialog, so two denials show two
                    // dialogs stacked on top of each other.
                    for (grantResult in grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            val builder =
                                AlertDialog.Builder(
                                    ContextThemeWrapper(
                                        this,
                                        R.style.Theme_AppCompat_Light_Dialog
                                    )
                                )
                            builder.setTitle("권한설정")
                            builder.setMessage("권한을 모두 허용해주셔야 정상적으로 사용 가능능합니다.\r\n권한설정으로 이동할까요?")
                            builder.setPositiveButton("확인",
                                DialogInterface.OnClickListener { dialog, which ->
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        .setData(Uri.parse("package:${applicationContext.packageName}"))
                                    // Opens this app's system details page, where the user can
                                    // grant the permissions by hand.
                                    startActivity(intent)
                                })
                            builder.setNegativeButton("취소",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(p0: DialogInterface?, p1: Int) {
                                        // Terminate the app when the permissions are declined
                                        android.os.Process.sendSignal(
                                            android.os.Process.myPid(),
                                            android.os.Process.SIGNAL_KILL
                                        )
                                    }
                                })
                            builder.show()
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SETTING) {
            if (resultCode == RESULT_OK) {
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                val url = sharedPreferences.getString("url", "")

                val webView = findViewById<WebView>(R.id.webView)

                // If the saved URL equals the current page, the page is reloaded so it picks up
                // changes. Otherwise the new URL is loaded.
                if (webView.url == url) {
                    webView.reload()
                } else {
                    // getString with an empty default returns a non-null value when the key is
                    // absent, which the !! depends on.
                    webView.loadUrl(url!!)
                }
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)

            val scaleDivider = 2
            // Halves the height and keeps the aspect ratio. For example, a 4000×3000 photo gives a
            // height of 3000/2 = 1500 and a width of 4000*1500/3000 = 2000.
            val desiredHeightImageSize : Int = bitmap.height / scaleDivider

            val desiredWidthImageSize : Int = bitmap.width * desiredHeightImageSize / bitmap.height
            val bmp : Bitmap = Bitmap.createScaledBitmap( bitmap, desiredWidthImageSize, desiredHeightImageSize, true )
            val baos = ByteArrayOutputStream()

            // imageCompress is the JPEG quality, so lower preference values give smaller, lossier
            // images.
            bmp.compress( Bitmap.CompressFormat.JPEG, imageCompress, baos )

            val imageBytes = baos.toByteArray()
            val base64String = Base64.encodeToString(imageBytes, Base64.DEFAULT)
            // The encoded JPEG is passed as the single string argument to the page function named
            // in captureImage.
            findViewById<WebView>(R.id.webView).loadUrl("javascript:" + imageCaptureCallback + "('" + base64String + "')");
        }else if (requestCode == REQUEST_BARCODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanner returns the decoded text and its format name as the extras
                // "SCAN_RESULT" and "SCAN_RESULT_FORMAT".
                var contents: String? = data!!.getStringExtra("SCAN_RESULT")
                val format: String? = data.getStringExtra("SCAN_RESULT_FORMAT")
                // Scanned values are passed as escaped JS string literals
                findViewById<WebView>(R.id.webView).evaluateJavascript(barcodeScanCallback + "(" + JSONObject.quote(contents) + "," + JSONObject.quote(format) + ")", null)
                Toast.makeText(this, "Content:" + contents + " Format:" + format, Toast.LENGTH_LONG)
                    .show()
            }
        } else if (requestCode == REQUEST_STORAGE_PERM) {
            // This branch passes REQUEST_CAMERA_PERM on to the helper requestCameraPermission.
            requestCameraPermission(this, REQUEST_CAMERA_PERM)
        } else if (requestCode == REQUEST_FILECHOOSER_LOLLIPOP) {
            if (resultCode == RESULT_OK) {
                // Without a pending chooser callback there is nobody to deliver to, so the result
                // is dropped.
                if (this.filePathCallbackLollipop == null)
                    return

                var resultData: Intent = data ?: Intent()

                if (resultData.data == null) {
                    // A camera launched with EXTRA_OUTPUT may return no data Uri. In that case the
                    // file it wrote to is used, so parseResult still yields that photo.
                    resultData.data = imageUri
                }

                this.filePathCallbackLollipop?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        resultData
                    )
                )
                this.filePathCallbackLollipop = null
            } else {
                // On cancel the callback must still get a value. Passing null tells the WebView
                // nothing was chosen and lets the page open the chooser again.
                this.filePathCallbackLollipop?.let {
                    it.onReceiveValue(null)
                    this.filePathCallbackLollipop = null
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    val bReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when(intent.action) {
                RECEIVE_FCM -> {
                    val fcm = intent.getStringExtra("fcm")
                    // The "fcm" extra must be JSON that Gson can map onto
                    // RemoteMessage.Notification. Only its body is shown.
                    val msg = Gson().fromJson<RemoteMessage.Notification>(fcm, RemoteMessage.Notification::class.java)

                    Toast.makeText(baseContext, msg.body, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    @JavascriptInterface
    fun saveToken(token: String) {
        // JavaScript bridge calls run off the main thread. This plain field keeps the token in
        // memory only for the current activity instance.
        savedToken = token
    }

    @JavascriptInterface
    fun getToken(): String {
        return savedToken
    }

    @JavascriptInterface
    fun addSetting(key: String, value: Any) {
        // A repeated key replaces the earlier value.
        settings[key] = value
    }

    @JavascriptInterface
    fun getSetting(key: String): Any? {
        return settings[key]
    }

    @JavascriptInterface
    fun go(file: String) {
        // UI Thread 전환을 위해 Handler를 사용한다.
        handler.post(object: Runnable {
            override fun run() {
                // Each file argument is appended to filePath and then loaded. WebView calls must
                // run on the UI thread, which is why the call is posted.
                findViewById<WebView>(R.id.webView).loadUrl(filePath + file)
            }

        })
    }

    @JavascriptInterface
    fun showProgress() {
        // UI Thread 전환을 위해 Handler를 사용한다.
        handler.post(object: Runnable {
            override fun run() {
                // FLAG_NOT_TOUCHABLE makes the window ignore touches while the spinner shows. Only
                // hideProgress clears it, so each showProgress call needs a matching hideProgress
                // call.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                val progressBar = findViewById<ProgressBar>(R.id.progressBarMain)
                progressBar.visibility = View.VISIBLE
            }

        })
    }

    @JavascriptInterface
    fun hideProgress() {
        // UI Thread 전환을 위해 Handler를 사용한다.
        handler.post(object: Runnable {
            override fun run() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                val progressBar = findViewById<ProgressBar>(R.id.progressBarMain)
                // INVISIBLE hides the spinner but keeps its layout space, so the page layout does
                // not shift.
                progressBar.visibility = View.INVISIBLE
            }

        })
    }



    @JavascriptInterface
    fun captureImage(callbackFunctionName: String) {
        // Stored until the REQUEST_TAKE_PHOTO result arrives. A second call before that result
        // replaces the name, so only the latest callback receives the image.
        imageCaptureCallback = callbackFunctionName;

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // If no camera app resolves the intent, nothing is launched and the callback is never
        // called.
        if (intent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
                return
            }

            // Continue only if the File was successfully created
            imageUri = Uri.fromFile(photoFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        }
    }

    @JavascriptInterface
    fun scanBarcode(barcodeScanCallbackFunctionName: String) {
        try {
            barcodeScanCallback = barcodeScanCallbackFunctionName;
            val intent = Intent(ACTION_SCAN)

            // startActivityForResult throws ActivityNotFoundException when no installed app
            // handles ACTION_SCAN, which leads to the store prompt below.
            startActivityForResult(intent, REQUEST_BARCODE)
        } catch (anfe: ActivityNotFoundException) {
            val downloadDialog = AlertDialog.Builder(this)
            downloadDialog.setTitle("No Scanner Found")
            downloadDialog.setMessage("Download a scanner code activity?")
            downloadDialog.setPositiveButton(
                android.R.string.yes,
                object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        val marketUri =
                            Uri.parse("market://search?q=pname:com.google.zxing.client.android")
                        val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
                        try {
                            // If no app can open market: links either, the exception is swallowed
                            // and the dialog simply closes.
                            startActivity(marketIntent)
                        } catch (anfe: ActivityNotFoundException) {
                        }
                    }

                })
            downloadDialog.setNegativeButton(android.R.string.no, ScanNegativeListener())
            downloadDialog.show()
        }
    }

    @JavascriptInterface
    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(this)
        }
        // Hides the soft keyboard attached to the window that the chosen view belongs to.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
