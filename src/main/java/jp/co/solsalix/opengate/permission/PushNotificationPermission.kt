/*
 * Wraps one activity to ask for the notification-posting permission: shouldQuery reports whether
 * that permission is still missing, and request shows the system prompt.
 */
package jp.co.solsalix.opengate.permission

import android.Manifest
import android.app.Activity

import androidx.core.app.ActivityCompat

class PushNotificationPermission private constructor(val activity: Activity) {
    companion object {
        const val REQUEST_CODE = 1
        fun create(activity: Activity) = PushNotificationPermission(activity)
    }

    val shouldQuery
        get() = !this.activity.hasPermission(Manifest.permission.POST_NOTIFICATIONS)

    fun request(): Int {
        ActivityCompat.requestPermissions(
            this.activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE
        )
        // Returns the same code that was passed to requestPermissions, so callers can match it in
        // the permission result.
        return REQUEST_CODE
    }
}
