/*
 * Holds the library's process-wide state in one instance built on first request: server URL,
 * terminal ID, file deliverer, uploader, phone-number consent and setup flag. The server URL,
 * consent and setup flag are read from cache at construction and written back on every assignment,
 * so changes should go through these setters. The automatic-setup check combines the managed app
 * configuration with the setup flag.
 */
package com.norsatix.exgate.lib.api.context

import android.content.Context

import com.norsatix.exgate.lib.api.environment.TerminalId
import com.norsatix.exgate.lib.api.external.AppConfig
import com.norsatix.exgate.lib.api.settings.AgreeToUsePhoneNumber
import com.norsatix.exgate.lib.api.settings.ServerURL
import com.norsatix.exgate.lib.api.settings.filedeliverer.FileDeliverer
import com.norsatix.exgate.lib.api.settings.uploader.Uploader
import com.norsatix.exgate.lib.api.state.SetupFinished
import com.norsatix.log.Log

class ExgateContext private constructor(
    private val context: Context
) {
    var serverURL: ServerURL? = ServerURL.createFromCache(context)
        set(value) {
            field = value
            // A null assignment clears the field but skips the cache write.
            field?.writeToCache()
        }

    val terminalId: TerminalId = TerminalId(context)

    val fileDeliverer: FileDeliverer = FileDeliverer(context)

    val uploader: Uploader = Uploader(context)

    var agreeToUsePhoneNumber: AgreeToUsePhoneNumber = AgreeToUsePhoneNumber.createFromCache(context)
        set(value) {
            field = value
            field.writeToCache()
        }

    var setupFinished: SetupFinished = SetupFinished.createFromCache(context)
        set(value) {
            field = value
            field.writeToCache()
        }

    val shouldSetupAutomaticallyFromAppConfig: Boolean
        get() {
            val appConfig = AppConfig.getOrCreate(context)
            // loaded is tested first, so isChanged runs only after a server URL was read; the
            // result is true when the managed config differs from its persisted copy or setup is
            // unfinished.
            return appConfig.loaded && (appConfig.isChanged || !setupFinished.value)
        }

    companion object Instance {
        private var instance : ExgateContext? = null

        fun getOrCreate(context: Context): ExgateContext {
            if (instance == null) {
                Log.d("EXGATE_LIB", "ExgateContext instance created.")
                // Only the first caller's context is kept; later calls return this instance and
                // ignore their argument.
                instance = ExgateContext(context)
            }
            return instance!!
        }
    }
}
