/*
 * Stands in for an internet radio / stream server (a SHOUTcast-style stream with its "/7.html"
 * status page) and for a plain HTTP file host (tracks to download, M3U / PLS lists). Used by the
 * runs and tests of the app; listens on 127.0.0.1 only. Built on the JDK's com.sun.net.httpserver.
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
    public static final String STREAM_PATH = "/stream";

    private final File root;
    private final File streamFile;
    private HttpServer server;
    private ExecutorService executor;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private volatile String songTitle = "";
    private volatile int bitrate = 128;
    /**
     * This cap is only reported: unlike a real server, no listener is ever refused.
     */
    private volatile int maxListeners = 32;
    private volatile boolean statusPageMissing;
    private volatile boolean online = true;

    /**
     * @param root       folder whose files are served by their relative path
     * @param streamFile audio file sent on STREAM_PATH, over and over like a radio, until the
     *                   listener hangs up
     */
    public StreamServer(File root, File streamFile) {
        this.root = root;
        this.streamFile = streamFile;
    }

    /** Starts on 127.0.0.1 at the given port (0: any free port). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The stream's url on this server. */
    public String getStreamUrl() { return "http://127.0.0.1:" + getPort() + STREAM_PATH; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /** Whether the status page reports the stream online (a source is broadcasting). */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** When true, "/7.html" answers 404, as a server without a status page does. */
    public void setStatusPageMissing(boolean missing) {
        this.statusPageMissing = missing;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (STREAM_PATH.equals(path)) {
                stream(exchange);
            } else if ("/7.html".equals(path) && !statusPageMissing) {
                String body;
                synchronized (this) {
                    // Fields follow the SHOUTcast "/7.html" order. The unique count here keeps
                    // every address ever seen, not only current listeners.
                    body = "<html><body>" + currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners
                            + "," + listenerAddresses.size() + "," + bitrate + "," + songTitle + "</body></html>";
                }
                send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(root, path);
                if (file.isFile()) {
                    send(exchange, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(streamFile.toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException e) {
            // The listener hung up.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".mp3") ? "audio/mpeg"
                : lower.endsWith(".wav") ? "audio/x-wav"
                : lower.endsWith(".m3u") ? "audio/x-mpegurl"
                : lower.endsWith(".pls") ? "audio/x-scpls"
                : "text/html";
    }
}
