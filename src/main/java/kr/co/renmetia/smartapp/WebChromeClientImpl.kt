/*
 * Routes WebView page requests to MainActivity. A file chooser stores the page's callback and
 * opens the camera, returning true so WebView waits for that callback. A permission request is
 * stored on the activity and granted every resource it asks for.
 */
package kr.co.renmetia.smartapp

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebChromeClientImpl(private val activity: MainActivity) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // MainActivity.onActivityResult hands the photo to this callback
        activity.filePathCallbackLollipop = filePathCallback
        activity.runCamera()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        activity.webkitPermissionRequest = request
        request.grant(request.resources)
    }
}
