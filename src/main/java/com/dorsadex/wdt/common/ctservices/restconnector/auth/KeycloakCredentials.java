/*
 * Immutable values for one token request: server, realm, user and client credentials.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.auth;

public record KeycloakCredentials(
        String baseUrl,
        String realm,
        String username,
        String password,
        String clientId,
        String clientSecret) {
}
