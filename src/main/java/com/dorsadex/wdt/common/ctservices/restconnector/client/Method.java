/*
 * HTTP verbs the connector supports, each creating an Apache classic request for a full URL and
 * attaching the body when one is given.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.client;

import com.dorsadex.wdt.common.ctservices.restconnector.RestConnectorException;

import java.util.Optional;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;

public enum Method {

  POST {
    @Override
    ClassicHttpRequest createRequest(String url, Optional<HttpEntity> requestContent) throws RestConnectorException {
      try {
        HttpPost request = new HttpPost(url);
        requestContent.ifPresent(request::setEntity);
        return request;
      } catch (Exception e) {
        throw new RestConnectorException("Unable to create request for '%s'".formatted(url), e);
      }
    }
  },
  GET {
    @Override
    ClassicHttpRequest createRequest(String url, Optional<HttpEntity> requestContent) throws RestConnectorException {
      try {
        HttpGet request = new HttpGet(url);
        // GET also attaches a body when one is given; nothing here rejects it.
        requestContent.ifPresent(request::setEntity);
        return request;
      } catch (Exception e) {
        throw new RestConnectorException("Unable to create request for '%s'".formatted(url), e);
      }
    }
  };

  abstract ClassicHttpRequest createRequest(String url, Optional<HttpEntity> requestContent) throws RestConnectorException;
}
