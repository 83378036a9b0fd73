/*
 * Holds exponential backoff settings that FailsafeFactory passes to the retry policy; both delays
 * are required and the factor must exceed 1.
 */
package com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration;

import java.time.Duration;
import java.util.Objects;

public record Backoff(Duration minDelay, Duration maxDelay, double factor) {

  public Backoff(Duration minDelay, Duration maxDelay, double factor) {
    this.minDelay = Objects.requireNonNull(minDelay);
    this.maxDelay = Objects.requireNonNull(maxDelay);
    this.factor = factor;
    if (factor <= 1) {
      throw new IllegalArgumentException("Factor must be greater than 1");
    }
  }
}
