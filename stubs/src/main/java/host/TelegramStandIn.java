// Stands in for the Telegram Bot API server (getMe, sendMessage) on 127.0.0.1, for the bots and chats it is given.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A local HTTP server in the shape of {@code <base>/bot<token>/<method>?<params>}: {@code getMe} answers the
 * bot's username, {@code sendMessage} stores the text per chat id; an unknown token gets 401, an unknown
 * chat 400, an unknown method 404, each as {@code {"ok":false,"error_code":..,"description":..}}.
 */
public final class TelegramStandIn {

    /** The system property the Telegram client reads its base URL from. */
    public static final String URL_PROPERTY = "telegram.api.url";

    private final Map<String, String> bots;
    private final Set<String> chats;
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final AtomicLong messageIds = new AtomicLong();
    private HttpServer server;
    private String baseUrl;

    /** @param bots token -> bot username; @param chats the chat ids that exist */
    public TelegramStandIn(Map<String, String> bots, Collection<String> chats) {
        this.bots = new HashMap<>(bots);
        this.chats = new HashSet<>(chats);
    }

    /** Starts on a free port and points {@link #URL_PROPERTY} at it; returns the base URL. */
    public String start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(URL_PROPERTY, baseUrl);
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The texts received per chat id, in order. */
    public Map<String, List<String>> messages() {
        return Collections.unmodifiableMap(messages);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/", 3);
        String token = path.length == 3 && path[1].startsWith("bot") ? decode(path[1].substring(3)) : null;
        String method = path.length == 3 ? path[2] : "";
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(decode(keyValue[0]), keyValue.length == 2 ? decode(keyValue[1]) : "");
        }
        String username = token == null ? null : bots.get(token);
        String chatId = params.getOrDefault("chat_id", "");
        JsonObject bot = new JsonObject();
        if (username != null) {
            bot.add("id", id(token.split(":")[0]));
            bot.addProperty("is_bot", true);
            bot.addProperty("first_name", username);
            bot.addProperty("username", username);
        }

        if (token == null) {
            answer(exchange, 404, null, "Not Found");
        } else if (username == null) {
            answer(exchange, 401, null, "Unauthorized");
        } else if ("getMe".equals(method)) {
            answer(exchange, 200, bot, null);
        } else if (!"sendMessage".equals(method)) {
            answer(exchange, 404, null, "Not Found");
        } else if (!chats.contains(chatId)) {
            answer(exchange, 400, null, "Bad Request: chat not found");
        } else {
            // An empty or missing text is stored and answered with 200, whereas the Bot API
            // refuses it with 400.
            String text = params.getOrDefault("text", "");
            messages.computeIfAbsent(chatId, key -> new CopyOnWriteArrayList<>()).add(text);
            JsonObject chat = new JsonObject();
            chat.add("id", id(chatId));
            chat.addProperty("type", "private");
            JsonObject message = new JsonObject();
            message.addProperty("message_id", messageIds.incrementAndGet());
            message.add("from", bot);
            message.add("chat", chat);
            message.addProperty("date", System.currentTimeMillis() / 1000);
            message.addProperty("text", text);
            answer(exchange, 200, message, null);
        }
    }

    private static void answer(HttpExchange exchange, int status, JsonObject result, String description)
            throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("ok", result != null);
        if (result != null) {
            body.add("result", result);
        } else {
            body.addProperty("error_code", status);
            body.addProperty("description", description);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    // Telegram ids are numbers; an id that is not one is kept as text.
    private static JsonPrimitive id(String value) {
        return value.matches("-?\\d+") ? new JsonPrimitive(Long.parseLong(value)) : new JsonPrimitive(value);
    }
}
