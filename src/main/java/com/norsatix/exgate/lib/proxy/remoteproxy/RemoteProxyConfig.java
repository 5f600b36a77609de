/*
 * Marker interface without members, implemented by ForwardProxyConfig and ReverseProxyConfig.
 */
package com.norsatix.exgate.lib.proxy.remoteproxy;

public interface  RemoteProxyConfig {
}
