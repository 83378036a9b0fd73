/*
 * Settings consumed by FailsafeFactory: attempt count, per-attempt timeout, and optional delay,
 * backoff and jitter for the retry policy.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration;

import java.time.Duration;
import java.util.Optional;

public interface SubprocessCallerConfiguration {

  String signalId();

  Duration pollingInterval();

  Duration attemptTimeout();

  int maxAttempts();

  Optional<Delay> delay();

  Optional<Backoff> backoff();

  Optional<Duration> jitter();
}
