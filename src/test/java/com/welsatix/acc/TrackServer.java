/*
 * Serves byte bodies and content types that serve() registers per path, looked up by request path
 * on every request; the maps are concurrent because tests write them while server threads read
 * them. A path registered with a latch sends three quarters of its body, flushes, and waits on the
 * latch before sending the rest, so a download can be caught part way. track() builds test audio
 * with an optional ID3v1 tag. close() counts down every latch before stopping, so no handler stays
 * blocked.
 */
package com.welsatix.acc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on 127.0.0.1:8765, the address the app's playlist names, serving what a test puts
 * on it; other paths answer 404.
 */
final class TrackServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

    TrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // The full length is sent before any bytes, so a client knows the total even while
                // the reply is held.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    CountDownLatch hold = holds.get(path);
                    // For a 1000-byte held body, 750 bytes go out, then after release the last
                    // 250.
                    int part = hold != null ? body.length * 3 / 4 : body.length;
                    out.write(body, 0, part);
                    // Flushing pushes the first part to the client before the handler blocks on
                    // the latch.
                    out.flush();
                    if (hold != null) {
                        hold.await();
                    }
                    out.write(body, part, body.length - part);
                } catch (InterruptedException e) {
                    // Wrapped because the handler may throw only IOException.
                    throw new IOException(e);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String serve(String path, String type, byte[] body) {
        return serve(path, type, body, null);
    }

    /**
     * The reply stops after three quarters of the body until hold is released.
     */
    String serve(String path, String type, byte[] body, CountDownLatch hold) {
        // A hold is never removed, so a path served again without one keeps the earlier hold.
        if (hold != null) {
            holds.put(path, hold);
        }
        types.put(path, type);
        bodies.put(path, body);
        return "http://127.0.0.1:8765" + path;
    }

    /**
     * Some audio bytes, then an ID3v1 tag when a title is given.
     */
    static byte[] track(int size, String title, String artist, String album, String year) {
        // An ID3v1 tag adds 128 bytes after the audio bytes.
        byte[] data = new byte[size + (title != null ? 128 : 0)];
        for (int i = 0; i < size; i++) {
            // Each byte is i * 7 cut to 8 bits, so the audio bytes are not all zero.
            data[i] = (byte) (i * 7);
        }
        if (title != null) {
            String[] fields = {"TAG", title, artist, album, year};
            // Tag offsets after the audio: "TAG" at 0, title at 3, artist at 33, album at 63, year
            // at 93. Shorter fields leave zero padding. When a title is given, artist, album and
            // year must be non-null, since getBytes is called on each.
            int[] offsets = {0, 3, 33, 63, 93};
            for (int i = 0; i < fields.length; i++) {
                byte[] field = fields[i].getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(field, 0, data, size + offsets[i], field.length);
            }
        }
        return data;
    }

    @Override
    public void close() {
        // Releasing every latch first lets any held handler finish before the server stops.
        holds.values().forEach(CountDownLatch::countDown);
        server.stop(0);
    }
}
