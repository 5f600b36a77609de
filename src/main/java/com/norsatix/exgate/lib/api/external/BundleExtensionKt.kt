/*
 * Reads a string from a Bundle, giving null when the key is absent.
 */
@file:JvmName("BundleExtensionKt")

package com.norsatix.exgate.lib.api.external

import android.os.Bundle

fun Bundle.safeGet(key: String) : String? {
    return if (containsKey(key))
        getString(key, null)
    else null
}
