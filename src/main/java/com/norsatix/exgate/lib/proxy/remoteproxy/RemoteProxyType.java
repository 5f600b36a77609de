/*
 * Names the two kinds of remote proxy: forward and reverse.
 */
package com.norsatix.exgate.lib.proxy.remoteproxy;

public enum RemoteProxyType {
    FORWARD,
    REVERSE;
}
