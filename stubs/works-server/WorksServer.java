/*
 * Stand-in for the app's works server (the real one cannot be had). It serves
 * GET /works/get_new_works?added_after=<epoch ms>&start=<row>&numRows=<n>
 * from the *.json files of a data folder, on the loopback address only.
 *
 * Start it from the project folder with
 *     java stubs/works-server/WorksServer.java [port] [dataFolder]
 * (defaults: port 8642, data folder stubs/works-server/works), or in-process
 * with WorksServer.start(port, dataFolder).
 *
 * Data file format: line 1 is "added=<epoch milliseconds>"; the rest of the
 * file is one JSON object (a work), passed through verbatim (trimmed).
 */
package worksserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorksServer {
    private record Work(long added, String fileName, String json) { }

    private final HttpServer server;
    private final List<Work> works;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastQuery;

    private WorksServer(HttpServer server, List<Work> works) {
        this.server = server;
        this.works = works;
    }

    /** Reads the data folder once and starts serving on the loopback address. */
    public static WorksServer start(int port, Path dataFolder) throws IOException {
        List<Work> works = readWorks(dataFolder);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WorksServer ws = new WorksServer(http, works);
        http.createContext("/", ws::handle);
        http.start();
        return ws;
    }

    /** Stops serving at once. */
    public void stop() {
        server.stop(0);
    }

    /** The port actually listened on (useful when started with port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Number of get_new_works requests served. */
    public int requestCount() {
        return requests.get();
    }

    /** The raw query string of the last get_new_works request, or null. */
    public String lastQuery() {
        return lastQuery;
    }

    private static List<Work> readWorks(Path folder) throws IOException {
        List<Work> works = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
            for (Path file : files) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                int newline = text.indexOf('\n');
                String first = (newline < 0 ? text : text.substring(0, newline)).trim();
                if (!first.startsWith("added=")) {
                    throw new IOException(file + ": line 1 must be added=<epoch ms>");
                }
                long added = Long.parseLong(first.substring("added=".length()).trim());
                String json = newline < 0 ? "" : text.substring(newline + 1).trim();
                works.add(new Work(added, file.getFileName().toString(), json));
            }
        }
        works.sort(Comparator.comparingLong(Work::added).thenComparing(Work::fileName));
        return List.copyOf(works);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"/works/get_new_works".equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "{\"success\":false}");
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            lastQuery = query;
            requests.incrementAndGet();
            long addedAfter;
            long start;
            long numRows;
            try {
                addedAfter = number(query, "added_after", Long.MIN_VALUE);
                start = number(query, "start", 0);
                numRows = number(query, "numRows", Long.MAX_VALUE);
            } catch (NumberFormatException e) {
                send(exchange, 400, "{\"success\":false}");
                return;
            }
            List<String> matching = new ArrayList<>();
            for (Work work : works) {
                if (work.added() > addedAfter) {
                    matching.add(work.json());
                }
            }
            List<String> page = matching.stream()
                    .skip(Math.max(0, start)).limit(Math.max(0, numRows)).toList();
            send(exchange, 200, "{\"success\":true,\"total\":" + matching.size()
                    + ",\"works\":[" + String.join(",", page) + "]}");
        }
    }

    /** The named parameter as a number, or the fallback if absent. */
    private static long number(String query, String name, long fallback) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return Long.parseLong(eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
        }
        return fallback;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/works-server/works");
        WorksServer ws = start(port, folder);
        System.out.println("Works server listening on http://127.0.0.1:" + ws.port()
                + "/works/get_new_works (" + ws.works.size() + " works from " + folder + ")");
    }
}
