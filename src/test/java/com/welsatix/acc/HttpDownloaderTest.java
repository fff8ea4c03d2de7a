/*
 * Tests HttpDownloader.download against a local TrackServer: progress reports at the listener's
 * interval, stopping when the listener asks, and refusing an error status or an excluded content
 * type. Listener records each reported byte count and the total size, and returns its stop flag
 * from every report.
 */
package com.welsatix.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HttpDownloaderTest {
    static final class Listener implements HttpDownloader.ProgressListener {
        final List<Long> progress = new ArrayList<>();
        long total;
        boolean stop;

        @Override
        public int getProgressInterval() {
            // The interval is 1 MiB, 1,048,576 bytes.
            return 1 << 20;
        }

        @Override
        public boolean onProgress(long now) {
            progress.add(now);
            // Returning true asks the download to stop; the second download shows one report,
            // after which the file no longer exists.
            return stop;
        }

        @Override
        public void setTotalBytes(long total) {
            this.total = total;
        }
    }

    @Test
    public void reportsAtTheIntervalAndStopsWhenAsked() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (TrackServer server = new TrackServer()) {
            // 7 << 19 is 3,670,016 bytes, three and a half intervals.
            String url = server.serve("/big.mp3", "audio/mpeg", new byte[7 << 19]);
            Listener listener = new Listener();
            HttpDownloader.download(url, file, "audio/*", Collections.singleton("text/html"), listener);
            assertEquals(7 << 19, listener.total);
            // 3.5 MiB at an interval of 1 MiB: three reports, each an interval or more apart.
            assertEquals(3, listener.progress.size());
            long reported = 0;
            for (long now : listener.progress) {
                assertTrue(now - reported >= 1 << 20);
                reported = now;
            }
            assertEquals(7 << 19, file.length());

            listener = new Listener();
            listener.stop = true;
            // Passing null excluded types is accepted; the early stop alone decides this download.
            HttpDownloader.download(url, file, "audio/*", null, listener);
            assertEquals(1, listener.progress.size());
            assertFalse(file.exists());
        }
    }

    @Test
    public void refusesAnErrorStatusAndUnacceptableTypes() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // Deleting the file first means exists() after a failed download shows the downloader left
        // no file behind.
        file.delete();
        try (TrackServer server = new TrackServer()) {
            // The charset parameter must not stop the type matching the excluded text/html.
            String page = server.serve("/page", "text/html;charset=UTF-8", new byte[10]);
            // The second URL has no body registered on the server, so it gets a 404.
            for (String url : new String[] {page, "http://127.0.0.1:8765/missing"}) {
                try {
                    HttpDownloader.download(url, file, "audio/*", Collections.singleton("text/html"), new Listener());
                    fail(url);
                } catch (IOException expected) {
                    assertFalse(file.exists());
                }
            }
        }
    }
}
