package com.dorsadex.wdt.common.ctservices.restconnector.auth;

/**
 * Interface to use via authenticator to retrieve credentials for Admin API authentication.
 */
public interface RestConnectorCredentialsProvider {

    /**
     * Called on every token request, so credentials that change are picked up after invalidation.
     */
    KeycloakCredentials getAdminApiCredentials() throws RestConnectorCredentialsProviderException;
}
