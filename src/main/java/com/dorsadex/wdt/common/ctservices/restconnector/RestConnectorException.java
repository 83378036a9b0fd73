package com.dorsadex.wdt.common.ctservices.restconnector;

/**
 * Checked exception for a rest connector call that failed after authentication, for example a
 * non-2xx reply or an unreadable body.
 */
public class RestConnectorException extends Exception {

  public RestConnectorException(String message) {
    super(message);
  }

  public RestConnectorException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * With only a cause, the message is the cause's toString(), or null when the cause is null.
   */
  public RestConnectorException(Throwable cause) {
    super(cause);
  }
}
