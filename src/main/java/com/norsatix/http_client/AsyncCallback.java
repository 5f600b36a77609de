/*
 * Callback for asynchronous calls, receiving either a failure or a response.
 */
package com.norsatix.http_client;

import java.io.IOException;

public interface AsyncCallback {
    void onError(Request request, IOException ioe);
    void onResponse(Response response) throws IOException;
}
