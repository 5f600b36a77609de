/*
 * Generates the terminal ID on the first read of value, logs it, and returns that same string on
 * later reads of this object.
 */
package com.norsatix.exgate.lib.api.environment

import android.content.Context

import com.norsatix.log.Log

class TerminalId(context: Context) {

    val value: String by lazy {
        val terminalId = TerminalIdGenerator
            .createInstance(context)
            .generate()

        Log.i("EXGATE_LIB", "Terminal ID: $terminalId")

        terminalId
    }
}
