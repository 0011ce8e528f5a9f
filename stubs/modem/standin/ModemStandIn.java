/*
 * Stand-in for the USB LTE modem (a device, not rebuilt here): a plain HTTP server on
 * 127.0.0.1 port 80 that answers GET <path> with the file <folder>/<path>, 404 where there is
 * none. See README.md. Alone: java stubs/modem/standin/ModemStandIn.java [folder]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModemStandIn {
    public static final Path SAMPLE = Paths.get("stubs/modem/sample");

    /** One line a request: its path, Cookie and __RequestVerificationToken headers. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path folder;

    public ModemStandIn(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** How many times path was asked for. */
    public long count(String path) {
        return requests.stream().filter(line -> line.startsWith(path + " ")).count();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String line = path + " Cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                + " __RequestVerificationToken=" + exchange.getRequestHeaders().getFirst("__RequestVerificationToken");
        requests.add(line);
        System.out.println("modem: " + line);
        Path file = folder.resolve(path.substring(1)).normalize();
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new ModemStandIn(args.length > 0 ? Paths.get(args[0]) : SAMPLE);
        System.out.println("modem stand-in on http://127.0.0.1:80/");
    }
}
