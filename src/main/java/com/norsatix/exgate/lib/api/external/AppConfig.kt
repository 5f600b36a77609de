/*
 * Reads the device's managed app restrictions once into an in-memory map holding a server URL,
 * tenant code, login name, mail address and managed device ID, each trimmed. getOrCreate fetches
 * the restriction bundle, builds the single instance and loads it. persist stores the map in
 * PersistentCache, and isChanged compares the live values with that stored copy to tell whether
 * the managed configuration differs from what was last persisted.
 */
package com.norsatix.exgate.lib.api.external

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle

import com.norsatix.exgate.lib.api.cache.PersistentCache
import com.norsatix.log.Log

import java.io.Serializable

class AppConfig private constructor(
    private val context: Context,
    private var values: MutableMap<String, Any?> = mutableMapOf()
): Serializable {

    val serverURL: String
        get() {
            // Non-null cast: reading this before a bundle with a server URL was loaded throws, so
            // check loaded first.
            return values[KEY_SERVER_URL] as String
        }

    val tenantCode: String?
        get() {
            return values[KEY_TENANT_CODE] as? String
        }

    val loginName: String?
        get() {
            return values[KEY_LOGIN_NAME] as? String
        }

    val mailAddress: String?
        get() {
            return values[KEY_MAIL_ADDRESS] as? String
        }

    val managedDeviceId: String?
        get() {
            return values[KEY_MANAGED_DEVICE_ID] as? String
        }

    val loaded: Boolean
        get() {
            // True only after loadFromAppConfigBundle stored a server URL; a missing entry means
            // false.
            return values[KEY_LOADED] as? Boolean ?: false
        }

    val isChanged: Boolean
        get() {
            // With nothing persisted the comparison is against null, equals returns false for it,
            // and isChanged is true.
            return this != persistent
        }

    private val persistent: AppConfig?
        get() {
            // Rebuilt from the cache on every read; a missing or non-map entry yields null.
            val values = PersistentCache
                .getOrCreate(context)[CACHE_KEY] as? MutableMap<String, Any?>?
            return if (values == null)
                null
            else AppConfig(context, values)
        }

    val loginNameProvided: Boolean
        get() = loginName?.trim()?.isNotEmpty() == true

    val managedDeviceIdProvided: Boolean
        get() = managedDeviceId?.trim()?.isNotEmpty() == true

    private fun loadFromAppConfigBundle() {
        val bundle = appConfigBundle
        if (bundle != null) {
            Log.d("EXGATE_LIB", "App config: $bundle")

            for (key in bundle.keySet()) {
                Log.d("EXGATE_LIB", "App config set: key: $key -> value: ${bundle[key]}")
            }

            // Without a server URL nothing is stored and loaded stays false, so the optional
            // fields are not read either.
            val serverURL = bundle.safeGet(KEY_SERVER_URL)
            if (serverURL == null) {
                Log.i("EXGATE_LIB", "Server URL in app config is required.")
                return
            }
            values[KEY_SERVER_URL] = serverURL.trim()

            // Optional keys: a missing one is stored as null.
            values[KEY_TENANT_CODE] = bundle.safeGet(KEY_TENANT_CODE)?.trim()
            values[KEY_LOGIN_NAME] = bundle.safeGet(KEY_LOGIN_NAME)?.trim()
            values[KEY_MAIL_ADDRESS] = bundle.safeGet(KEY_MAIL_ADDRESS)?.trim()
            values[KEY_MANAGED_DEVICE_ID] = bundle.safeGet(KEY_MANAGED_DEVICE_ID)?.trim()

            values[KEY_LOADED] = true

        } else {
            Log.i("EXGATE_LIB", "App config is null")
        }
    }

    /**
     * Stores the current values under CACHE_KEY, where persistent later reads them back.
     */
    fun persist() {
        PersistentCache
            .getOrCreate(context)[CACHE_KEY] = values
    }

    /**
     * Compares the five configuration strings only; loaded is not part of equality.
     */
    override fun equals(other: Any?): Boolean {
        if (other is AppConfig) {
            if (serverURL != other.serverURL) {
                return false
            }
            if (tenantCode != other.tenantCode) {
                return false
            }
            if (loginName != other.loginName) {
                return false
            }
            if (mailAddress != other.mailAddress) {
                return false
            }
            if (managedDeviceId != other.managedDeviceId) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        // Hashes the same five fields that equals compares, so equal configs get equal hashes.
        var result = serverURL.hashCode()
        result = 31 * result + (tenantCode?.hashCode() ?: 0)
        result = 31 * result + (loginName?.hashCode() ?: 0)
        result = 31 * result + (mailAddress?.hashCode() ?: 0)
        result = 31 * result + (managedDeviceId?.hashCode() ?: 0)
        return result
    }

    companion object {
        const val CACHE_KEY = "eg.app.config"
        const val KEY_SERVER_URL = "serverURL"
        const val KEY_TENANT_CODE = "tenantCode"
        const val KEY_LOGIN_NAME = "loginName"
        const val KEY_MAIL_ADDRESS = "mailAddress"
        const val KEY_MANAGED_DEVICE_ID = "managedDeviceId"
        const val KEY_LOADED = "loaded"

        private var instance: AppConfig? = null

        var appConfigBundle: Bundle? = null

        fun getOrCreate(context: Context): AppConfig {
            // Fetched only while still null, so a null result from the system is retried on the
            // next call.
            if (appConfigBundle == null) {
                appConfigBundle = applicationRestrictions(context)
            }
            // The bundle is applied once, when the instance is first built; later changes to
            // appConfigBundle do not reload values.
            if (instance == null) {
                instance = AppConfig(context)
                instance?.loadFromAppConfigBundle()
            }
            return instance!!
        }

        private fun applicationRestrictions(context: Context): Bundle? {
            val rm = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
            return rm.applicationRestrictions
        }
    }
}
