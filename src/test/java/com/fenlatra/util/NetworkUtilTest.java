/*
 * Serves a 30000-byte body with a fixed Content-Length from a loopback HTTP server on a free port.
 * The test then checks that NetworkUtil.download reports 100 percent and writes every byte.
 */
package com.fenlatra.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class NetworkUtilTest {

	@Test
	public void progressReachesHundredOnFullDownload() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 30000);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(new byte[30000]);
			}
		});
		server.start();
		File file = File.createTempFile("download", ".apk");
		file.deleteOnExit();
		TaskController controller = new TaskController();
		try {
			NetworkUtil.download("http://127.0.0.1:" + server.getAddress().getPort() + "/a.apk",
					file.getAbsolutePath(), controller);
		} finally {
			// Stops the server before the assertions run, even when the download throws.
			server.stop(0);
		}
		assertEquals(100, controller.getProgress());
		assertEquals(30000, file.length());
	}
}
