/*
 * Reports whether the device can do strong or weak biometric authentication, and stores whether
 * biometric login is switched on. Each availability check asks BiometricManager afresh, while the
 * enabled flag lives in the shared PersistentCache under one key.
 */
package com.norsatix.exgate.lib.api.biometric

import android.content.Context
import androidx.biometric.BiometricManager
import com.norsatix.exgate.lib.api.cache.PersistentCache
import com.norsatix.exgate.lib.api.utils.StringUtils
import com.norsatix.log.Log

class Biometric(private val context: Context) {
    /**
     * Any result other than no hardware counts as true, so hardware with nothing enrolled still
     * returns true.
     */
    val hardwareAvailable: Boolean
        get() = canBiometricAuthenticate != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE

    private val canBiometricAuthenticate: Int
        get() {
            val biometricManager = BiometricManager.from(context)
            val biometricMode = BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.BIOMETRIC_WEAK
            val result = biometricManager.canAuthenticate(biometricMode)
            Log.i("EXGATE_LIB", "Biometric#canBiometricAuthenticate -> $result")
            return result
        }

    var enabled: Boolean
        get() = StringUtils.toString(persistentCache[CACHE_BIOMETRIC_LOGIN]).toBoolean()
        set(value) {
            persistentCache[CACHE_BIOMETRIC_LOGIN] = value
        }

    val available: Boolean
        get() = canBiometricAuthenticate == BiometricManager.BIOMETRIC_SUCCESS

    private val persistentCache: PersistentCache
        get() = PersistentCache.getOrCreate(context);

    companion object {
        const val CACHE_BIOMETRIC_LOGIN = "og.biometrics.login"
    }
}
