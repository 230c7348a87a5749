package stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's server, for tests and the example: the JDK's HTTP server on a loopback port with all state
 * in memory. Each area of the API registers its endpoints from its own class; the operator's side is reached
 * through those classes' Java methods. Start it with {@link #start(int)} (0 picks a free port) or run main.
 */
public final class StubServer {

    /** One request: its path parameters, query, headers and body. */
    public static final class Request {
        public final HttpExchange exchange;
        public final List<String> params;
        public final Map<String, String> query;
        public final byte[] body;

        Request(HttpExchange exchange, List<String> params, byte[] body) {
            this.exchange = exchange;
            this.params = params;
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        public String param(int index) {
            return params.get(index);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON, or as a form (key=value&...) turned into a JSON object of strings. */
        public JsonObject json() {
            String text = text().trim();
            if (text.startsWith("{")) return JsonParser.parseString(text).getAsJsonObject();
            JsonObject object = new JsonObject();
            parseForm(text).forEach(object::addProperty);
            return object;
        }
    }

    /** A reply: its status and its body (JSON text, or nothing). */
    public static final class Response {
        final int status;
        final byte[] body;
        final String type;

        public Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Response json(int status, Object body) {
            String text = body instanceof JsonElement ? body.toString() : GSON.toJson(body);
            return new Response(status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Response ok(Object body) {
            return json(200, body);
        }

        /** The error body the SDK reads: {"error": {"code": ..., "message": ...}}. */
        public static Response error(int status, int code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            JsonObject body = new JsonObject();
            body.add("error", error);
            return json(status, body);
        }

        public static Response empty(int status) {
            return new Response(status, new byte[0], null);
        }
    }

    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    public static final Gson GSON = new Gson();

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    /** Every request as "METHOD /path", in order, for a run or a test to look at. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** The areas of the API, each with its endpoints, its state and its operator-side methods. */
    public final AppEndpoints app;
    public final MessageEndpoints messages;
    public final ArticleEndpoints articles;
    public final DepartmentEndpoints departments;
    public final Realtime realtime;
    public final Operator operator;
    public final ChatEndpoints chats;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::dispatch);
        app = new AppEndpoints(this);
        messages = new MessageEndpoints(this);
        articles = new ArticleEndpoints(this);
        departments = new DepartmentEndpoints(this);
        realtime = new Realtime(this);
        operator = new Operator(this);
        chats = new ChatEndpoints(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return http.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public String baseUrl() {
        return "http://" + host();
    }

    /** Adds an endpoint: path is a regular expression whose groups become the request's path parameters. */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(method + " " + path);
        }
        Response response = Response.error(404, 404, "no such endpoint");
        try {
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(method) && matcher.matches()) {
                    List<String> params = new ArrayList<>();
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        params.add(URLDecoder.decode(matcher.group(i), StandardCharsets.UTF_8));
                    }
                    response = route.handler.handle(new Request(exchange, params, readAll(exchange.getRequestBody())));
                    break;
                }
            }
        } catch (RuntimeException e) {
            response = Response.error(500, 500, String.valueOf(e));
        }
        if (response == null) return; // the handler answered itself (a stream)
        if (response.type != null) exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server at " + server.baseUrl());
    }
}
