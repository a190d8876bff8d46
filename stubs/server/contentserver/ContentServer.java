// Stand-in for the app's content host, which tests cannot reach: serves the files under a root folder.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tallezo.videochat.AppConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * GET /some/path answers with root/some/path, or 404 when there is no such file.
 */
public class ContentServer {
    private final HttpServer server;
    private final File root;

    private ContentServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /**
     * The folder given by the contentServer.root system property, stubs/content by default.
     */
    public static File defaultRoot() {
        return new File(System.getProperty("contentServer.root", "stubs/content"));
    }

    public static ContentServer start(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ContentServer contentServer = new ContentServer(server, root.getCanonicalFile());
        server.createContext("/", contentServer::handle);
        server.start();
        return contentServer;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Points the app's content urls at this server.
     */
    public void pointApp() {
        String base = baseUrl();
        AppConstants.dataUrl = base + "/snt/data.json";
        AppConstants.namesUrl = base + "/snt/names.json";
        AppConstants.nameBaseUrl = base + "/snt/v/name/";
        AppConstants.questionBaseUrl = base + "/snt/v/question/";
        AppConstants.idleBaseUrl = base + "/snt/v/idle/";
        AppConstants.baseUrl = base + "/snt/v";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            File file = resolve(exchange.getRequestURI());
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
            } else if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                if ("HEAD".equals(method)) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The file for the request path, or null when it is missing or lies outside root.
     */
    private File resolve(URI uri) throws IOException {
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json";
        }
        if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
