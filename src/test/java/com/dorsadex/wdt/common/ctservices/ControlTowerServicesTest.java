/*
 * Checks that ControlTowerServicesAutoConfiguration wires the Control Tower services into a host
 * context, then tests the task and business-process HTTP services against a TestServer that is
 * started fresh for each test. start builds a runner with a SecretService that finds no secrets,
 * and points the internal host, the internal url and the application host at the server. The
 * auto-configuration tests run contexts from that runner. The service tests build
 * ControlTowerHttpTaskService and ControlTowerHttpBpService directly over a default Apache
 * HttpClient and then inspect the requests the server kept.
 */
package com.dorsadex.wdt.common.ctservices;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dorsadex.spa.jnative.worker.module.secret.SecretService;
import com.dorsadex.wdt.common.ctservices.TestServer.Reply;
import com.dorsadex.wdt.common.ctservices.bp.BpDetails;
import com.dorsadex.wdt.common.ctservices.bp.ControlTowerBpService;
import com.dorsadex.wdt.common.ctservices.bp.ControlTowerHttpBpService;
import com.dorsadex.wdt.common.ctservices.restconnector.ControlTowerRestConnectorClientFactory;
import com.dorsadex.wdt.common.ctservices.task.ControlTowerHttpTaskService;
import com.dorsadex.wdt.common.ctservices.task.ControlTowerTaskService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.freedomoss.crowdcontrol.webharvest.plugin.task.CreateTaskDTO;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class ControlTowerServicesTest {

  /**
   * Fixed campaign id, echoed back in the expected error messages.
   */
  private static final String CAMPAIGN = "6f1c2b9e-3d4a-4e5f-8a7b-1c2d3e4f5a6b";

  private TestServer server;
  private ApplicationContextRunner host;

  @BeforeEach
  void start() throws Exception {
    server = new TestServer();
    // An ApplicationContextRunner starts nothing until run is called, and withBean returns a new
    // runner, so a test can add beans to this base without affecting other tests.
    host = new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(ControlTowerServicesAutoConfiguration.class))
        .withBean(SecretService.class, () -> name -> Optional.empty())
        .withPropertyValues(
            "wf.application.bot.plugin.internal.host=" + server.url(),
            "wf.application.bot.plugin.internal.url=/ct",
            "wf.application.host=" + server.url());
  }

  @AfterEach
  void stop() {
    server.close();
  }

  @Test
  void hostGetsTheServicesOverOneClientThatClosesWithTheContext() {
    // The class must be listed in the auto-configuration imports resource on the classpath;
    // otherwise a real host would never load it, even though the runner below loads it explicitly.
    assertThat(ImportCandidates.load(AutoConfiguration.class, getClass().getClassLoader()))
        .contains(ControlTowerServicesAutoConfiguration.class.getName());
    // The prefix ends in a slash, so it matches whatever random instance uuid the call appends.
    server.on("/ct/internal-api/v1/bp-instances/", request -> new Reply(200, "{\"status\":\"RUNNING\"}"));
    UUID bpUuid = UUID.randomUUID();
    AtomicReference<HttpClient> defaultClient = new AtomicReference<>();

    host.run(context -> {
      assertThat(context).hasSingleBean(ControlTowerTaskService.class)
          .hasSingleBean(ControlTowerRestConnectorClientFactory.class);
      // The client is captured so that, after run returns and the context has closed, the test can
      // show the client no longer works.
      defaultClient.set(context.getBean(HttpClient.class));
      assertThat(context.getBean(ControlTowerBpService.class).getBpDetails(bpUuid))
          .contains(new BpDetails(bpUuid, 200, "{\"status\":\"RUNNING\"}"));
    });

    // Exactly one request is expected: the /ct prefix taken from the internal url, then the
    // instance path and the BP_DETAILS scope.
    assertThat(server.requests).extracting(TestServer.Request::path)
        .containsExactly("/ct/internal-api/v1/bp-instances/" + bpUuid + "?scope=BP_DETAILS");
    // Apache HttpClient refuses to execute once it has been closed, so this IllegalStateException
    // shows that closing the context also closed the default client it created.
    assertThatThrownBy(() -> defaultClient.get().execute(ClassicRequestBuilder.get(server.url()).build(), response -> 0))
        .isInstanceOf(IllegalStateException.class);
  }

  @Test
  void hostsOwnHttpClientTakesTheDefaultsPlace() {
    HttpClient own = HttpClients.createDefault();
    // A host that supplies its own HttpClient bean must get that same instance back, not a second
    // client.
    host.withBean(HttpClient.class, () -> own)
        .run(context -> assertThat(context).getBean(HttpClient.class).isSameAs(own));
  }

  @Test
  void startTaskSendsBase64DataAndReturnsTheReplyBody() throws Exception {
    server.on("/ct/internal-api/v2/dorsadex/internal/task/file", request -> new Reply(200, "bp-1"));
    // The base URL carries /ct here, so the request path starts with the /ct route prefix.
    ControlTowerHttpTaskService service = new ControlTowerHttpTaskService(HttpClients.createDefault(), server.url() + "/ct");

    assertThat(service.startTask(CAMPAIGN, "hello")).isEqualTo("bp-1");
    CreateTaskDTO dto = new CreateTaskDTO();
    dto.setCampaignUuid(CAMPAIGN);
    dto.setMainData("main");
    dto.setGoldData("gold");
    assertThat(service.startTask(dto)).isEqualTo("bp-1");

    ObjectMapper mapper = new ObjectMapper();
    // The first request came from the two-argument call: "hello" is sent as Base64 "aGVsbG8=",
    // goldData is written as an explicit null, and the author defaults to jnw-toolkit.
    assertThat(mapper.readValue(server.requests.get(0).body(), Map.class))
        .containsEntry("campaignUuid", CAMPAIGN).containsEntry("mainData", "aGVsbG8=")
        .containsEntry("goldData", null).containsEntry("author", "jnw-toolkit");
    // In the DTO call, both main and gold data are Base64-encoded: "main" becomes bWFpbg== and
    // "gold" becomes Z29sZA==.
    assertThat(mapper.readValue(server.requests.get(1).body(), Map.class))
        .containsEntry("mainData", "bWFpbg==").containsEntry("goldData", "Z29sZA==");
  }

  @Test
  void startTaskErrors() {
    ControlTowerTaskService service = new ControlTowerHttpTaskService(HttpClients.createDefault(), server.url());

    // A 400 reply puts the errorMessage into the exception as a quoted string, and the unknown
    // code field must not break parsing.
    server.on("/internal-api/", request -> new Reply(400, "{\"errorMessage\":\"Campaign is closed\",\"code\":7}"));
    assertThatThrownBy(() -> service.startTask(CAMPAIGN, "data", "me"))
        .isInstanceOf(IllegalStateException.class).hasMessage("Failed to start task: \"Campaign is closed\"");

    // For a 500 reply the body's message is not shown; the exception gives the campaign and the
    // status code instead.
    server.on("/internal-api/", request -> new Reply(500, "{\"errorMessage\":\"hidden\"}"));
    assertThatThrownBy(() -> service.startTask(CAMPAIGN, "data", "me"))
        .hasMessage("Failed to start task: campaignUuid = '%s', response code = 500", CAMPAIGN);
    // Even a 2xx reply fails when it is a 204 with an empty body, because there is no id to
    // return.
    server.on("/internal-api/", request -> new Reply(204, ""));
    assertThatThrownBy(() -> service.startTask(CAMPAIGN, "data", "me"))
        .hasMessage("Failed to start task: campaignUuid = '%s', response code = 204", CAMPAIGN);

    // A null campaign throws before anything is sent, which is why only three requests reach the
    // server.
    assertThatThrownBy(() -> service.startTask(null, "data")).isInstanceOf(NullPointerException.class);
    assertThat(server.requests).hasSize(3);
  }

  @Test
  void bpDetailsKeepAnyStatusAndAreEmptyWhenTheRequestFails() {
    UUID bpUuid = UUID.randomUUID();
    // A 404 is not treated as an error: BpDetails keeps whatever status and body came back.
    server.on("/internal-api/v1/bp-instances/", request -> new Reply(404, "no such instance"));
    ControlTowerBpService service = new ControlTowerHttpBpService(HttpClients.createDefault(), server.url());

    assertThat(service.getBpDetails(bpUuid)).contains(new BpDetails(bpUuid, 404, "no such instance"));
    server.on("/internal-api/v1/bp-instances/", request -> new Reply(204, ""));
    assertThat(service.getBpDetails(bpUuid)).contains(new BpDetails(bpUuid, 204, ""));
    // Once the server is closed the connection fails, and the service answers with an empty
    // Optional instead of throwing.
    server.close();
    assertThat(service.getBpDetails(bpUuid)).isEmpty();
  }
}
