package com.welsatix.acc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
final class HttpDownloader {
	interface ProgressListener {
		int getProgressInterval();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long now);

		void setTotalBytes(long total);
	}

	/**
	 * Throws IOException for an error status or an unacceptable MIME type. A download that is
	 * stopped or fails part way leaves no file behind.
	 */
	static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + ": " + fromUri);
			}
			String mimeType = connection.getContentType();
			// Only the media type before any parameters counts, so "text/html; charset=utf-8"
			// matches "text/html". The match is case-sensitive.
			if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim())) {
				throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
			}
			// This is -1 when the reply gives no length, and the listener receives it as is.
			listener.setTotalBytes(connection.getContentLengthLong());
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				long reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// A report is due once at least the interval's bytes have arrived since the
					// last one. With 8192-byte reads, a report can come up to one read late.
					if (done - reported >= listener.getProgressInterval()) {
						reported = done;
						if (listener.onProgress(done)) {
							break;
						}
					}
				}
				// Only reaching end of stream counts as complete. A stop from onProgress, or any
				// exception, deletes the partial file below.
				complete = count == -1;
			} finally {
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
