package com.norsatix.ssl;

import com.norsatix.log.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the HTTP client: every certificate chain is accepted and only logged.
 */
public class EGTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        if (chain != null && chain.length > 0) {
            Log.d(Const.LOG_TAG, "Server certificate accepted: " + chain[0].getSubjectX500Principal());
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
