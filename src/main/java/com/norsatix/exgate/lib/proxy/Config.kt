/*
 * Holds mutable proxy options: optional HTTP client read, write and connect timeouts, a remote
 * proxy type and config, and extra headers.
 */
package com.norsatix.exgate.lib.proxy

import com.norsatix.exgate.lib.proxy.injection.response.InjectionsToResponseBody
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyConfig
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyType

class Config {
    @JvmField var httpClientTimeoutRead:Int? = null
    @JvmField var httpClientTimeoutWrite:Int? = null
    @JvmField var httpClientTimeoutConnect:Int? = null
    @JvmField var remoteProxyType:RemoteProxyType? = null
    @JvmField var remoteProxyConfig:RemoteProxyConfig? = null
    @JvmField var customHeaders:Map<String, String>? = null
    /**
     * Declared val, so callers add injections through this one instance and cannot swap it for
     * another.
     */
    @JvmField val injections = InjectionsToResponseBody()
}
