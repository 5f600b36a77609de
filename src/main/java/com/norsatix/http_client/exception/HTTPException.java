package com.norsatix.http_client.exception;

import com.norsatix.http_client.Request;
import com.norsatix.http_client.Response;

import java.io.IOException;

/**
 * Thrown for an error HTTP response; the message carries the status code and the request URL.
 */
public class HTTPException extends IOException {
    private Request request;
    private Response response;

    public HTTPException(Request request, Response response) {
        this.request = request;
        this.response = response;
    }

    /**
     * Built on each call from the stored response and request, so neither may be null when the
     * message is read.
     */
    @Override
    public String getMessage() {
        return String.format("Error response code(%s) from URL: %s", response.getStatusCode(),
                request.getUrl());
    }
}
