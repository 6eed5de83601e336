/*
 * Stand-in for the remote servers the app talks to (the audio file server, a live stream's stats
 * page, a remote playlist): one small HTTP server on this machine's loopback, at
 * http://localhost:47821/, serving the files under stubs/loopback/www. Under /slow/ it serves the
 * same files a kilobyte at a time, a tenth of a second apart, so that a download can be caught while
 * it runs. The runs and tests that need it start it.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class LoopbackServer {

    public static final int PORT = 47821;

    private static final File ROOT = new File(System.getProperty("loopback.root", "stubs/loopback/www"));

    private static HttpServer server;

    private LoopbackServer() {
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", LoopbackServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "loopback");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.startsWith("/slow/");
        if (slow) {
            path = path.substring("/slow".length());
        }
        File file = new File(ROOT, path.endsWith("/") ? path + "index.html" : path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < body.length; i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                if (slow) {
                    out.flush();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "text/html; charset=utf-8";
    }
}
