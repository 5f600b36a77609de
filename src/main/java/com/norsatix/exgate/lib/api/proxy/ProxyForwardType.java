/*
 * Lists the ways a proxied request is forwarded and parses a constant's exact, case-sensitive name
 * back into it, throwing IllegalArgumentException for a null or unknown name.
 */
package com.norsatix.exgate.lib.api.proxy;

/**
 * Proxy forwarding type.
 */
public enum ProxyForwardType {
	/**
	 * MITMサーバを経由してリクエスト先のサービスに接続する場合のProxyForwardType。
	 */
	MITM,
	
	/**
	 * 連携用のProxyForwardType。
	 */
	INTEGRATION;

	public static ProxyForwardType fromString(String value) {
		if (value == null) {
			throw new IllegalArgumentException("value is null");
		}

		for (ProxyForwardType match : values()) {
            if (value.equals(match.name())) {
                return match;
            }
        }

		throw new IllegalArgumentException(
				String.format("'%s' is not defined in %s", value, ProxyForwardType.class.toString()));
	}
}
