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
            return 1 << 20;
        }

        @Override
        public boolean onProgress(long now) {
            progress.add(now);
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
            String url = server.serve("/big.mp3", "audio/mpeg", new byte[(3 << 20) + 10]);
            Listener listener = new Listener();
            HttpDownloader.download(url, file, "audio/*", Collections.singleton("text/html"), listener);
            assertEquals((3 << 20) + 10, listener.total);
            assertEquals(3, listener.progress.size());
            assertTrue(listener.progress.get(0) >= 1 << 20);
            assertEquals((3 << 20) + 10, file.length());

            listener = new Listener();
            listener.stop = true;
            HttpDownloader.download(url, file, "audio/*", null, listener);
            assertEquals(1, listener.progress.size());
            assertFalse(file.exists());
        }
    }

    @Test
    public void refusesAnErrorStatusAndUnacceptableTypes() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.delete();
        try (TrackServer server = new TrackServer()) {
            String page = server.serve("/page", "text/html;charset=UTF-8", new byte[10]);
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
