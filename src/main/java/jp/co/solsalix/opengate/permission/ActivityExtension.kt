/*
 * Checks whether this activity already holds a runtime permission by comparing the ContextCompat
 * result with PERMISSION_GRANTED.
 */
package jp.co.solsalix.opengate.permission

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

fun Activity.hasPermission(permission: String): Boolean {
    val permissionCheck = ContextCompat.checkSelfPermission(this, permission)
    return permissionCheck == PackageManager.PERMISSION_GRANTED
}
