/*
 * Builds a Failsafe executor from SubprocessCallerConfiguration that wraps each call in three
 * nested policies. The fallback is outermost, the retry policy in the middle and the timeout
 * innermost. So the timeout limits every single attempt, a timed-out attempt counts as a failure
 * for retrying, and the fallback supplies its value once retrying ends. Every policy hook reports
 * through the given FailsafeLogger.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.caller.failsafe;

import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorAuthenticationException;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration.SubprocessCallerConfiguration;

import dev.failsafe.Failsafe;
import dev.failsafe.FailsafeExecutor;
import dev.failsafe.Fallback;
import dev.failsafe.RetryPolicy;
import dev.failsafe.RetryPolicyBuilder;
import dev.failsafe.Timeout;

import java.util.function.Supplier;

public class FailsafeFactory {

  private final SubprocessCallerConfiguration configuration;

  public FailsafeFactory(SubprocessCallerConfiguration configuration) {
    this.configuration = configuration;
  }

  public <T> FailsafeExecutor<T> newFailsafeInstance(Supplier<T> fallbackResult, FailsafeLogger failsafeLogger) {
    // Policies listed later sit inside earlier ones; swapping retry and timeout would make the
    // timeout cover all attempts together.
    return Failsafe.with(fallback(fallbackResult, failsafeLogger))
        .compose(retry(failsafeLogger))
        .compose(timeout(failsafeLogger));
  }

  private <T> Fallback<T> fallback(Supplier<T> result, FailsafeLogger failsafeLogger) {
    return Fallback.<T>builder(() -> failsafeLogger.logFallback(result.get())).build();
  }

  private <T> RetryPolicy<T> retry(FailsafeLogger failsafeLogger) {
    // Authentication failures abort at once instead of using the remaining attempts, and the
    // fallback still handles the aborted result.
    RetryPolicyBuilder<T> builder = RetryPolicy.<T>builder()
        .withMaxAttempts(configuration.maxAttempts())
        .onFailedAttempt(event -> failsafeLogger.logFailedAttempt(event, configuration.maxAttempts()))
        .onRetry(failsafeLogger::logRetry)
        .onFailure(failsafeLogger::logLastFailedAttempt)
        .abortOn(RestConnectorAuthenticationException.class)
        .onAbort(failsafeLogger::logAbortedExecution);

    // A delay with a maximum becomes a random delay between minimum and maximum, otherwise a fixed
    // one.
    configuration.delay().ifPresent(delay -> {
      delay.maxDelay().ifPresentOrElse(
          maxDelay -> builder.withDelay(delay.minDelay(), maxDelay),
          () -> builder.withDelay(delay.minDelay()));
    });
    configuration.backoff().ifPresent(backoff -> builder.withBackoff(backoff.minDelay(), backoff.maxDelay(), backoff.factor()));
    configuration.jitter().ifPresent(builder::withJitter);

    return builder.build();
  }

  private <T> Timeout<T> timeout(FailsafeLogger failsafeLogger) {
    // withInterrupt interrupts the thread running the attempt when the timeout is exceeded.
    return Timeout.<T>builder(configuration.attemptTimeout())
        .withInterrupt()
        .onFailure(failsafeLogger::logTimeoutExceeded)
        .build();
  }
}
