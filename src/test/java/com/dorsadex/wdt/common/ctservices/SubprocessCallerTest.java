/*
 * Runs SubprocessCaller with a real client against a TestServer where starting signal sig always
 * returns request r-1, and r-1's result is {"total":3}. Each test scripts the statuses that r-1
 * reports and calls callSubprocess through call, with its own attempt timeout, attempt count,
 * delay and backoff. It then checks either the result or the fallback, along with how many starts
 * and status checks were sent.
 */
package com.dorsadex.wdt.common.ctservices;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorsadex.spa.jnative.worker.module.secret.entity.SecretDto;
import com.dorsadex.wdt.common.ctservices.TestServer.Reply;
import com.dorsadex.wdt.common.ctservices.restconnector.ControlTowerRestConnectorClientFactory;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.SubprocessCaller;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration.Backoff;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration.Delay;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration.SubprocessCallerDefaultConfiguration;
import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.slf4j.LoggerFactory;

/**
 * Caps every test at 60 seconds so that a polling loop that never ends fails the test instead of
 * hanging the build.
 */
@Timeout(60)
class SubprocessCallerTest {

  private static final TypeReference<Map<String, Integer>> RESULT = new TypeReference<>() {};
  private static final Map<String, Integer> FALLBACK = Map.of("fallback", 1);

  private TestServer server;

  @BeforeEach
  void start() throws Exception {
    server = new TestServer();
    server.on("/input-connector-rest/start-record-json/sig", request -> new Reply(200, "{\"requestId\":\"r-1\",\"status\":\"IN_PROGRESS\"}"));
    server.on("/input-connector-rest/get-record-result/r-1", request -> new Reply(200, "{\"total\":3}"));
  }

  @AfterEach
  void stop() {
    server.close();
  }

  /**
   * Each status check takes the next status from the list; once the list is used up, the last
   * status repeats.
   */
  private void statuses(String... statuses) {
    Iterator<String> next = List.of(statuses).iterator();
    server.on("/input-connector-rest/check-record-status/r-1", request -> new Reply(200,
        "{\"requestId\":\"r-1\",\"status\":\"%s\",\"statusDetails\":\"details\"}".formatted(next.hasNext() ? next.next() : statuses[statuses.length - 1])));
  }

  private Map<String, Integer> call(Duration attemptTimeout, int maxAttempts, Optional<Delay> delay, Optional<Backoff> backoff) {
    // Every secret name resolves: endpoint gives the server URL, and any other name gives itself
    // as key with "secret" as value.
    var factory = new ControlTowerRestConnectorClientFactory(server.url(), name -> Optional.of(switch (name) {
      case "endpoint" -> new SecretDto(server.url(), "ct");
      default -> new SecretDto(name, "secret");
    }));
    // The last Optional is present only when a backoff is given.
    var configuration = new SubprocessCallerDefaultConfiguration("sig", Duration.ofMillis(20), attemptTimeout, maxAttempts,
        delay, backoff, backoff.map(any -> Duration.ofMillis(5)));
    return new SubprocessCaller(factory.newClientFromSecretsVault("endpoint", "user", "client"), configuration,
        LoggerFactory.getLogger("subprocess")).callSubprocess(Map.of("n", 3), RESULT, () -> FALLBACK);
  }

  /**
   * Counts the start requests, one per attempt.
   */
  private int attempts() {
    return server.requests("/input-connector-rest/start-record-json/").size();
  }

  @Test
  void pollsUntilDoneAndReturnsTheResult() {
    // Trace: the first two checks see IN_PROGRESS and the third sees COMPLETED, so one attempt and
    // three checks produce the result.
    statuses("IN_PROGRESS", "IN_PROGRESS", "COMPLETED");
    assertThat(call(Duration.ofSeconds(5), 3, Optional.empty(), Optional.empty())).isEqualTo(Map.of("total", 3));
    assertThat(attempts()).isEqualTo(1);
    assertThat(server.requests("/input-connector-rest/check-record-status/")).hasSize(3);
  }

  @Test
  void failedAndNotFoundRecordsAreRetriedAfterTheDelayThenFallBack() {
    // The first attempt ends on FAILED and the second on NOT_FOUND. With two attempts allowed and
    // a 300 ms delay between them, the call returns the fallback after at least 300 ms.
    statuses("FAILED", "NOT_FOUND");
    long started = System.nanoTime();
    assertThat(call(Duration.ofSeconds(5), 2, Optional.of(new Delay(Duration.ofMillis(300))), Optional.empty())).isEqualTo(FALLBACK);
    assertThat(Duration.ofNanos(System.nanoTime() - started)).isGreaterThanOrEqualTo(Duration.ofMillis(300));
    assertThat(attempts()).isEqualTo(2);
  }

  @Test
  void attemptTimeoutEndsEachAttemptWithBackoffBetween() {
    // The status never leaves IN_PROGRESS, so each of the three attempts ends at its 200 ms
    // timeout, and then the fallback is returned.
    statuses("IN_PROGRESS");
    assertThat(call(Duration.ofMillis(200), 3, Optional.empty(), Optional.of(new Backoff(Duration.ofMillis(20), Duration.ofMillis(100), 2))))
        .isEqualTo(FALLBACK);
    assertThat(attempts()).isEqualTo(3);
  }

  @Test
  void authenticationFailureAbortsTheRetries() {
    // A 401 at sign-in produces exactly one token request and no further attempts, and the caller
    // returns the fallback instead of throwing.
    server.on(TestServer.TOKEN_PATH, request -> new Reply(401, "denied"));
    assertThat(call(Duration.ofSeconds(5), 3, Optional.empty(), Optional.empty())).isEqualTo(FALLBACK);
    assertThat(server.requests(TestServer.TOKEN_PATH)).hasSize(1);
  }
}
