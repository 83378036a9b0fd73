/*
 * Writes the log lines for each Failsafe event, tagged with the subprocess name, and returns the
 * fallback value unchanged so it can be used inside a fallback. FailsafeFactory registers these
 * methods as policy listeners.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.caller.failsafe;

import dev.failsafe.TimeoutExceededException;
import dev.failsafe.event.ExecutionAttemptedEvent;
import dev.failsafe.event.ExecutionCompletedEvent;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;

public class FailsafeLogger {

  private final Logger logger;
  private final String subprocessName;

  public FailsafeLogger(Logger logger, String subprocessName) {
    this.logger = logger;
    this.subprocessName = subprocessName;
  }

  public String getSubprocessName() {
    return subprocessName;
  }

  public <T> void logFailedAttempt(ExecutionAttemptedEvent<T> event, int maxAttempts) {
    // Timeout failures are logged here without message or stack trace because logTimeoutExceeded
    // already reports them with the elapsed time.
    if (logger.isWarnEnabled()) {
      Throwable lastException = event.getLastException();
      if (lastException != null && !(lastException instanceof TimeoutExceededException)) {
        logger.warn("Call to {} failed on attempt {} of {}{}",
            subprocessName,
            event.getAttemptCount(),
            maxAttempts,
            getMessage(lastException),
            lastException);
      } else {
        logger.warn("Call to {} failed on attempt {} of {}",
            subprocessName,
            event.getAttemptCount(),
            maxAttempts);
      }
    }
  }

  public <T> void logRetry(ExecutionAttemptedEvent<T> event) {
    logger.info("Call to {} will be retried", subprocessName);
  }

  public <T> void logLastFailedAttempt(ExecutionCompletedEvent<T> event) {
    // The exception goes last with no placeholder of its own, so SLF4J logs it with its stack
    // trace; getMessage fills the final placeholder.
    logger.error("Call to {} failed on the last attempt and will not be retried{}",
        subprocessName,
        getMessage(event.getException()),
        event.getException());
  }

  public <T> void logAbortedExecution(ExecutionCompletedEvent<T> event) {
    logger.error("Call to {} failed because of non-recoverable exception",
        subprocessName,
        event.getException());
  }

  public <T> void logTimeoutExceeded(ExecutionCompletedEvent<T> event) {
    if (logger.isWarnEnabled()) {
      // With both zero-suppression flags set, 90000 ms reads as "1 minute 30 seconds".
      logger.warn("Call to {} timed out after {}",
          subprocessName,
          DurationFormatUtils.formatDurationWords(event.getElapsedAttemptTime().toMillis(), true, true));
    }
  }

  public <T> T logFallback(T result) {
    logger.warn("Fallback value returned for {}: {}", subprocessName, result);
    return result;
  }

  /**
   * Builds the message suffix: a null exception or null message gives "", otherwise e.g. ":
   * Connection refused" completes "...attempt 2 of 3: Connection refused".
   */
  private String getMessage(Throwable e) {
    if (e == null) return "";
    if (e.getMessage() == null) return "";
    return ": " + e.getMessage();
  }
}
