// Stand-in for the Control Tower server and its sign-in server, neither of which is to be had here:
// it answers the calls this library makes, from what it is sent, with its state in memory. It is
// no Control Tower: it runs no business process, it only lets the library's code run against it.
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts with --port, --username, --password, --client-id, --client-secret, --token-seconds and
 * --signals (comma-separated); see DEFAULTS for the values it takes when one is not given.
 */
public class ControlTowerStandInServer {

  static final Map<String, String> DEFAULTS = Map.of(
      "port", "8090", "username", "bot", "password", "bot-password", "client-id", "ct-client",
      "client-secret", "ct-client-secret", "token-seconds", "300", "signals", "echo");

  private static final Pattern TOKEN = Pattern.compile("/realms/[^/]+/protocol/openid-connect/token");
  private static final Pattern RECORD = Pattern.compile(
      "/input-connector-rest/(execute-record|start-record)-(raw|json)/([^/]+)|/input-connector-rest/(check-record-status|get-record-result)/([^/]+)");
  private static final Pattern TASK = Pattern.compile(".*/internal-api/v2/dorsadex/internal/task/file");
  private static final Pattern BP = Pattern.compile(".*/internal-api/v1/bp-instances/([^/]+)");

  private record Reply(int status, String body) {
  }

  /** A started record; checks counts the status checks, as the first one still finds it in progress. */
  private static final class StartedRecord {
    final String signalId;
    final String input;
    int checks;

    StartedRecord(String signalId, String input) {
      this.signalId = signalId;
      this.input = input;
    }
  }

  private final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
  private final Map<String, String> settings;
  private final Set<String> signals;
  private final Map<String, Long> tokenExpiries = new ConcurrentHashMap<>();
  private final Map<String, StartedRecord> records = new ConcurrentHashMap<>();
  private final Map<String, ObjectNode> bpInstances = new ConcurrentHashMap<>();

