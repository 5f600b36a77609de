/*
 * Mutable holder for the single URL of a reverse proxy setup.
 */
package com.norsatix.exgate.lib.proxy.remoteproxy;

public class ReverseProxyConfig implements RemoteProxyConfig {
    public String url;
}
