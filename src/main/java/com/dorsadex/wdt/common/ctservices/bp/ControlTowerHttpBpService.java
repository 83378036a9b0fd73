/*
 * Fetches BP details with a single HTTP GET against the internal API and wraps whatever status and
 * body come back in a BpDetails. Transport failures are logged and reported as an empty Optional
 * rather than thrown.
 */
package com.dorsadex.wdt.common.ctservices.bp;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlTowerHttpBpService implements ControlTowerBpService {

  private static final Logger logger = LoggerFactory.getLogger(ControlTowerHttpBpService.class);

  public static final String BP_DETAILS_URL = "/internal-api/v1/bp-instances/%s";
  public static final String BP_DETAILS_PARAMETER = "?scope=BP_DETAILS";

  private final HttpClient httpClient;
  private final String applicationPath;

  public ControlTowerHttpBpService(HttpClient httpClient, String applicationPath) {
    this.httpClient = httpClient;
    this.applicationPath = applicationPath;
  }

  @Override
  public Optional<BpDetails> getBpDetails(UUID bpUuid) {
    String targetUrl = applicationPath + String.format(BP_DETAILS_URL, bpUuid) + BP_DETAILS_PARAMETER;
    logger.info("Requesting BP details from: {}", targetUrl);
    try {
      return httpClient.execute(
          ClassicRequestBuilder.get(targetUrl).build(),
          response -> {
            int statusCode = response.getCode();
            // The body is read inside the handler because the client releases the response once
            // the handler returns. A status without a body, such as 204, gives "".
            String responseBody = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
            logger.info("Server response: {} {}", statusCode, responseBody);
            // Every status, including 4xx and 5xx, produces a present result, so callers must
            // check getStatusCode themselves.
            return Optional.of(new BpDetails(bpUuid, statusCode, responseBody));
          }
      );
    } catch (IOException e) {
      // Only IOException is caught; the method then falls through to the empty result.
      logger.warn("Unable to get BP status", e);
    }
    return Optional.empty();
  }
}
