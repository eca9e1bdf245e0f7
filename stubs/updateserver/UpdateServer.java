/*
 * Stand-in for the launcher's update server, which can't be reached from here: serves the files
 * of a folder by path over HTTP on 127.0.0.1, 404 for a missing one. The start and the tests run
 * the launcher against it (system property matlauncher.update_url).
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UpdateServer {
    private final HttpServer server;
    private final File root;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    /** Starts on a free port and serves root. */
    public UpdateServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
            hits.merge(path, 1, Integer::sum);
        });
        server.start();
    }

    /** http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How many requests for path, such as "/update.json", have been answered. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** Copies the folder sample into root, with "{{server}}" in its .json files replaced by url(). */
    public void publish(File sample) throws IOException {
        copy(sample, root);
    }

    private void copy(File from, File to) throws IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                copy(file, target);
            } else if (file.getName().endsWith(".json")) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Files.write(target.toPath(), text.replace("{{server}}", url()).getBytes(StandardCharsets.UTF_8));
            } else {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }
}
