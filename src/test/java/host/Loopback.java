package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONObject;

/** The tests' HTTP server on loopback: answers the paths it was given, 404 otherwise, and notes each request. */
public class Loopback implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /** Per path, how long to wait before answering. */
    public final Map<String, Long> delays = new ConcurrentHashMap<>();
    /** "METHOD /path header" of each request, header being the value of X-Test. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public Loopback() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Test"));
        try {
            Thread.sleep(delays.getOrDefault(path, 0L));
        } catch (InterruptedException ignored) {
            // answer now
        }
        byte[] body = bodies.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
        exchange.close();
    }

    public long count(String request) {
        return requests.stream().filter(r -> r.startsWith(request)).count();
    }

    /** Runs a line on the host and gives the last answer's JSON: the error's, for an error. */
    public static JSONObject last(ModuleHost host, String line) throws Exception {
        List<ModuleHost.Answer> answers = host.call(line);
        ModuleHost.Answer answer = answers.get(answers.size() - 1);
        return answer.err == null ? answer.ret : answer.err;
    }

    /** Lets the host run until an answer that it printed matches, or fails after ten seconds. */
    public static ModuleHost.Answer await(ModuleHost host, Predicate<ModuleHost.Answer> match) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; host.call("wait 100")) {
            for (ModuleHost.Answer answer : host.answers) {
                if (match.test(answer)) {
                    return answer;
                }
            }
        }
        throw new AssertionError("no such answer arrived");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
