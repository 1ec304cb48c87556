// Stand-in for the outside hosts the app's playlist points at: the live stream's Shoutcast server
// (GET /stream, an endless 440 Hz WAV tone, and GET /7.html, its status computed from the
// listeners connected now) and the remote track's host (GET /files/remote_track.wav).
// Run: java stubs/server/stubserver/StreamServer.java [port]   (default 8765, on 127.0.0.1)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
    static final int RATE = 8000; // 8-bit mono samples per second: 64 kbps
    static final int MAX_LISTENERS = 32;
    static final String TITLE = "Stub Radio - Test Tone, 440 Hz";
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peak;

    private StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/files/remote_track.wav", ex -> send(ex, "audio/wav", wav(RATE * 2, RATE * 2)));
        server.setExecutor(executor);
        server.start();
    }

    public static StreamServer start(int port) throws IOException {
        return new StreamServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StreamServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Serving on http://127.0.0.1:" + s.port() + "/ (stream, 7.html, files/remote_track.wav)");
    }

    /** A WAV header declaring dataBytes of 8-bit mono PCM, followed by samples tone bytes. */
    static byte[] wav(int dataBytes, int samples) {
        byte[] b = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < 4; t++) {
            System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, b, at[t], 4);
        }
        int[][] ints = {{4, 36 + dataBytes, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, RATE, 4},
                {28, RATE, 4}, {32, 1, 2}, {34, 8, 2}, {40, dataBytes, 4}};
        for (int[] v : ints) {
            for (int i = 0; i < v[2]; i++) {
                b[v[0] + i] = (byte) (v[1] >>> (8 * i));
            }
        }
        for (int i = 0; i < samples; i++) {
            b[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        return b;
    }

    private void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void status(HttpExchange ex) throws IOException {
        String line;
        synchronized (this) {
            line = listeners + ",1," + peak + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                    + (RATE * 8 / 1000) + "," + TITLE;
        }
        send(ex, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the tone at its real-time rate, 0.1 s at a time, while the listener stays connected. */
    private void stream(HttpExchange ex) throws IOException {
        synchronized (this) {
            listeners++;
            peak = Math.max(peak, listeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        byte[] tone = wav(Integer.MAX_VALUE - 36, RATE);
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", "Stub Radio");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(tone, 0, 44);
            for (int i = 0; ; i = (i + RATE / 10) % RATE) {
                out.write(tone, 44 + i, RATE / 10);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }
}
