/*
 * Holds a retry delay that FailsafeFactory turns into either a fixed delay or, when a maximum is
 * present, a random delay between both values.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

public record Delay(Duration minDelay, Optional<Duration> maxDelay) {

  public Delay(Duration delay) {
    this(Objects.requireNonNull(delay), Optional.empty());
  }

  public Delay(Duration minDelay, Duration maxDelay) {
    this(Objects.requireNonNull(minDelay), Optional.of(maxDelay));
  }
}
