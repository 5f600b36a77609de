package com.norsatix.http_client.exception;

/**
 * When Throwable is occurred while initializing the HTTP request.
 * This exception should be caused when initializing.
 */
public class RequestInitializeException extends Exception {
    /**
     * The no-argument super constructor leaves the cause unset, so this single initCause call
     * succeeds; a second one would throw IllegalStateException.
     */
    public RequestInitializeException(Throwable cause) {
        initCause(cause);
    }

    @Override
    public String getMessage() {
        return "Error initializing HTTP request. see error caused.";
    }
}
