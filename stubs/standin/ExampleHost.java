// Stand-in for the worker host that loads this library, which is not to be had here: a short Spring
// Boot application that hands the auto-configuration a SecretService bean and the wf.application.*
// properties, takes the library's beans from the context and runs the one call its arguments name.
package standin;

import com.dorsadex.spa.jnative.worker.module.secret.SecretService;
import com.dorsadex.spa.jnative.worker.module.secret.entity.SecretDto;
import com.dorsadex.wdt.common.ctservices.bp.ControlTowerBpService;
import com.dorsadex.wdt.common.ctservices.restconnector.ControlTowerRestConnectorClient;
import com.dorsadex.wdt.common.ctservices.restconnector.ControlTowerRestConnectorClientFactory;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.SubprocessCaller;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration.Delay;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration.SubprocessCallerDefaultConfiguration;
import com.dorsadex.wdt.common.ctservices.task.ControlTowerTaskService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * Runs the call of USAGE; each property of DEFAULTS can be overridden with --name=value.
 */
@SpringBootApplication
public class ExampleHost {

  /** Point at the stand-in server as it starts by default, on 127.0.0.1:8090. */
  static final Map<String, Object> DEFAULTS = Map.ofEntries(
      Map.entry("wf.application.bot.plugin.internal.host", "http://127.0.0.1:8090"),
      Map.entry("wf.application.bot.plugin.internal.url", "/ct"),
      Map.entry("wf.application.host", "http://127.0.0.1:8090"),
      Map.entry("secrets.ct-endpoint.key", "http://127.0.0.1:8090"),
      Map.entry("secrets.ct-endpoint.value", "ct"),
      Map.entry("secrets.ct-credentials.key", "bot"),
      Map.entry("secrets.ct-credentials.value", "bot-password"),
      Map.entry("secrets.ct-client.key", "ct-client"),
      Map.entry("secrets.ct-client.value", "ct-client-secret"),
      Map.entry("spring.main.banner-mode", "off"),
      Map.entry("logging.level.root", "warn"));

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String USAGE =
      "Usage: task CAMPAIGN_UUID MAIN_DATA [AUTHOR] | bp BP_UUID | execute SIGNAL_ID JSON | subprocess SIGNAL_ID JSON";

  /** Answers secrets.NAME.key and secrets.NAME.value; a name with no key gives empty. */
  @Bean
  SecretService secretService(Environment environment) {
    return name -> Optional.ofNullable(environment.getProperty("secrets." + name + ".key"))
        .map(key -> new SecretDto(key, environment.getProperty("secrets." + name + ".value")));
  }

  public static void main(String[] args) {
    SpringApplication application = new SpringApplication(ExampleHost.class);
    application.setDefaultProperties(DEFAULTS);
    try (ConfigurableApplicationContext context = application.run(args)) {
      System.out.println(call(context, context.getBean(ApplicationArguments.class).getNonOptionArgs()));
    } catch (Exception e) {
      System.err.println("Failed: " + e.getMessage());
      System.exit(1);
    }
  }

  static String call(ApplicationContext context, List<String> args) throws Exception {
    String command = args.isEmpty() ? "" : args.get(0);
    if (args.size() < Map.of("task", 3, "bp", 2, "execute", 3, "subprocess", 3).getOrDefault(command, 1)) {
      throw new IllegalArgumentException(USAGE);
    }
    return switch (command) {
      case "task" -> args.size() > 3
          ? context.getBean(ControlTowerTaskService.class).startTask(args.get(1), args.get(2), args.get(3))
          : context.getBean(ControlTowerTaskService.class).startTask(args.get(1), args.get(2));
      case "bp" -> context.getBean(ControlTowerBpService.class).getBpDetails(UUID.fromString(args.get(1)))
          .orElseThrow(() -> new IllegalStateException("The BP details request failed")).toString();
      case "execute" -> client(context).executeRecordJson(args.get(1), MAPPER.readTree(args.get(2)), JsonNode.class).toString();
      case "subprocess" -> new SubprocessCaller(
          client(context),
          new SubprocessCallerDefaultConfiguration(args.get(1), Duration.ofMillis(200), Duration.ofSeconds(10), 3,
              Optional.of(new Delay(Duration.ofMillis(500))), Optional.empty(), Optional.empty()),
          LoggerFactory.getLogger(ExampleHost.class))
          .callSubprocess(MAPPER.readTree(args.get(2)), new TypeReference<JsonNode>() {},
              () -> MAPPER.createObjectNode().put("fallback", "no result from " + args.get(1)))
          .toString();
      default -> throw new IllegalArgumentException(USAGE);
    };
  }

  private static ControlTowerRestConnectorClient client(ApplicationContext context) {
    return context.getBean(ControlTowerRestConnectorClientFactory.class)
        .newClientFromSecretsVault("ct-endpoint", "ct-credentials", "ct-client");
  }
}
