/*
 * Copies an HTTP response body into a local file chunk by chunk. A TaskController shared with
 * another thread can stop the copy and receives the percent done.
 */
package com.fenlatra.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network helpers.
 */
public class NetworkUtil {

	/**
	 * The size of the chunk read from the network at once.
	 */
	private static final int CHUNK_SIZE = 8192;
	
	/**
	 * Downloads the file over HTTP and stores it locally, reporting the progress
	 * (percent of the Content-Length) to the controller after every chunk.
	 * @param url the url to download.
	 * @param localPath the local file where to store the downloaded data.
	 * @param controller the controller to report progress to and to check if
	 * the download is aborted.
	 * @throws IOException on any i/o error, on an error status of the server
	 * (from getInputStream) and when the controller is aborted.
	 */
	public static void download(String url, String localPath, TaskController controller)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// This is -1 when the server sends no Content-Length; progress is then never reported.
			long length = connection.getContentLengthLong();
			long done = 0;
			byte[] chunk = new byte[CHUNK_SIZE];
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(localPath)) {
				int read;
				while ((read = in.read(chunk)) != -1) {
					// Checked after each read and before the write, so the chunk read after an
					// abort request is dropped and the bytes already written stay in the file.
					if (controller.isAborted()) {
						throw new IOException("Download aborted: " + url);
					}
					out.write(chunk, 0, read);
					done += read;
					if (length > 0) {
						// Computed in long so done * 100 cannot overflow int; a first read of 8192
						// bytes of a 30000-byte body gives 819200 / 30000 = 27.
						controller.setProgress((int) (done * 100 / length));
					}
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
