/*
 * Implements the REST connector client by mapping each operation to one path under
 * "/input-connector-rest/". Method, base URL, path, optional body and a response handler are
 * handed to InternalHttpClient.performRequest, which does the transport. Arguments are checked
 * before any request is built, signal IDs are appended as given, and request IDs pass through
 * sanitize first. Handlers turn the response into a string or a Jackson-deserialized value, and
 * serialization or read failures are wrapped in RestConnectorException.
 */
package com.dorsadex.wdt.common.ctservices.restconnector;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorAuthenticationException;
import com.dorsadex.wdt.common.ctservices.restconnector.client.InternalHttpClient;
import com.dorsadex.wdt.common.ctservices.restconnector.client.Method;

import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Strings;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ControlTowerRestConnectorClientImpl implements ControlTowerRestConnectorClient {

  private static final Logger logger = LoggerFactory.getLogger(ControlTowerRestConnectorClientImpl.class);

  private final InternalHttpClient internalClient;
  private final ObjectMapper objectMapper;
  private final String dorsadexUrl;

  public ControlTowerRestConnectorClientImpl(
      String dorsadexUrl,
      InternalHttpClient internalClient
  ) {
    // Falls back to the shared mapper settings from RestConnectorClientUtils.
    this(dorsadexUrl, internalClient, RestConnectorClientUtils.createObjectMapper());
  }

  public ControlTowerRestConnectorClientImpl(
      String dorsadexUrl,
      InternalHttpClient internalClient,
      ObjectMapper objectMapper
  ) {
    this.dorsadexUrl = Strings.CI.removeEnd(dorsadexUrl, "/");
    this.internalClient = internalClient;
    this.objectMapper = objectMapper;
  }

  @Override
  public String executeRecordRaw(
      String signalId,
      String requestContent
  ) throws RestConnectorAuthenticationException, RestConnectorException {
    Objects.requireNonNull(signalId, "signalId must not be null");
    // The null check runs first so that null gets its own message; requireNonEmpty then rejects ""
    // with IllegalArgumentException, but a blank string such as " " passes.
    ObjectUtils.requireNonEmpty(signalId, "signalId must not be empty");

    // A null body becomes Optional.empty(). A given string is wrapped with the single-argument
    // StringEntity constructor, so unlike writeJson no JSON content type is set.
    return internalClient.performRequest(
        Method.POST,
        dorsadexUrl,
        "/input-connector-rest/execute-record-raw/" + signalId,
        Optional.ofNullable(requestContent).map(StringEntity::new),
        this::getResponseAsString
    );
  }

  @Override
  public <T> T executeRecordJson(
      String signalId,
      Object requestContent,
      TypeReference<T> resultType
  ) throws RestConnectorAuthenticationException, RestConnectorException {
    Objects.requireNonNull(signalId, "signalId must not be null");
    ObjectUtils.requireNonEmpty(signalId, "signalId must not be empty");
    Objects.requireNonNull(resultType, "resultType must not be null");

    // writeJson runs before the request, so a serialization failure throws before anything is
    // sent, and null content means no body.
    return internalClient.performRequest(
        Method.POST,
        dorsadexUrl,
        "/input-connector-rest/execute-record-json/" + signalId,
        writeJson(requestContent),
        response -> readResponseFromJson(response, resultType)
    );
  }

  @Override
  public <T> T executeRecordJson(
      String signalId,
      Object requestContent,
      Class<T> resultType
  ) throws RestConnectorAuthenticationException, RestConnectorException {
    Objects.requireNonNull(signalId, "signalId must not be null");
    ObjectUtils.requireNonEmpty(signalId, "signalId must not be empty");
    Objects.requireNonNull(resultType, "resultType must not be null");

    // Sends the same request as the TypeReference overload. Only the response reading differs,
    // because the Class overload of readResponseFromJson streams the body instead of buffering and
    // logging it.
    return internalClient.performRequest(
        Method.POST,
        dorsadexUrl,
        "/input-connector-rest/execute-record-json/" + signalId,
        writeJson(requestContent),
        response -> readResponseFromJson(response, resultType)
    );
  }

  @Override
  public RecordStatus startRecordRaw(
      String signalId,
      String requestContent
  ) throws RestConnectorAuthenticationException, RestConnectorException {
    Objects.requireNonNull(signalId, "signalId must not be null");
    ObjectUtils.requireNonEmpty(signalId, "signalId must not be empty");

    // The body is sent as plain text, yet the reply is parsed as JSON into a RecordStatus.
    return internalClient.performRequest(
        Method.POST,
        dorsadexUrl,
        "/input-connector-rest/start-record-raw/" + signalId,
        Optional.ofNullable(requestContent).map(StringEntity::new),
        response -> readResponseFromJson(response, RecordStatus.class)
    );
  }

  @Override
  public RecordStatus startRecordJson(
      String signalId,
      Object requestContent
  ) throws RestConnectorAuthenticationException, RestConnectorException {
    Objects.requireNonNull(signalId, "signalId must not be null");
    ObjectUtils.requireNonEmpty(signalId, "signalId must not be empty");

    return internalClient.performRequest(
        Method.POST,
        dorsadexUrl,
        "/input-connector-rest/start-record-json/" + signalId,
        writeJson(requestContent),
        response -> readResponseFromJson(response, RecordStatus.class)
    );
  }

  @Override
  public RecordStatus checkRecordStatus(
      String requestId
  ) throws RestConnectorAuthenticationException, RestConnectorException {
    Objects.requireNonNull(requestId, "requestId must not be null");
    ObjectUtils.requireNonEmpty(requestId, "requestId must not be empty");

    // Validation runs before sanitize, so an ID made only of stripped characters, such as "/",
    // passes the checks and leaves the path ending in a slash.
    return internalClient.performRequest(
        Method.GET,
        dorsadexUrl,
        "/input-connector-rest/check-record-status/" + sanitize(requestId),
        Optional.empty(),
        response -> readResponseFromJson(response, RecordStatus.class)
    );
  }

  @Override
  public <T> Optional<T> getRecordResult(
      String requestId,
      TypeReference<T> resultType
  ) throws RestConnectorAuthenticationException, RestConnectorException {
    Objects.requireNonNull(requestId, "requestId must not be null");
    ObjectUtils.requireNonEmpty(requestId, "requestId must not be empty");

    // Only a 200 reply is parsed; any other status yields an empty Optional without reading the
    // body. A 200 whose JSON is the literal null also gives empty through ofNullable.
    return internalClient.performRequest(
        Method.GET,
        dorsadexUrl,
        "/input-connector-rest/get-record-result/" + sanitize(requestId),
        Optional.empty(),
        response -> response.getCode() == HttpStatus.SC_OK ?
            Optional.ofNullable(readResponseFromJson(response, resultType))
            : Optional.empty()
    );
  }

  @Override
  public <T> Optional<T> getRecordResult(
      String requestId,
      Class<T> resultType
  ) throws RestConnectorAuthenticationException, RestConnectorException {
    Objects.requireNonNull(requestId, "requestId must not be null");
    ObjectUtils.requireNonEmpty(requestId, "requestId must not be empty");

    return internalClient.performRequest(
        Method.GET,
        dorsadexUrl,
        "/input-connector-rest/get-record-result/" + sanitize(requestId),
        Optional.empty(),
        response -> response.getCode() == HttpStatus.SC_OK ?
            Optional.ofNullable(readResponseFromJson(response, resultType))
            : Optional.empty()
    );
  }

  /**
   * Null content gives an empty Optional, and anything else is serialized to a JSON string entity
   * marked application/json. Catching Exception wraps every Jackson error in
   * RestConnectorException.
   */
  private Optional<HttpEntity> writeJson(Object requestContent) throws RestConnectorException {
    try {
      return requestContent != null
          ? Optional.of(new StringEntity(
          objectMapper.writeValueAsString(requestContent),
          ContentType.APPLICATION_JSON)
      )
          : Optional.empty();
    } catch (Exception e) {
      throw new RestConnectorException("Unable to serialize request content", e);
    }
  }

  /**
   * The status code is not inspected here, so an error reply's body is returned like a success; a
   * reply without an entity gives "".
   */
  private String getResponseAsString(ClassicHttpResponse response) throws RestConnectorException {
    try {
      HttpEntity entity = response.getEntity();
      return entity != null ? EntityUtils.toString(entity) : "";
    } catch (Exception e) {
      throw new RestConnectorException("Unable to read response body", e);
    }
  }

  /**
   * Buffers the whole body into a string so it can be logged at debug level before parsing. A
   * missing entity makes EntityUtils throw, and the catch wraps that error.
   */
  private <T> T readResponseFromJson(ClassicHttpResponse response, TypeReference<T> resultType)
      throws RestConnectorException {
    try {
      String responseString = EntityUtils.toString(response.getEntity());
      logger.debug("Response: {}", responseString);
      return objectMapper.readValue(responseString, resultType);
    } catch (Exception e) {
      throw new RestConnectorException("Unable to read response body", e);
    }
  }

  private <T> T readResponseFromJson(ClassicHttpResponse response, Class<T> resultType)
      throws RestConnectorException {
    // Streams the content straight into Jackson without logging, and try-with-resources closes the
    // stream. A missing entity fails with NullPointerException, which is wrapped like any other
    // error.
    try (InputStream input = response.getEntity().getContent()) {
      return objectMapper.readValue(input, resultType);
    } catch (Exception e) {
      throw new RestConnectorException("Unable to read response body", e);
    }
  }

  // Strips characters that could alter the request path
  private String sanitize(String v) {
    // Each step drops every occurrence of one character, so the order does not matter; for example
    // "a/b:c;d" becomes "abcd". The CI variants act like plain removal here because none of these
    // characters has a case.
    String result = v;
    result = Strings.CI.remove(result, "\r");
    result = Strings.CI.remove(result, "\n");
    result = Strings.CI.remove(result, ":");
    result = Strings.CI.remove(result, ";");
    result = Strings.CI.remove(result, ",");
    result = Strings.CI.remove(result, "\\");
    result = Strings.CI.remove(result, "/");
    return result;
  }

}
