/*
 * Creates REST connector clients bound to one base URL and one SecretService. Every client wraps
 * an AuthenticatedHttpClient that authenticates through a KeycloakAuthenticator built around a
 * credentials provider, which is either supplied directly or assembled from three secret names.
 * newClient and newClientFromSecretsVault use default HTTP and JSON settings, while the Builder
 * also accepts an HttpClientBuilder customizer and an ObjectMapper. Each call constructs a new
 * client, and nothing is cached here.
 */
package com.dorsadex.wdt.common.ctservices.restconnector;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsadex.spa.jnative.worker.module.secret.SecretService;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.KeycloakAuthenticator;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorCredentialsProvider;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.SecretsVaultCredentialsProvider;
import com.dorsadex.wdt.common.ctservices.restconnector.client.AuthenticatedHttpClient;

import java.util.Objects;
import java.util.function.Consumer;

import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;

public class ControlTowerRestConnectorClientFactory {

  private final String dorsadexUrl;
  private final SecretService secretService;

  public ControlTowerRestConnectorClientFactory(String dorsadexUrl, SecretService secretService) {
    this.dorsadexUrl = dorsadexUrl;
    this.secretService = secretService;
  }

  /**
   * Uses AuthenticatedHttpClient without a customizer and lets the client create its own
   * ObjectMapper through RestConnectorClientUtils.
   */
  public ControlTowerRestConnectorClient newClient(RestConnectorCredentialsProvider credentialsProvider) {
    return new ControlTowerRestConnectorClientImpl(
        dorsadexUrl,
        new AuthenticatedHttpClient(new KeycloakAuthenticator(credentialsProvider))
    );
  }

  public ControlTowerRestConnectorClient newClientFromSecretsVault(
      String endpointSecretName,
      String credentialsSecretName,
      String clientSecretName
  ) {
    // The three names go unchanged to SecretsVaultCredentialsProvider together with the factory's
    // SecretService.
    return newClient(new SecretsVaultCredentialsProvider(
        secretService, endpointSecretName, credentialsSecretName, clientSecretName
    ));
  }

  public Builder builder() {
    return new Builder(dorsadexUrl, secretService);
  }

  public static class Builder {

    private final String dorsadexUrl;
    private final SecretService secretService;
    /**
     * Stays null unless set; the two credential setters overwrite each other, so the last one
     * called wins, and build passes the value on as it is.
     */
    private RestConnectorCredentialsProvider credentialsProvider;
    private Consumer<HttpClientBuilder> httpClientCustomizer;
    private ObjectMapper objectMapper = RestConnectorClientUtils.createObjectMapper();

    public Builder(String dorsadexUrl, SecretService secretService) {
      this.dorsadexUrl = dorsadexUrl;
      this.secretService = secretService;
    }

    public Builder withCredentialsProvider(RestConnectorCredentialsProvider credentialsProvider) {
      this.credentialsProvider = credentialsProvider;
      return this;
    }

    public Builder withCredentialsProviderFromSecretsVault(
        String endpointSecretName,
        String credentialsSecretName,
        String clientSecretName
    ) {
      this.credentialsProvider = new SecretsVaultCredentialsProvider(
          secretService, endpointSecretName, credentialsSecretName, clientSecretName
      );
      return this;
    }

    public Builder withHttpClientCustomizer(Consumer<HttpClientBuilder> httpClientCustomizer) {
      // Null is rejected at once with NullPointerException, so a customizer that has been set
      // cannot be cleared.
      this.httpClientCustomizer = Objects.requireNonNull(httpClientCustomizer);
      return this;
    }

    public Builder withObjectMapper(ObjectMapper objectMapper) {
      this.objectMapper = Objects.requireNonNull(objectMapper);
      return this;
    }

    public ControlTowerRestConnectorClient build() {
      // build can be called repeatedly; each client gets its own AuthenticatedHttpClient, but all
      // of them share this builder's ObjectMapper instance.
      return new ControlTowerRestConnectorClientImpl(
          dorsadexUrl,
          new AuthenticatedHttpClient(new KeycloakAuthenticator(credentialsProvider), httpClientCustomizer),
          objectMapper
      );
    }
  }
}
