/*
 * Executes one HTTP request with bearer-token authentication and turns the outcome into a result
 * or a connector exception. Each call builds a new Apache HttpClient whose interceptor adds the
 * token and whose retry strategy repeats a request once after a 401, and closes that client when
 * the call ends. Non-2xx responses become exceptions carrying the status line and body. Failures
 * of any kind are mapped back to the connector's two exception types.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.client;

import com.dorsadex.wdt.common.ctservices.restconnector.RestConnectorClientUtils;
import com.dorsadex.wdt.common.ctservices.restconnector.RestConnectorException;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorAuthenticationException;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.TokenBasedAuthenticator;

import java.util.Optional;
import java.util.function.Consumer;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticatedHttpClient implements InternalHttpClient {

  private static final Logger logger = LoggerFactory.getLogger(AuthenticatedHttpClient.class);

  private final TokenBasedAuthenticator tokenBasedAuthenticator;
  /**
   * Optional hook that adjusts the client builder on each request; the single-argument constructor
   * leaves it empty, and a null passed to the other constructor is treated the same.
   */
  private final Optional<Consumer<HttpClientBuilder>> httpClientCustomizer;

  public AuthenticatedHttpClient(TokenBasedAuthenticator tokenBasedAuthenticator) {
    this.tokenBasedAuthenticator = tokenBasedAuthenticator;
    this.httpClientCustomizer = Optional.empty();
  }

  public AuthenticatedHttpClient(
      TokenBasedAuthenticator tokenBasedAuthenticator,
      Consumer<HttpClientBuilder> httpClientCustomizer) {
    this.tokenBasedAuthenticator = tokenBasedAuthenticator;
    this.httpClientCustomizer = Optional.ofNullable(httpClientCustomizer);
  }

  @Override
  public <T> T performRequest(
      Method method,
      String host,
      String requestPath,
      Optional<HttpEntity> requestContent,
      ResponseProcessor<T> responseProcessor)
      throws RestConnectorAuthenticationException, RestConnectorException {
    logger.debug("{} {}{}", method, host, requestPath);
    // try-with-resources closes the per-call client, and the inner one closes the response, after
    // the processor has run.
    try (var httpClient = createHttpClient()) {
      String requestUrl = host + requestPath;
      ClassicHttpRequest request = method.createRequest(requestUrl, requestContent);
      HttpHost httpHost = getHost(host);
      try (var response = httpClient.executeOpen(httpHost, request, null)) {
        logger.debug("Response: {}", new StatusLine(response));
        // Only 200 to 299 counts as success; e.g. a 404 throws with the body, or with "empty" when
        // there is no entity.
        if (response.getCode() < HttpStatus.SC_SUCCESS || response.getCode() >= HttpStatus.SC_REDIRECTION) {
          HttpEntity entity = response.getEntity();
          String responseBody = entity != null ? EntityUtils.toString(entity) : "empty";
          throw new RestConnectorException("Request to '%s' returned '%s' with body: %s"
              .formatted(requestUrl, new StatusLine(response), responseBody));
        } else {
          return responseProcessor.process(response);
        }
      }
    } catch (Exception e) {
      switch (e) {
        case RestConnectorAuthenticationException ex -> throw ex;
        case RestConnectorException ex -> throw ex;
        // Only the direct cause is checked, which recovers the authentication exception that
        // AddTokenRequestInterceptor wraps in an IOException.
        case Exception ex when ex.getCause() instanceof RestConnectorAuthenticationException cause -> throw cause;
        case Exception ex when ex.getCause() instanceof RestConnectorException cause -> throw cause;
        // Anything else, such as an I/O error, is wrapped as the cause of a new
        // RestConnectorException.
        default -> throw new RestConnectorException(e);
      }
    }
  }

  private HttpHost getHost(String host) throws RestConnectorException {
    try {
      return RestConnectorClientUtils.getHttpHost(host);
    } catch (Exception e) {
      throw new RestConnectorException("Unable to parse host url '%s'".formatted(host), e);
    }
  }

  private CloseableHttpClient createHttpClient() {
    var httpClientBuilder = HttpClients.custom()
        .addRequestInterceptorLast(new AddTokenRequestInterceptor(tokenBasedAuthenticator))
        .setRetryStrategy(new InvalidateTokenRetryStrategy(tokenBasedAuthenticator));

    // The customizer runs after the defaults, so it can add interceptors or even replace the retry
    // strategy.
    httpClientCustomizer.ifPresent(customizer -> customizer.accept(httpClientBuilder));

    return httpClientBuilder.build();
  }

}