  ControlTowerStandInServer(Map<String, String> settings) {
    this.settings = settings;
    this.signals = Set.of(settings.get("signals").split(","));
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> settings = new HashMap<>(DEFAULTS);
    for (String arg : args) {
      String[] pair = arg.replaceFirst("^--", "").split("=", 2);
      if (pair.length != 2 || !DEFAULTS.containsKey(pair[0])) {
        throw new IllegalArgumentException("Unknown argument '%s'; known: %s".formatted(arg, DEFAULTS.keySet()));
      }
      settings.put(pair[0], pair[1]);
    }
    ControlTowerStandInServer standIn = new ControlTowerStandInServer(settings);
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.get("port"))), 0);
    server.createContext("/", standIn::handle);
    server.start();
    System.out.println("Control Tower stand-in listening on http://127.0.0.1:" + settings.get("port") + " with " + settings);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String path = exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      reply = answer(exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("Authorization"), body);
      System.out.printf("%s %s -> %d%n", exchange.getRequestMethod(), path, reply.status());
    } catch (Exception e) {
      reply = new Reply(500, message(e.toString()));
    }
    byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", reply.body().startsWith("{") ? "application/json" : "text/plain");
    exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private Reply answer(String method, String path, String authorization, String body) throws IOException {
    Matcher matcher;
    if (method.equals("POST") && TOKEN.matcher(path).matches()) {
      return signIn(form(body));
    }
    if ((matcher = RECORD.matcher(path)).matches()) {
      Long expiry = authorization == null ? null : tokenExpiries.get(authorization.replaceFirst("^Bearer ", ""));
      if (expiry == null || expiry < System.currentTimeMillis()) {
        return new Reply(401, message("No live bearer token"));
      }
      return matcher.group(1) != null ? newRecord(matcher.group(1), matcher.group(3), body) : followRecord(matcher.group(4), matcher.group(5));
    }
    if (method.equals("POST") && TASK.matcher(path).matches()) {
      return startTask(mapper.readTree(body));
    }
    if (method.equals("GET") && (matcher = BP.matcher(path)).matches()) {
      ObjectNode instance = bpInstances.get(matcher.group(1));
      return instance != null ? new Reply(200, instance.toString()) : new Reply(404, message("No BP instance " + matcher.group(1)));
    }
    return new Reply(404, message("Nothing answers %s %s".formatted(method, path)));
  }

  private Reply signIn(Map<String, String> form) {
    boolean match = "password".equals(form.get("grant_type"))
        && Arrays.stream(new String[] {"username", "password", "client_id", "client_secret"})
            .allMatch(name -> settings.get(name.replace('_', '-')).equals(form.get(name)));
    if (!match) {
      return new Reply(401, "{\"error\":\"invalid_grant\"}");
    }
    String token = UUID.randomUUID().toString();
    long seconds = Long.parseLong(settings.get("token-seconds"));
    tokenExpiries.put(token, System.currentTimeMillis() + seconds * 1000);
    return new Reply(200, mapper.createObjectNode().put("access_token", token).put("token_type", "Bearer")
        .put("expires_in", seconds).toString());
  }

  private Reply newRecord(String kind, String signalId, String input) {
    if (kind.equals("execute-record")) {
      // Answers at once by echoing the signal and input back, because no business process runs
      // here.
      return signals.contains(signalId) ? new Reply(200, result(signalId, input)) : new Reply(404, message("Unknown signal '%s'".formatted(signalId)));
    }
    String requestId = UUID.randomUUID().toString();
    records.put(requestId, new StartedRecord(signalId, input));
    return new Reply(200, mapper.createObjectNode().put("requestId", requestId).put("status", "IN_PROGRESS").toString());
  }

  private Reply followRecord(String kind, String requestId) {
    StartedRecord record = records.get(requestId);
    ObjectNode status = mapper.createObjectNode().put("requestId", requestId);
    synchronized (this) {
      if (record == null) {
        status.put("status", "NOT_FOUND").put("statusDetails", "No record with request id '%s'".formatted(requestId));
      } else if (kind.equals("get-record-result")) {
        // Readiness is faked by counting checks: a result appears only after two status checks,
        // and asking earlier yields 204. No real work sets the timing.
        return record.checks > 1 && signals.contains(record.signalId) ? new Reply(200, result(record.signalId, record.input)) : new Reply(204, "");
      } else if (record.checks++ == 0) {
        status.put("status", "IN_PROGRESS");
      } else if (signals.contains(record.signalId)) {
        status.put("status", "COMPLETED");
      } else {
        status.put("status", "FAILED").put("statusDetails", "Unknown signal '%s'".formatted(record.signalId));
      }
    }
    return new Reply(200, status.toString());
  }

  private Reply startTask(JsonNode task) {
    String campaignUuid = task.path("campaignUuid").asText(null);
    String mainData = task.path("mainData").asText(null);
    try {
      UUID.fromString(String.valueOf(campaignUuid));
    } catch (IllegalArgumentException e) {
      return new Reply(400, error("campaignUuid '%s' is not a UUID".formatted(campaignUuid)));
    }
    if (mainData == null) {
      return new Reply(400, error("mainData is missing"));
    }
    String decoded;
    try {
      decoded = new String(Base64.getDecoder().decode(mainData), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return new Reply(400, error("mainData is not Base64"));
    }
    String uuid = UUID.randomUUID().toString();
    bpInstances.put(uuid, mapper.createObjectNode().put("uuid", uuid).put("campaignUuid", campaignUuid)
        .put("author", task.path("author").asText(null)).put("mainData", decoded).put("status", "CREATED"));
    return new Reply(200, uuid);
  }

  /** The record's result: its signal and its input, as JSON where the input parses, else as text. */
  private String result(String signalId, String input) {
    ObjectNode result = mapper.createObjectNode().put("signalId", signalId);
    try {
      JsonNode json = mapper.readTree(input);
      result.set("input", json.isMissingNode() ? result.textNode(input) : json);
    } catch (IOException e) {
      result.put("input", input);
    }
    return result.toString();
  }

  private String message(String text) {
    return mapper.createObjectNode().put("message", text).toString();
  }

  private String error(String text) {
    return mapper.createObjectNode().put("errorMessage", text).toString();
  }

  private static Map<String, String> form(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] nameValue = pair.split("=", 2);
      form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
          nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
    }
    return form;
  }
}
