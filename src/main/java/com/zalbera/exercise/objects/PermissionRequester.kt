/*
 * Thin wrappers over ActivityCompat: check tells whether one permission is granted, and request
 * asks for one, with a request code defaulting to 1.
 */
package com.zalbera.exercise.objects

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

object PermissionRequester {
    fun check(activity: Activity, permission: String) =
        ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    fun request(activity: Activity, permission: String, code: Int = 1) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), code)
    }
}
