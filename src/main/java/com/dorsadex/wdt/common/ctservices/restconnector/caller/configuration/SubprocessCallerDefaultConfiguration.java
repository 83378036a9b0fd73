/*
 * Record implementing SubprocessCallerConfiguration, each accessor returning its component
 * unchanged; it adds no checks, while Delay and Backoff validate themselves on construction.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration;

import java.time.Duration;
import java.util.Optional;

public record SubprocessCallerDefaultConfiguration(
    String signalId,
    Duration pollingInterval,
    Duration attemptTimeout,
    int maxAttempts,
    Optional<Delay> delay,
    Optional<Backoff> backoff,
    Optional<Duration> jitter) implements SubprocessCallerConfiguration {

}
