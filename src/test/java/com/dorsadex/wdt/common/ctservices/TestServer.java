/*
 * Gives the tests a loopback HTTP server with a single root context. Every request is recorded
 * before the first route whose prefix matches answers it; when none matches, the reply is 404. The
 * token route is registered in the constructor, so a test that calls on with TOKEN_PATH replaces
 * it.
 */
package com.dorsadex.wdt.common.ctservices;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * A scripted HTTP server on 127.0.0.1 for the tests: each path prefix answers through its own
 * handler, and every request is kept. It also plays the sign-in server, giving out token-1,
 * token-2, ... on the password grant.
 */
final class TestServer implements AutoCloseable {

  record Request(String method, String path, String authorization, String body) {
  }

  record Reply(int status, String body) {
  }

  static final String TOKEN_PATH = "/realms/ct/protocol/openid-connect/token";

  /**
   * Written on the server's thread and read from the test thread, hence a concurrent list.
   */
  final List<Request> requests = new CopyOnWriteArrayList<>();
  final AtomicInteger tokensIssued = new AtomicInteger();
  private final Map<String, Function<Request, Reply>> routes = new ConcurrentHashMap<>();
  private final HttpServer server;

  TestServer() throws IOException {
    // Port 0 lets the system pick a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
          exchange.getRequestHeaders().getFirst("Authorization"),
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      requests.add(request);
      // The map's iteration order is undefined, so if two prefixes both matched, either one could
      // answer.
      Reply reply = routes.entrySet().stream()
          .filter(route -> request.path().startsWith(route.getKey()))
          .map(route -> route.getValue().apply(request))
          .findFirst().orElse(new Reply(404, "no route"));
      byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
      // A length of -1 sends no body at all, which is what a 204 reply needs.
      exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The counter numbers tokens in issue order: token-1, then token-2, and so on.
    on(TOKEN_PATH, request -> new Reply(200,
        "{\"access_token\":\"token-%d\",\"token_type\":\"Bearer\",\"expires_in\":300}".formatted(tokensIssued.incrementAndGet())));
  }

  /** Routes are told apart by prefix, so no two of them may start alike. */
  TestServer on(String pathPrefix, Function<Request, Reply> handler) {
    routes.put(pathPrefix, handler);
    return this;
  }

  String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  List<Request> requests(String pathPrefix) {
    return requests.stream().filter(request -> request.path().startsWith(pathPrefix)).toList();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
