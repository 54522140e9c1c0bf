/*
 * Stand-in for the school backend, which can't be had: a small HTTP/JSON server on the JDK's HTTP server,
 * written from the app's callers. It keeps its data in memory (Store), seeded from stubs/backend/data.json,
 * dispatches each call on (serviceClassName, serviceMethodName) whatever the path, checks registerCode and
 * password on every call, and serves the files it hands out under /files/.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {

    /** One service method. */
    public interface Handler {
        JsonNode handle(Call call) throws ServiceException;
    }

    /** A service method that answers without a login (the caller checks what it needs itself). */
    public interface PublicHandler extends Handler {
    }

    public static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Store store;
    private HttpServer server;
    private String baseUrl;

    public Backend(Store store) {
        this.store = store;
        SchoolService.register(this);
        UploadService.register(this);
        NotificationsService.register(this);
        DiaryService.register(this);
        TimelineService.register(this);
        HealthProtocolService.register(this);
        ClassDiaryService.register(this);
        ReportCardService.register(this);
        GeoLocationService.register(this);
        MasterDataService.register(this);
        CalendarService.register(this);
    }

    public Store getStore() {
        return store;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void register(String serviceClassName, String serviceMethodName, Handler handler) {
        handlers.put(serviceClassName + "." + serviceMethodName, handler);
    }

    /** Starts on the given port (0 = a free one) of the loopback address; returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/", this::serveCall);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveCall(HttpExchange exchange) throws IOException {
        ObjectNode reply = MAPPER.createObjectNode();
        try {
            JsonNode request = MAPPER.readTree(readAll(exchange.getRequestBody()));
            String key = request.path("serviceClassName").asText() + "." + request.path("serviceMethodName").asText();
            Handler handler = handlers.get(key);
            if (handler == null) {
                throw new ServiceException("ER01", "Serviço desconhecido: " + key);
            }
            JsonNode parameters = request.path("parameters");
            ObjectNode params = parameters.isObject() ? (ObjectNode) parameters : MAPPER.createObjectNode();
            JsonNode data;
            synchronized (store) {
                ObjectNode login = handler instanceof PublicHandler ? null : store.login(params);
                data = handler.handle(new Call(this, store, params, login));
            }
            reply.put("status", "OK");
            reply.putNull("errorCode");
            reply.putNull("errorMessage");
            reply.set("data", data == null ? MAPPER.createObjectNode() : data);
        } catch (ServiceException e) {
            reply.put("status", "ERROR");
            reply.put("errorCode", e.getCode());
            reply.put("errorMessage", e.getMessage());
            reply.putNull("data");
        } catch (RuntimeException e) {
            reply.put("status", "ERROR");
            reply.put("errorCode", "ER00");
            reply.put("errorMessage", String.valueOf(e));
            reply.putNull("data");
        }
        send(exchange, 200, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(reply));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String filePath = exchange.getRequestURI().getPath().substring("/files/".length());
        String method = exchange.getRequestMethod();
        if (method.equals("PUT") || method.equals("POST") && !store.hasFile(filePath)) {
            store.putFile(filePath, readAll(exchange.getRequestBody()));
            send(exchange, 200, "text/plain", "OK".getBytes());
            return;
        }
        byte[] bytes = store.getFile(filePath);
        if (bytes == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes());
        } else {
            send(exchange, 200, "application/octet-stream", bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the stand-in alone: port from the first argument (default 8765), data from stubs/backend/data.json. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Backend backend = new Backend(Store.load(Path.of("stubs/backend/data.json")));
        System.out.println("Backend stand-in on " + backend.start(port));
    }
}
