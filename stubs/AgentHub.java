/*
 * Stand-in for the agent hub, the server that Agent Mobile talks to; not part of the app.
 * Run with the JDK alone: java stubs/AgentHub.java 8080 (listens on loopback).
 *   GET  /api/mobile/messages  {"messages":[...]} with every message it holds
 *   GET  /api/mobile/stream    text/event-stream: one "data: {json}" line per new message
 *   POST /api/mobile/messages  a JSON object (title, body, link, source, optional id and
 *                              timestamp): kept, then sent to every open stream
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class AgentHub {
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private static final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<>();
    private static final AtomicLong nextId = new AtomicLong(1);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/mobile/messages", AgentHub::messages);
        server.createContext("/api/mobile/stream", AgentHub::stream);
        server.start();
        System.out.println("Agent hub stand-in on http://127.0.0.1:" + port);
    }

    private static void messages(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            // One line, as an SSE data line needs; a raw line break is never valid inside a JSON string.
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("[\r\n]+", " ").trim();
            if (!json.startsWith("{") || !json.endsWith("}")) {
                reply(exchange, 400, "{\"error\":\"expected a JSON object\"}");
                return;
            }
            String added = "";
            if (!has(json, "id")) added += "\"id\":\"hub_" + nextId.getAndIncrement() + "\",";
            if (!has(json, "timestamp")) added += "\"timestamp\":" + System.currentTimeMillis() + ",";
            if (!added.isEmpty()) {
                String rest = json.substring(1).trim();
                json = "{" + (rest.equals("}") ? added.substring(0, added.length() - 1) : added) + rest;
            }
            String message = json;
            messages.add(message);
            streams.forEach(queue -> queue.add(message));
            reply(exchange, 201, message);
        } else {
            reply(exchange, 200, "{\"messages\":[" + String.join(",", messages) + "]}");
        }
    }

    private static boolean has(String json, String key) {
        return Pattern.compile("\"" + key + "\"\\s*:").matcher(json).find();
    }

    private static void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        streams.add(queue);
        try (OutputStream out = exchange.getResponseBody()) {
            String event = ": connected";
            while (true) {
                out.write((event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // A comment every 15 s finds streams whose client has gone.
                String json = queue.poll(15, TimeUnit.SECONDS);
                event = json == null ? ": ping" : "data: " + json;
            }
        } catch (IOException | InterruptedException gone) {
            // The client closed the stream.
        } finally {
            streams.remove(queue);
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
