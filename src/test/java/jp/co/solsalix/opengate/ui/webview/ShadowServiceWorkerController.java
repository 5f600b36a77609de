/*
 * Every getInstance() call under this shadow gives the same anonymous controller, which stores the
 * client handed to setServiceWorkerClient in a static field for tests to read back through
 * client(); asking it for service-worker settings throws UnsupportedOperationException.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's service-worker controller, which Robolectric lacks: it keeps the client it is given. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Null until a client is set; being static, it keeps the last one given until another call
     * replaces it.
     */
    private static ServiceWorkerClient client;

    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
            client = serviceWorkerClient;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    public static ServiceWorkerClient client() {
        return client;
    }
}
