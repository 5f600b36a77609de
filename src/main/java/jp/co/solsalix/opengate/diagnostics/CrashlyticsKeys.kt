/*
 * Records the server URL, terminal ID and, for browser use, the current URL as Crashlytics custom
 * keys so crash reports carry them. One instance is kept in the companion and created by the first
 * getOrCreate. If Crashlytics cannot be obtained, the keys are skipped and only a debug log is
 * written.
 */
package jp.co.solsalix.opengate.diagnostics

import android.content.Context
import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norsatix.exgate.lib.api.context.exgate
import com.norsatix.log.Log

class CrashlyticsKeys private constructor(val context: Context) {

    companion object {
        private const val NOT_SET = "<not set>"
        private var instance: CrashlyticsKeys? = null
        /**
         * Later calls return the existing instance and ignore the context they pass.
         */
        fun getOrCreate(context: Context): CrashlyticsKeys {
            if (instance == null) {
                Log.d("EXGATE_LIB", "CrashlyticsKeys instance created.")
                instance = CrashlyticsKeys(context)
            }

            return instance!!
        }
    }

    fun addForBrowser(currentURL: String?) {
        // Sets the shared keys first, so browser reports carry them along with the URL.
        add()

        getFirebaseCrashlytics()?.apply {
            setCustomKey("Current URL", currentURL ?: NOT_SET)
        }
    }

    fun add() {
        val keysAndValues = CustomKeysAndValues.Builder()
            .putString("Server URL", context.exgate.serverURL?.value ?: NOT_SET)
            .putString("Terminal ID", context.exgate.terminalId.value)
            .build()

        getFirebaseCrashlytics()?.apply {
            setCustomKeys(keysAndValues)
        }

    }

}

/**
 * Returns null when getInstance throws, for example without a Firebase config, so the callers'
 * safe calls skip setting keys.
 */
private fun getFirebaseCrashlytics(): FirebaseCrashlytics? {
    return try {
        FirebaseCrashlytics.getInstance()
    } catch (e: Exception) {
        Log.d(
            "EXGATE_LIB",
            "Failed to get FirebaseCrashlytics(Maybe no Firebase config.)",
            e
        )
        null
    }
}
