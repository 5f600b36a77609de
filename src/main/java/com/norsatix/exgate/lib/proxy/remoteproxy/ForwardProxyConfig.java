/*
 * Mutable holder of a forward proxy's host, port and HTTP-to-HTTPS flag, off by default.
 */
package com.norsatix.exgate.lib.proxy.remoteproxy;

public class ForwardProxyConfig  implements RemoteProxyConfig {
    public String host;
    public int port;
    public boolean shouldTransformHttpToHttps = false;
}
