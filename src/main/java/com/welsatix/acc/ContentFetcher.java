package com.welsatix.acc;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a file, or a URL over HTTP, on a worker thread and hands the listener the result. On a
 * failure the listener first hears onError: -1 when the content cannot be read, -3 when the server
 * answers with an error status; the result then carries no data.
 */
final class ContentFetcher {
    interface FetchListener {
        void onResult(FetchResult result);

        void onError(String message, int code);
    }

    private final FetchListener listener;

    ContentFetcher(FetchListener listener) {
        this.listener = listener;
    }

    /**
     * Starts one new thread per call, and both listener methods run on it. onResult always
     * follows, after onError on a failure. source must not be null, since startsWith would throw
     * outside the IOException catch.
     */
    void fetch(final String source) {
        new Thread(() -> {
            byte[] data = null;
            try {
                // A source starting with "/" is read as a local file. Anything else is parsed as a
                // URL, and a malformed one throws an IOException, which is reported as -1.
                if (source.startsWith("/")) {
                    data = readAll(new FileInputStream(source));
                } else {
                    HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                    if (connection.getResponseCode() >= 400) {
                        listener.onError("HTTP " + connection.getResponseCode() + ": " + source, -3);
                    } else {
                        data = readAll(connection.getInputStream());
                    }
                    connection.disconnect();
                }
            } catch (IOException e) {
                listener.onError(e.toString(), -1);
            }
            listener.onResult(new FetchResult(data));
        }).start();
    }

    /**
     * Closes the stream even on failure. An empty stream yields a zero-length array, so null data
     * means only that the fetch failed.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
