/*
 * Launches GotoBursaqActivity under Robolectric to check the donation text, forwarding to an
 * installed payments activity, opening the link in a browser, and a real HTTPS download that ends
 * in the installer, a cancel or a failure. Each test gets a fresh loopback HTTPS server behind a
 * CONNECT proxy thread, reached through JVM proxy properties and a replaced default socket
 * factory, all undone afterwards. Latches let a test hold the response after its first 1000 bytes.
 */
package com.fenlatra.bursaq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts GotoBursaqActivity as a host app does. The download host is this
 * machine's HTTPS server with a certificate for its name, reached through a
 * tunnelling proxy set by the JVM's standard proxy settings, and /sdcard stands
 * in for the SD card.
 */
@RunWith(RobolectricTestRunner.class)
public class GotoBursaqActivityTest {

	/**
	 * Its host is reached only through the proxy, which tunnels it to the local server whose
	 * certificate names that host.
	 */
	private static final String APK_URL = "https://downloads.example/bursaq/files/Bursaq.apk";
	private static final File APK = new File("/sdcard/Bursaq.apk");

	/**
	 * Each byte is the low byte of its index, so a truncated or reordered file fails the byte
	 * comparison.
	 */
	private final byte[] served = new byte[20000];
	/**
	 * Tests set this before starting the activity; the handler sets 500 on any other path, and
	 * that value then sticks for later requests.
	 */
	private int status = 200;
	/**
	 * Released once the first 1000 body bytes are flushed, telling the test the download is under
	 * way.
	 */
	private final CountDownLatch sending = new CountDownLatch(1);
	/**
	 * A zero count lets the handler send the whole body at once; a test that needs to hold the
	 * body swaps in a count of one.
	 */
	private CountDownLatch resume = new CountDownLatch(0);
	private HttpsServer server;
	private ServerSocket proxy;
	private SSLSocketFactory defaultSocketFactory;
	/**
	 * Static so keytool runs once and later calls to tls() reuse the same key and certificate.
	 */
	private static KeyStore keyStore;

	/**
	 * @return a TLS context that both serves and trusts the certificate of the
	 * download host, made once by keytool.
	 */
	private static SSLContext tls() throws Exception {
		if (keyStore == null) {
			File file = File.createTempFile("downloads", ".p12");
			// The empty temp file is removed so keytool creates a new keystore at that path
			// instead of trying to load an empty one.
			file.delete();
			file.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-keyalg", "EC", "-alias", "downloads", "-dname", "CN=downloads.example",
					"-ext", "SAN=dns:downloads.example", "-validity", "2", "-storepass", "password",
					"-keystore", file.getPath()).inheritIO().start();
			assertEquals(0, keytool.waitFor());
			keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				keyStore.load(in, "password".toCharArray());
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "password".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The store holding the self-signed key is also the only trust anchor, so clients using
		// this context accept this server's certificate.
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/**
	 * Answers the proxy's CONNECT to the download host by joining the client
	 * to the HTTPS server.
	 */
	private void tunnel() {
		try {
			// Loops until proxy.close() in stopServer makes accept throw.
			while (true) {
				Socket client = proxy.accept();
				InputStream in = client.getInputStream();
				StringBuilder head = new StringBuilder();
				int c;
				// Tests for the blank line before each read, so reading stops exactly at the end
				// of the request head and none of the TLS bytes that follow are consumed.
				while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) {
					head.append((char) c);
				}
				// Any other request, such as one for a different host or port, is dropped by
				// closing the socket.
				if (!head.toString().startsWith("CONNECT downloads.example:443 ")) {
					client.close();
					continue;
				}
				Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				// One thread per direction; each ends at end of stream or when a socket closes.
				new Thread(() -> pipe(client, target)).start();
				new Thread(() -> pipe(target, client)).start();
			}
		} catch (IOException stopped) {
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			// Half-closes so the far side sees end of stream while the opposite direction keeps
			// flowing.
			to.shutdownOutput();
		} catch (IOException closed) {
		}
	}

