/*
 * Apache HttpClient retry strategy that retries a request only after a 401 response, first
 * invalidating the authenticator's token so the next attempt can carry a new one.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.client;

import com.dorsadex.wdt.common.ctservices.restconnector.auth.TokenBasedAuthenticator;

import java.io.IOException;

import org.apache.hc.client5.http.HttpRequestRetryStrategy;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvalidateTokenRetryStrategy implements HttpRequestRetryStrategy {

  private static final Logger logger = LoggerFactory.getLogger(InvalidateTokenRetryStrategy.class);

  protected final TokenBasedAuthenticator tokenBasedAuthenticator;

  public InvalidateTokenRetryStrategy(TokenBasedAuthenticator tokenBasedAuthenticator) {
    this.tokenBasedAuthenticator = tokenBasedAuthenticator;
  }

  @Override
  public boolean retryRequest(HttpRequest request, IOException exception, int execCount, HttpContext context) {
    // I/O failures are never retried at this level.
    return false;
  }

  @Override
  public boolean retryRequest(HttpResponse response, int execCount, HttpContext context) {
    // execCount is 1 on the first execution, so a first 401 triggers one retry and a 401 on the
    // second execution is returned as is.
    if (response.getCode() == HttpStatus.SC_UNAUTHORIZED && execCount < 2) {
      logger.debug("Response returned 401; will invalidate bearer token and retry");
      tokenBasedAuthenticator.invalidateToken();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public TimeValue getRetryInterval(HttpResponse response, int execCount, HttpContext context) {
    // Retries immediately with no wait.
    return TimeValue.ZERO_MILLISECONDS;
  }
}
