/*
 * Binds a local HttpServer to the host and port named by the app's update_server meta-data,
 * serving either the STAND_IN folder or a temp folder, then launches the activity and watches for
 * the update dialog and the installer intent. The check does its network work off the main thread
 * and posts dialogs to the main looper, so tests poll with await, which idles that looper between
 * sleeps. The served counter tells when the server has answered. stop() shuts the server after
 * each test so the next test can bind the same port.
 */
package com.elmeren.kp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/** The update check that kpo.onStart runs, against update-server files served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Resolved against the working directory. It must hold jdownloads/Applications/Drawit.apk,
	 * which is compared byte for byte with the downloaded file.
	 */
	private static final Path STAND_IN = Path.of("stubs/update-server").toAbsolutePath();

	private HttpServer server;
	/**
	 * Incremented on the server's threads and read on the test thread, hence atomic.
	 */
	private final AtomicInteger served = new AtomicInteger();

	/** Serves folder at the address that the app's update_server setting names. */
	private void serve(Path folder) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String address = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("update_server");
		URL url = new URL(address);
		HttpHandler files = SimpleFileServer.createFileHandler(folder);
		// Uses the exact host and port of update_server. An address with no explicit port gives -1
		// here, which InetSocketAddress rejects.
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext("/", exchange -> {
			files.handle(exchange);
			// Incremented only after the file handler has answered, so a count above zero means at
			// least one response went out.
			served.incrementAndGet();
		});
		server.start();
	}

	@After
	public void stop() {
		// server stays null in tests that never call serve.
		if (server != null) server.stop(0);
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 200 tries with 50 ms sleeps make the 10 s limit. The looper is idled before each check,
		// so posted dialogs and intents become visible.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void newerVersionAsksDownloadsAndOpensInstaller() throws Exception {
		serve(STAND_IN);
		kpo activity = DrawingTest.launch();
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(com.elmeren.klib.R.string.update_title), shadowOf(ask).getTitle().toString());

		// Yes starts the download on its own thread. The installer intent shows up only after that
		// thread posts back, hence the second await.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] started = new Intent[1];
		// A one-slot array carries the intent out of the lambda, which can capture only
		// effectively final locals.
		assertTrue(await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertArrayEquals(Files.readAllBytes(STAND_IN.resolve("jdownloads/Applications/Drawit.apk")),
				Files.readAllBytes(new File(started[0].getData().getPath()).toPath()));
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		Path folder = Files.createTempDirectory("update");
		Path applications = Files.createDirectories(folder.resolve("jdownloads/Applications"));
		Context app = RuntimeEnvironment.getApplication();
		int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// Writing the installed versionCode makes newest equal installed. The check asks only when
		// newest is greater, so no dialog should appear.
		Files.writeString(applications.resolve("Drawit.txt"), installed + "\n");
		serve(folder);

		DrawingTest.launch();
		assertTrue(await(() -> served.get() > 0));
		// After the server has answered, this sleep and idle give any posted dialog a chance to
		// show before asserting there is none.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverNotAnsweringShowsNothing() throws Exception {
		// No server is started, so the version request fails. startCheck catches the exception and
		// logs it, posting nothing to the UI thread, and the activity keeps running.
		kpo activity = DrawingTest.launch();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}
}
