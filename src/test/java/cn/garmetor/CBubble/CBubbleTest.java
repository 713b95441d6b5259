/*
 * Drives CBubble under Robolectric through GameHost. Each test starts from a freshly launched,
 * resumed activity and a loopback HTTP server that serves fixed bytes at /game.apk. The tests then
 * check the lifecycle, the pay callbacks, the about dialog, and the download service's saved file,
 * notification and installer intent. CBubble's download calls are static, so each download test
 * also asserts that the name is cleared once the download is over.
 */
package cn.garmetor.CBubble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CBubbleTest {
	/**
	 * Served as the download body and compared byte for byte with the saved file; nothing parses
	 * it as a package.
	 */
	private static final byte[] APK = "PK not really an apk, but bytes to save".getBytes();
	private ActivityController<? extends CBubble> controller;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound;
		// a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path has a context, so any other path, such as /missing.apk, gets the server's
		// 404, which the failure test relies on.
		server.createContext("/game.apk", exchange -> {
			exchange.sendResponseHeaders(200, APK.length);
			exchange.getResponseBody().write(APK);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// launch also mounts external storage, so every test starts mounted even after another
		// test unmounted it.
		controller = GameHost.launch();
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void startsResumedUnderItsOwnPackageAndPausesAndResumes() {
		CBubble activity = controller.get();
		assertEquals("com.dormera.monster.haohanhaiyang", activity.getPackageName());
		assertTrue(activity.isResumed());
		controller.pause();
		assertFalse(activity.isResumed());
		controller.resume();
		assertTrue(activity.isResumed());
	}

	@Test
	public void buyingAnItemIsAnsweredUnpaid() {
		// The expected log means the request reached the stub's payGame, which answers with
		// GAME_PAY_FAIL and the same id.
		GameHost.send(CBubble.GAME_PAY, 7);
		assertEquals("payFail 7", ShadowLog.getLogsForTag("PayGBox").get(0).msg);
	}

	@Test
	public void aPaidResultReachesPayOK() {
		GameHost.send(CBubble.GAME_PAY_OK, 9);
		assertEquals("payOK 9", ShadowLog.getLogsForTag("PayGBox").get(0).msg);
	}

	@Test
	public void aboutShowsADialogThatItsButtonCloses() {
		GameHost.send(CBubble.GAME_ABOUT, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("关于", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dismiss caused by the click is posted to the main looper, so it must run before
		// isShowing is checked again.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void downloadsTheApkAndStartsTheInstaller() throws Exception {
		CBubble.startCustomService(base + "/game.apk", "bubble");
		assertEquals("bubble", CBubble.getDownLoadFileName());
		// Blocks until the name clears or five seconds pass, so the file and intent checks below
		// see the finished download.
		GameHost.runService();
		assertNotNull(GameHost.notification().getSmallIcon());
		// getSDPath is joined with no separator added, so "bubble" is expected at
		// getSDPath()+"garmetorDownload/bubble.apk".
		File saved = new File(CBubble.getSDPath() + "garmetorDownload/bubble.apk");
		assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));
		Intent installer = shadowOf(GameHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(saved), installer.getData());
		assertNull(CBubble.getDownLoadFileName());
	}

	@Test
	public void aDownloadFailsOnA404AndWithoutExternalStorage() throws Exception {
		CBubble.startCustomService(base + "/missing.apk", "missing");
		assertFailed();
		// The second download is recorded after the first has been consumed, so the next
		// runService picks up "nosd" and not "missing".
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		CBubble.startCustomService(base + "/game.apk", "nosd");
		assertFailed();
	}

	private void assertFailed() throws Exception {
		GameHost.runService();
		// Both success and failure are read from the notification with id 0.
		assertEquals("下载失败", GameHost.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Null means that no installer activity was started after the failed download.
		assertNull(shadowOf(GameHost.app()).getNextStartedActivity());
		assertNull(CBubble.getDownLoadFileName());
	}

	@Test
	public void setDownLoadEnvorimentClearsTheName() {
		CBubble.startCustomService(base + "/game.apk", "bubble");
		// The service is never run here, so only this call can have cleared the name.
		CBubble.setDownLoadEnvoriment();
		assertNull(CBubble.getDownLoadFileName());
	}
}
