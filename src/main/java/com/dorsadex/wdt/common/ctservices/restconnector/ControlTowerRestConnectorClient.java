/*
 * Client contract for the REST input connector. Execute calls return the connector's answer
 * directly, while start calls return a RecordStatus whose request ID is later passed to
 * checkRecordStatus and getRecordResult. Raw variants take the body as a string, JSON variants
 * take an object to serialize, and each call may fail with an authentication or connector
 * exception.
 */
package com.dorsadex.wdt.common.ctservices.restconnector;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorAuthenticationException;

import java.util.Optional;

public interface ControlTowerRestConnectorClient {

  String executeRecordRaw(
      String signalId,
      String requestContent
  ) throws RestConnectorAuthenticationException, RestConnectorException;

  <T> T executeRecordJson(
      String signalId,
      Object requestContent,
      TypeReference<T> resultType
  ) throws RestConnectorAuthenticationException, RestConnectorException;

  <T> T executeRecordJson(
      String signalId,
      Object requestContent,
      Class<T> resultType
  ) throws RestConnectorAuthenticationException, RestConnectorException;

  /**
   * The returned status carries the request ID that the status and result calls need.
   */
  RecordStatus startRecordRaw(
      String signalId,
      String requestContent
  ) throws RestConnectorAuthenticationException, RestConnectorException;

  RecordStatus startRecordJson(
      String signalId,
      Object requestContent
  ) throws RestConnectorAuthenticationException, RestConnectorException;

  RecordStatus checkRecordStatus(
      String requestId
  ) throws RestConnectorAuthenticationException, RestConnectorException;

  <T> Optional<T> getRecordResult(
      String requestId,
      TypeReference<T> resultType
  ) throws RestConnectorAuthenticationException, RestConnectorException;

  <T> Optional<T> getRecordResult(
      String requestId,
      Class<T> resultType
  ) throws RestConnectorAuthenticationException, RestConnectorException;

}
