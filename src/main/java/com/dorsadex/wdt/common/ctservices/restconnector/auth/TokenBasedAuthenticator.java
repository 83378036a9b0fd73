/*
 * Contract for fetching a bearer token and for discarding it, as KeycloakAuthenticator implements.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.auth;

public interface TokenBasedAuthenticator {
    String getToken() throws RestConnectorAuthenticationException;

    void invalidateToken();
}
