/*
 * Callback converting a 2xx response, still open, into a result; AuthenticatedHttpClient closes
 * the response once it returns.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.client;

import com.dorsadex.wdt.common.ctservices.restconnector.RestConnectorException;

import org.apache.hc.core5.http.ClassicHttpResponse;

@FunctionalInterface
public interface ResponseProcessor<T> {

  T process(ClassicHttpResponse response) throws RestConnectorException;
}
