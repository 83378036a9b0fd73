/*
 * Obtains and caches a bearer token from a Keycloak server using the password grant. getToken
 * requests a token only when none is cached, and invalidateToken clears it so the next getToken
 * fetches a new one. Both methods are synchronized on the instance, so concurrent first callers
 * wait for and share a single request. Each request reads fresh credentials from the provider,
 * posts them as a form to the realm's token endpoint and returns the access_token field of the
 * JSON reply. Failures reach the caller as RestConnectorAuthenticationException.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsadex.wdt.common.ctservices.restconnector.RestConnectorClientUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.Strings;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.classic.MinimalHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.http.message.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KeycloakAuthenticator implements TokenBasedAuthenticator {

    private static final Logger logger = LoggerFactory.getLogger(KeycloakAuthenticator.class);

    private final ObjectMapper objectMapper;
    private final RestConnectorCredentialsProvider credentialsProvider;

    /**
     * Cached bearer token, guarded by this instance's lock; null means none has been fetched yet
     * or it was invalidated.
     */
    private String token;

    public KeycloakAuthenticator(RestConnectorCredentialsProvider credentialsProvider) {
        this(credentialsProvider, RestConnectorClientUtils.createObjectMapper());
    }

    public KeycloakAuthenticator(
            RestConnectorCredentialsProvider credentialsProvider,
            ObjectMapper objectMapper) {
        this.credentialsProvider = Objects.requireNonNull(credentialsProvider, "credentialsProvider must not be null");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null");
    }

    /**
     * A failed fetch throws before assignment and leaves the cache null, so the next call retries.
     */
    @Override
    public synchronized String getToken() throws RestConnectorAuthenticationException {
        if (token == null) {
            token = requestBearerToken();
        }
        return token;
    }

    /**
     * Only drops the cached value; the server is not contacted.
     */
    @Override
    public synchronized void invalidateToken() {
        logger.debug("Invalidating bearer token");
        token = null;
    }

    private String requestBearerToken() throws RestConnectorAuthenticationException {
        logger.debug("Requesting bearer token");
        // Credentials are read on every fetch, so changed provider values apply to the next token;
        // provider exceptions propagate unwrapped because this call sits outside the try.
        KeycloakCredentials credentials = credentialsProvider.getAdminApiCredentials();
        // A trailing slash is dropped so the path is not doubled: base "host/" with realm "r"
        // gives "host/realms/r/protocol/openid-connect/token".
        String keycloakUrl = Strings.CI.removeEnd(credentials.baseUrl(), "/");

        try (MinimalHttpClient client = HttpClients.createMinimal()) {
            String uri = "%s/realms/%s/protocol/openid-connect/token".formatted(keycloakUrl, credentials.realm());
            HttpPost request = newAuthenticationRequest(uri, credentials);

            logger.debug("POST {}", uri);
            try (ClassicHttpResponse response = client.executeOpen(RestConnectorClientUtils.getHttpHost(keycloakUrl), request, null)) {
                logger.debug("Response: {}", new StatusLine(response));

                // Any status other than 200, even another 2xx code, is a failure reported with the
                // status line.
                if (response.getCode() != HttpStatus.SC_OK) {
                    throw new RestConnectorAuthenticationException(
                            "Request for authentication to '%s' returned: %s".formatted(uri, new StatusLine(response)));
                }

                String responseContent = getResponseContent(response);
                Map<String, String> responseJson =
                        objectMapper.readValue(responseContent, new TypeReference<>() {});

                // A missing key yields null and a blank string is rejected, so only a non-blank
                // token is returned and cached.
                return switch (responseJson.get("access_token")) {
                    case null -> throw new RestConnectorAuthenticationException("Response do not contain access token");
                    case String candidate when candidate.isBlank() ->
                            throw new RestConnectorAuthenticationException("Response contains empty access token");
                    default -> responseJson.get("access_token");
                };
            } catch (MalformedURLException e) {
                throw new RestConnectorAuthenticationException("Unable to parse keycloak url '%s'".formatted(keycloakUrl), e);
            } catch (JsonProcessingException e) {
                throw new RestConnectorAuthenticationException("Unable to parse response body", e);
            }
        } catch (RestConnectorAuthenticationException e) {
            // Rethrown as is so the generic handler below does not wrap this module's own
            // exceptions a second time.
            throw e;
        } catch (Exception e) {
            // Covers anything else, such as I/O errors from executing the request or from closing
            // the response and client.
            throw new RestConnectorAuthenticationException("Error while requesting authentication", e);
        }

    }

    /**
     * Builds a POST whose URL-encoded body carries grant_type=password plus client id, client
     * secret, username and password; an invalid URI or other construction error is wrapped.
     */
    private static HttpPost newAuthenticationRequest(String uri, KeycloakCredentials credentials) throws RestConnectorAuthenticationException {
        try {
            HttpPost request = new HttpPost(uri);
            request.setEntity(new UrlEncodedFormEntity(List.of(
                    new BasicNameValuePair("grant_type", "password"),
                    new BasicNameValuePair("client_id", credentials.clientId()),
                    new BasicNameValuePair("client_secret", credentials.clientSecret()),
                    new BasicNameValuePair("username", credentials.username()),
                    new BasicNameValuePair("password", credentials.password()))));
            return request;
        } catch (Exception e) {
            throw new RestConnectorAuthenticationException("Unable to create authentication request", e);
        }
    }

    /**
     * Reads the whole body as a string; read or parse errors become authentication exceptions.
     */
    private static String getResponseContent(ClassicHttpResponse response) throws RestConnectorAuthenticationException {
        try {
            return EntityUtils.toString(response.getEntity());
        } catch (IOException | ParseException e) {
            throw new RestConnectorAuthenticationException("Unable to read response body", e);
        }
    }
}
