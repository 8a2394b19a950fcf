/*
 * Asks for the camera permission under the given request code, only while it is not yet granted.
 * The answer arrives in the activity's onRequestPermissionsResult.
 */
package kr.co.renmetia.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

fun requestCameraPermission(activity: Activity, requestCode: Int) {
    if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
    }
}
