/*
 * Builds Keycloak credentials from three named secrets fetched through a secret service. Each
 * secret is a key/value pair: the endpoint secret gives base URL and realm, the credentials secret
 * gives username and password, and the client secret gives client id and client secret.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.auth;

import com.dorsadex.spa.jnative.worker.module.secret.SecretService;
import com.dorsadex.spa.jnative.worker.module.secret.entity.SecretDto;

import org.apache.commons.lang3.StringUtils;

public class SecretsVaultCredentialsProvider implements RestConnectorCredentialsProvider {

    private final SecretService secretService;

    private final String endpointSecretName;
    private final String credentialsSecretName;
    private final String clientSecretName;

    public SecretsVaultCredentialsProvider(
            SecretService secretService,
            String endpointSecretName,
            String credentialsSecretName,
            String clientSecretName) {
        this.secretService = secretService;
        this.endpointSecretName = endpointSecretName;
        this.credentialsSecretName = credentialsSecretName;
        this.clientSecretName = clientSecretName;
    }

    @Override
    public KeycloakCredentials getAdminApiCredentials() throws RestConnectorCredentialsProviderException {
        // All three secrets are fetched anew on each call; a missing one fails, naming it, before
        // any field is checked.
        SecretDto endpointSecret = getSecret(endpointSecretName);
        SecretDto credentialsSecret = getSecret(credentialsSecretName);
        SecretDto clientSecret = getSecret(clientSecretName);
        // Only base URL, realm and username pass through validate, and a failure names the field
        // as secretName.key or secretName.value.
        return new KeycloakCredentials(
                validate(endpointSecret.getKey(), endpointSecretName + ".key"),
                validate(endpointSecret.getValue(), endpointSecretName + ".value"),
                validate(credentialsSecret.getKey(), credentialsSecretName + ".key"),
                credentialsSecret.getValue(),
                clientSecret.getKey(),
                clientSecret.getValue()
        );
    }

    private SecretDto getSecret(String secretName) throws RestConnectorCredentialsProviderException {
        return secretService.getSecret(secretName).orElseThrow(
                () -> new RestConnectorCredentialsProviderException("Unable to find a secret named '%s'".formatted(secretName)));
    }

    /**
     * Rejects null, empty and whitespace-only values; otherwise returns the value unchanged.
     */
    private String validate(String value, String title) throws RestConnectorCredentialsProviderException {
        if (StringUtils.isBlank(value)) {
            throw new RestConnectorCredentialsProviderException("'%s' must not be blank".formatted(title));
        }
        return value;
    }
}
