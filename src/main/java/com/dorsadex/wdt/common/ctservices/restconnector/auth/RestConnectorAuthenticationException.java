/*
 * Checked exception signalling that a bearer token could not be obtained; callers must catch or
 * declare it.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.auth;

public class RestConnectorAuthenticationException extends Exception {

    public RestConnectorAuthenticationException(String message) {
        super(message);
    }

    public RestConnectorAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestConnectorAuthenticationException(Throwable cause) {
        super(cause);
    }
}
