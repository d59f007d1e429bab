/*
 * Stand-in for Keen's event API, on this machine; it is not Keen's server. It takes
 * POST /3.0/projects/{project}/events/{collection}, answers 201 with {"created":true}, and keeps
 * each event's collection and JSON body for a caller to take. Point keen.base.url at url().
 */
package com.evdavia.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class KeenEventApi implements AutoCloseable {

    /** One event as it arrived. */
    public static class Event {
        public final String collection;
        public final String body;

        Event(String collection, String body) {
            this.collection = collection;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();

    /** Starts on the given port of the loopback address; 0 takes any free port. */
    public KeenEventApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/3.0/projects/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The next event to arrive, or null when none arrives within the given seconds. */
    public Event take(int seconds) throws InterruptedException {
        return events.poll(seconds, TimeUnit.SECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "", "3.0", "projects", {project}, "events", {collection}
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] answer = new byte[0];
        int status = 404;
        // The project and any key are not checked here; Keen's own API rejects events without a
        // valid write key.
        if ("POST".equals(exchange.getRequestMethod()) && parts.length == 6 && "events".equals(parts[4])) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            events.add(new Event(parts[5], body));
            answer = "{\"created\":true}".getBytes(StandardCharsets.UTF_8);
            status = 201;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
