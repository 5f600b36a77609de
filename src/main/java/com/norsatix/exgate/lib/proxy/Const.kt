/*
 * Shared log tag used by the proxy and configurator log calls.
 */
package com.norsatix.exgate.lib.proxy

object Const {
    const val LOG_TAG = "EXGATE_LIB_PROXY"
}
