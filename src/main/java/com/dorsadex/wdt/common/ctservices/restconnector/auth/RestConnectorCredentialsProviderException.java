/*
 * Subtype for failures while looking up credentials, so one catch of the parent authentication
 * exception covers both cases.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.auth;

public class RestConnectorCredentialsProviderException extends RestConnectorAuthenticationException {
    public RestConnectorCredentialsProviderException(String message) {
        super(message);
    }

    public RestConnectorCredentialsProviderException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestConnectorCredentialsProviderException(Throwable cause) {
        super(cause);
    }
}