	@Before
	public void startServer() throws Exception {
		new File("/sdcard").mkdirs();
		// A file left by an earlier test is deleted so a stale copy cannot pass the byte check.
		APK.delete();
		for (int i = 0; i < served.length; i++) {
			served[i] = (byte) i;
		}
		SSLContext tls = tls();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().toString().equals("/bursaq/files/Bursaq.apk")) {
				status = 500;
			}
			// -1 means no body, used for any status but 200; for 200 the full length is declared
			// so the client sees a Content-Length.
			exchange.sendResponseHeaders(status, status == 200 ? served.length : -1);
			try (OutputStream body = exchange.getResponseBody()) {
				if (status == 200) {
					body.write(served, 0, 1000);
					// Flushed so the first 1000 bytes reach the client before the handler blocks.
					body.flush();
					sending.countDown();
					// Waits at most 10 seconds, so a latch that is never released still lets the
					// exchange finish.
					resume.await(10, TimeUnit.SECONDS);
					body.write(served, 1000, served.length - 1000);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(this::tunnel).start();
		// HttpsURLConnection reads these properties, so HTTPS requests go to the local proxy as
		// CONNECT and the host name is never resolved here.
		System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The old factory is saved for stopServer; the new one makes HTTPS clients in this JVM
		// trust the generated certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	@After
	public void stopServer() throws IOException {
		// Released first so a handler blocked mid-body can finish before the server stops.
		resume.countDown();
		server.stop(0);
		proxy.close();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
	}

	private GotoBursaqActivity start(boolean internet) {
		if (internet) {
			// The tests below show that the instruction text and the download path depend on this
			// permission.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GotoBursaqActivity.class)
				.putExtra(BursaqConstants.PARAM_PUBLISHER, "Fenlatra")
				.putExtra(BursaqConstants.PARAM_PRODUCT_NAME, "Notes")
				.putExtra(BursaqConstants.PARAM_SERVICE_NAMES, new String[] { "Beeline", "MTS" });
		// setup() takes the activity through create, start and resume, as a launch would.
		return Robolectric.buildActivity(GotoBursaqActivity.class, intent).setup().get();
	}

	private static void collectTextViews(View view, List<TextView> textViews) {
		// Buttons are TextViews too, so they are collected here, in depth-first layout order.
		if (view instanceof TextView) {
			textViews.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTextViews(((ViewGroup) view).getChildAt(i), textViews);
			}
		}
	}

	private static List<TextView> textViews(GotoBursaqActivity activity) {
		List<TextView> textViews = new ArrayList<>();
		collectTextViews(activity.findViewById(android.R.id.content), textViews);
		return textViews;
	}

	private static List<String> texts(GotoBursaqActivity activity) {
		return textViews(activity).stream().map(view -> view.getText().toString()).toList();
	}

	private static void tapGetBursaq(GotoBursaqActivity activity) {
		// Clicks the first Button in layout order; throws if the screen has none.
		textViews(activity).stream().filter(view -> view instanceof Button).findFirst().get().performClick();
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Runs tasks posted to the main looper, so results handed back by the background
			// download are delivered between polls.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void assertDownloadFailed(GotoBursaqActivity activity, Dialog progress)
			throws InterruptedException {
		// The download has ended once a dialog other than the progress dialog is the latest one.
		idleUntil(() -> ShadowDialog.getLatestDialog() != progress);
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertEquals("Download Failed", shadowOf(failed).getTitle().toString());
		// After a failure no installer or other activity may have been started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void showsDonationScreenWithInstructionsForHostPermission() {
		List<String> withoutInternet = texts(start(false));
		assertEquals(List.of("Donate Notes", R.string.get_bursaq_program_uses_bursaq,
				R.string.get_bursaq_you_can_install_bursaq, "Get Bursaq on your phone!",
				R.string.get_bursaq_install_instructions_without_inet), withoutInternet);

		List<String> withInternet = texts(start(true));
		// Only the install instructions, at index 4, change when the permission is granted.
		assertEquals(R.string.get_bursaq_install_instructions_with_inet, withInternet.get(4));
	}

	@Test
	public void handsOverToInstalledPaymentsAppOnlyWhenInstalled() {
		GotoBursaqActivity notInstalled = start(false);
		assertFalse(notInstalled.isFinishing());
		assertNull(shadowOf(notInstalled).getNextStartedActivity());

		ComponentName payments = new ComponentName("com.fenlatra.bursaq",
				"com.fenlatra.bursaq.activity.HandlePaymentActivity");
		// Once the payments activity is resolvable, the activity forwards the host's extras to it
		// and finishes.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(payments);
		GotoBursaqActivity installed = start(false);
		assertTrue(installed.isFinishing());
		Intent started = shadowOf(installed).getNextStartedActivity();
		assertEquals(payments, started.getComponent());
		assertEquals("Fenlatra", started.getStringExtra(BursaqConstants.PARAM_PUBLISHER));
		assertEquals("Notes", started.getStringExtra(BursaqConstants.PARAM_PRODUCT_NAME));
		assertArrayEquals(new String[] { "Beeline", "MTS" },
				started.getStringArrayExtra(BursaqConstants.PARAM_SERVICE_NAMES));
	}

	@Test
	public void withoutInternetOpensDownloadUrlInBrowser() {
		GotoBursaqActivity activity = start(false);
		tapGetBursaq(activity);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(APK_URL), started.getData());
	}

	@Test
	public void withInternetDownloadsAndStartsPackageInstaller() throws Exception {
		GotoBursaqActivity activity = start(true);
		tapGetBursaq(activity);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.parse("file:///sdcard/Bursaq.apk"), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The saved file must match the served body byte for byte.
		assertArrayEquals(served, Files.readAllBytes(APK.toPath()));
	}

	@Test
	public void cancellingProgressDialogAbortsDownload() throws Exception {
		// Set before the request, since the handler thread reads this field only when it reaches
		// the wait.
		resume = new CountDownLatch(1);
		GotoBursaqActivity activity = start(true);
		tapGetBursaq(activity);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Ensures the download is mid-body, with 1000 of 20000 bytes sent, when the dialog is
		// cancelled.
		assertTrue(sending.await(10, TimeUnit.SECONDS));
		progress.cancel();
		// The cancel is handled on the main looper before the server sends the remaining 19000
		// bytes.
		shadowOf(Looper.getMainLooper()).idle();
		resume.countDown();

		assertDownloadFailed(activity, progress);
		assertFalse(APK.exists());
	}

	@Test
	public void serverErrorShowsDownloadFailed() throws Exception {
		// Any status other than 200 makes the handler send headers with no body.
		status = 404;
		GotoBursaqActivity activity = start(true);
		tapGetBursaq(activity);
		assertDownloadFailed(activity, ShadowDialog.getLatestDialog());
	}
}
