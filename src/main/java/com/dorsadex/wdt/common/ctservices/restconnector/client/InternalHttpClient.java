/*
 * Contract for sending a request to a host and path with an optional body and having the response
 * converted by a ResponseProcessor; AuthenticatedHttpClient implements it with token
 * authentication.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.client;

import com.dorsadex.wdt.common.ctservices.restconnector.RestConnectorException;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorAuthenticationException;

import java.util.Optional;

import org.apache.hc.core5.http.HttpEntity;

public interface InternalHttpClient {

  <T> T performRequest(
      Method method,
      String host,
      String requestPath,
      Optional<HttpEntity> requestContent,
      ResponseProcessor<T> responseProcessor)
      throws RestConnectorAuthenticationException, RestConnectorException;

}
