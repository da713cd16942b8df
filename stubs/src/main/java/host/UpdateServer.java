// Stand-in for the two release hosts the update checker asks (Modrinth's version list and CFWidget's file list): answers from a folder of JSON files.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves {@code modrinth.json} (an array of {@code {"version_number", "changelog"}}) at /modrinth and
 * {@code curseforge.json} (an object with {@code "files": [{"name": "compoundv-<version>.jar"}]}) at /curseforge,
 * read from the folder on every request, so a test may rewrite them between checks. A missing file answers 404.
 */
public final class UpdateServer implements AutoCloseable {
    public static final String MODRINTH_PROPERTY = "compoundv.update.modrinthUrl";
    public static final String CURSEFORGE_PROPERTY = "compoundv.update.curseforgeUrl";

    private final HttpServer server;

    private UpdateServer(Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/modrinth", exchange -> answer(exchange, folder.resolve("modrinth.json")));
        server.createContext("/curseforge", exchange -> answer(exchange, folder.resolve("curseforge.json")));
        server.start();
    }

    /** Starts on an ephemeral port of 127.0.0.1 and points the update checker's two system properties at it. */
    public static UpdateServer start(Path folder) throws IOException {
        UpdateServer updates = new UpdateServer(folder);
        System.setProperty(MODRINTH_PROPERTY, updates.uri("/modrinth").toString());
        System.setProperty(CURSEFORGE_PROPERTY, updates.uri("/curseforge").toString());
        return updates;
    }

    public URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static void answer(HttpExchange exchange, Path file) throws IOException {
        try (exchange) {
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** For a separate run: serves the folder until stopped and prints the settings to start the game with. */
    public static void main(String[] args) throws IOException {
        UpdateServer updates = start(Paths.get(args.length > 0 ? args[0] : "."));
        System.out.println("-D" + MODRINTH_PROPERTY + "=" + System.getProperty(MODRINTH_PROPERTY)
                + " -D" + CURSEFORGE_PROPERTY + "=" + System.getProperty(CURSEFORGE_PROPERTY));
    }
}
