/*
 * Tests ControlTowerRestConnectorClient, as built by ControlTowerRestConnectorClientFactory,
 * against a TestServer that also plays the sign-in server. Before each test, three secrets go into
 * the map the factory reads through its lookup lambda. The endpoint secret pairs the server URL
 * with ct, the user secret holds the username and password, and the client secret holds the client
 * id and secret. The tests cover the password grant and token caching, the builder's options, the
 * single retry after a 401, sign-in failures, and the execute, start, status and result calls.
 */
package com.dorsadex.wdt.common.ctservices;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dorsadex.spa.jnative.worker.module.secret.entity.SecretDto;
import com.dorsadex.wdt.common.ctservices.TestServer.Reply;
import com.dorsadex.wdt.common.ctservices.TestServer.Request;
import com.dorsadex.wdt.common.ctservices.restconnector.ControlTowerRestConnectorClient;
import com.dorsadex.wdt.common.ctservices.restconnector.ControlTowerRestConnectorClientFactory;
import com.dorsadex.wdt.common.ctservices.restconnector.RecordStatus;
import com.dorsadex.wdt.common.ctservices.restconnector.RestConnectorClientUtils;
import com.dorsadex.wdt.common.ctservices.restconnector.RestConnectorException;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorAuthenticationException;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorCredentialsProviderException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestConnectorClientTest {

  /**
   * Its camelCase components let the builder test show that a snake_case mapper is applied in both
   * directions.
   */
  record Order(String orderId, int itemCount) {
  }

  /**
   * The map is mutable and is read at lookup time, so a test can change or remove a secret between
   * client() calls.
   */
  private final Map<String, SecretDto> secrets = new HashMap<>();
  private TestServer server;
  private ControlTowerRestConnectorClientFactory factory;

  @BeforeEach
  void start() throws Exception {
    server = new TestServer();
    secrets.put("endpoint", new SecretDto(server.url() + "/", "ct"));
    secrets.put("user", new SecretDto("bot", "pw"));
    secrets.put("client", new SecretDto("ct-client", "s3cret"));
    factory = new ControlTowerRestConnectorClientFactory(server.url() + "/", name -> Optional.ofNullable(secrets.get(name)));
  }

  @AfterEach
  void stop() {
    server.close();
  }

  /**
   * Each call builds a new client, with no token cached yet and the secrets as they stand at that
   * moment.
   */
  private ControlTowerRestConnectorClient client() {
    return factory.newClientFromSecretsVault("endpoint", "user", "client");
  }

  /**
   * Returns the Authorization headers in the order the requests arrived.
   */
  private List<String> authorizations(String pathPrefix) {
    return server.requests(pathPrefix).stream().map(Request::authorization).toList();
  }

  @Test
  void clientSignsInWithThePasswordGrantAndCachesTheToken() throws Exception {
    server.on("/input-connector-rest/", request -> new Reply(200, "ok"));
    // The token contains slash, plus, colon, comma and equals signs, so the header check below
    // shows it is used exactly as received.
    server.on(TestServer.TOKEN_PATH, request -> new Reply(200, "{\"access_token\":\"ab/c+d:e,f==\"}"));
    ControlTowerRestConnectorClient client = client();

    // Two calls but only one token request: the second call reuses the cached token.
    client.executeRecordRaw("sig", "a");
    client.executeRecordRaw("sig", "b");

    assertThat(server.requests(TestServer.TOKEN_PATH)).singleElement().extracting(Request::body).isEqualTo(
        "grant_type=password&client_id=ct-client&client_secret=s3cret&username=bot&password=pw");
    assertThat(authorizations("/input-connector-rest/")).containsExactly("Bearer ab/c+d:e,f==", "Bearer ab/c+d:e,f==");
  }

  @Test
  void builderUsesItsOwnObjectMapperAndHttpClientCustomizer() throws Exception {
    server.on("/input-connector-rest/", request -> new Reply(200, request.body()));
    ControlTowerRestConnectorClient client = factory.builder()
        .withCredentialsProviderFromSecretsVault("endpoint", "user", "client")
        .withObjectMapper(RestConnectorClientUtils.createObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE))
        .withHttpClientCustomizer(builder -> builder.addRequestInterceptorFirst(
            (request, entity, context) -> request.setHeader("Authorization", "Bearer stale")))
        .build();

    assertThat(client.executeRecordJson("sig", new Order("o-1", 2), Order.class)).isEqualTo(new Order("o-1", 2));
    assertThat(server.requests("/input-connector-rest/")).singleElement().satisfies(request -> {
      // The body is written in snake_case, and the echoed reply is read back into an equal Order,
      // so the same mapper is used for reading and writing.
      assertThat(request.body()).isEqualTo("{\"order_id\":\"o-1\",\"item_count\":2}");
      assertThat(request.authorization()).isEqualTo("Bearer token-1");
    });
  }

  @Test
  void unauthorizedReplyFetchesAFreshTokenForOneRetry() throws Exception {
    // Only token-3 is accepted.
    server.on("/input-connector-rest/", request ->
        "Bearer token-3".equals(request.authorization()) ? new Reply(200, "ok") : new Reply(401, "expired"));
    ControlTowerRestConnectorClient client = client();

    // Trace of the two calls. The first call sends token-1 and gets a 401, fetches token-2,
    // retries once, gets another 401, and throws with the status and body. The second call starts
    // from the cached token-2, gets a 401, fetches token-3, and succeeds. That gives the four
    // headers listed below.
    assertThatThrownBy(() -> client.executeRecordRaw("sig", "x"))
        .isInstanceOf(RestConnectorException.class).hasMessageContaining("401").hasMessageContaining("expired");
    assertThat(client.executeRecordRaw("sig", "x")).isEqualTo("ok");
    assertThat(authorizations("/input-connector-rest/"))
        .containsExactly("Bearer token-1", "Bearer token-2", "Bearer token-2", "Bearer token-3");
  }

  @Test
  void signInFailures() {
    // A 401 from the token endpoint surfaces as RestConnectorAuthenticationException, with the
    // HTTP status line in its cause chain.
    server.on(TestServer.TOKEN_PATH, request -> new Reply(401, "{\"error\":\"invalid_grant\"}"));
    assertThatThrownBy(() -> client().executeRecordRaw("sig", "x"))
        .isInstanceOf(RestConnectorAuthenticationException.class).hasStackTraceContaining("returned: HTTP/1.1 401");

    // A blank username is rejected as a credentials problem before any request is sent.
    secrets.put("user", new SecretDto(" ", "pw"));
    assertThatThrownBy(() -> client().executeRecordRaw("sig", "x"))
        .isInstanceOf(RestConnectorCredentialsProviderException.class).hasMessage("'user.key' must not be blank");

    secrets.remove("client");
    assertThatThrownBy(() -> client().executeRecordRaw("sig", "x"))
        .isInstanceOf(RestConnectorCredentialsProviderException.class).hasMessage("Unable to find a secret named 'client'");
    // Only the first sign-in reached the server; the other two clients failed while reading
    // secrets.
    assertThat(server.requests).hasSize(1);
  }

  @Test
  void executeRecordReturnsTextOrMappedJsonAndRaisesOnErrors() throws Exception {
    // Each operation has its own path, made of the operation name, the raw or json kind, and the
    // signal id.
    server.on("/input-connector-rest/execute-record-raw/sig", request -> new Reply(200, "raw:" + request.body()));
    server.on("/input-connector-rest/execute-record-json/sig", request -> new Reply(200, "{\"echo\":" + request.body() + "}"));
    server.on("/input-connector-rest/execute-record-json/broken", request -> new Reply(500, "boom"));
    ControlTowerRestConnectorClient client = client();

    assertThat(client.executeRecordRaw("sig", "<a/>")).isEqualTo("raw:<a/>");
    assertThat(client.executeRecordJson("sig", Map.of("n", 1), new TypeReference<Map<String, Map<String, Integer>>>() {}))
        .isEqualTo(Map.of("echo", Map.of("n", 1)));
    // An empty list is valid input and is echoed back inside the map.
    assertThat(client.executeRecordJson("sig", List.of(), Map.class)).isEqualTo(Map.of("echo", List.of()));
    assertThatThrownBy(() -> client.executeRecordJson("broken", "x", Map.class))
        .isInstanceOf(RestConnectorException.class).hasMessageContaining("500").hasMessageContaining("boom");
  }

  @Test
  void startedRecordIsFollowedByStatusAndResult() throws Exception {
    // This one prefix serves both start-record-raw and start-record-json.
    server.on("/input-connector-rest/start-record-", request -> new Reply(200, "{\"requestId\":\"r-1\",\"status\":\"IN_PROGRESS\"}"));
    // The status reply echoes the last path segment as its requestId.
    server.on("/input-connector-rest/check-record-status/", request -> new Reply(200,
        "{\"requestId\":\"%s\",\"status\":\"COMPLETED\"}".formatted(request.path().substring(request.path().lastIndexOf('/') + 1))));
    server.on("/input-connector-rest/get-record-result/r-1", request -> new Reply(200, "{\"orderId\":\"o-1\",\"itemCount\":3}"));
    server.on("/input-connector-rest/get-record-result/r-2", request -> new Reply(204, ""));
    ControlTowerRestConnectorClient client = client();

    assertThat(client.startRecordRaw("sig", "text").isInProgress()).isTrue();
    assertThat(client.startRecordJson("sig", Map.of("n", 1)).requestId()).contains("r-1");
    // The sent path shows that the slash, colon, CR and LF in the id were stripped before it was
    // placed in the URL, leaving r-1..x.
    RecordStatus status = client.checkRecordStatus("r-1/../x:\r\n");
    assertThat(status.isCompleted()).isTrue();
    assertThat(status.requestId()).contains("r-1x");
    // The reply carries no statusDetails, so the Optional is empty.
    assertThat(status.statusDetails()).isEmpty();
    assertThat(server.requests("/input-connector-rest/check-record-status/")).singleElement()
        .extracting(Request::path).isEqualTo("/input-connector-rest/check-record-status/r-1..x");
    assertThat(client.getRecordResult("r-1", Order.class)).contains(new Order("o-1", 3));
    assertThat(client.getRecordResult("r-1", new TypeReference<Map<String, Object>>() {}))
        .contains(Map.of("orderId", "o-1", "itemCount", 3));
    // A 204 with no body gives an empty result instead of an error.
    assertThat(client.getRecordResult("r-2", Order.class)).isEmpty();
  }
}
