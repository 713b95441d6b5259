/*
 * Gives CBubbleTest its shared helpers and, as its own test, a command-line run. launch resolves
 * the launcher activity through the package manager, send delivers a game message and drains the
 * main looper, runService builds the recorded service and waits on the download, and notification
 * reads the notification posted with id 0. Started services and activities are queued by
 * Robolectric's shadows and read back oldest first. A download must therefore be started before
 * runService, and the installer intent read after it.
 */
package cn.garmetor.CBubble;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

// The start. Robolectric is the Android host and the native game (libgame.so) is not here, so this class does their
// part: it starts CBubble as the manifest's launcher, makes the game's calls into Java and creates the service that
// CBubble starts. Run: mvn -q test -Dtest=GameHost -Dsend=TYPE:ID,... -Durl=URL -Dfile=NAME (each optional).
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// the launcher, as Android starts it, with external storage mounted
	static ActivityController<? extends CBubble> launch() throws Exception {
		// The storage state persists within a test, so mounting here undoes an earlier unmount
		// before the activity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// asSubclass throws if the manifest's launcher is not a CBubble; the wildcard type allows
		// a subclass.
		Class<? extends CBubble> type = Class.forName(intent.getComponent().getClassName()).asSubclass(CBubble.class);
		// setup runs create, start, postCreate, resume and visible, so the activity returned is
		// already resumed.
		return Robolectric.buildActivity(type, intent).setup();
	}

	// the game's call into Java, then the main looper runs what it posted
	static void send(int type, int id) {
		CBubble.sendMsg(type, id);
		// Runs whatever the message posted to the main thread, such as a dialog or a pay callback,
		// before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the service that CBubble.startCustomService asked for is created from its recorded intent and started; its
	// download thread and the main looper run until the download ends, for at most five seconds
	static void runService() throws Exception {
		// Takes the oldest recorded service start; with none recorded it gives null and the next
		// line throws.
		Intent intent = shadowOf(app()).getNextStartedService();
		// Starts with flags 0 and start id 1, as a first start of the service would.
		Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
		// Polls at most 100 times 50 ms, about five seconds, and stops early once the name is
		// cleared; a timeout returns silently and leaves the failure to the caller's asserts.
		for (int i = 0; i < 100 && CBubble.getDownLoadFileName() != null; i++) {
			Thread.sleep(50);
			// Each pass runs what the download thread posted to the main looper, such as
			// notification updates.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Notification notification() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void start() throws Exception {
		// Sends Log output to stdout, so lines such as the PayGBox messages show in the run.
		ShadowLog.stream = System.out;
		CBubble activity = launch().get();
		System.out.println("started " + activity.getPackageName() + "/" + activity.getLocalClassName() + ", resumed");
		String send = System.getProperty("send", "");
		// An empty property sends nothing; a pair without a colon throws at parts[1], and
		// non-numeric text throws in parseInt.
		for (String pair : send.isEmpty() ? new String[0] : send.split(",")) {
			String[] parts = pair.split(":");
			System.out.println("sendMsg(" + parts[0] + ", " + parts[1] + ")");
			send(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
			// The latest dialog may come from an earlier send, so the same open dialog can be
			// printed again.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog showing: title '" + shadowOf(dialog).getTitle() + "', message '" + shadowOf(dialog).getMessage() + "'");
			}
		}
		String url = System.getProperty("url"), file = System.getProperty("file");
		// A download runs only when both url and file are given; otherwise the run ends after the
		// sends.
		if (url == null || file == null) {
			return;
		}
		CBubble.startCustomService(url, file);
		System.out.println("getDownLoadFileName() = " + CBubble.getDownLoadFileName());
		runService();
		Notification n = notification();
		System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		// Builds the same path rule as the test, getSDPath plus garmetorDownload/ plus the name
		// plus .apk.
		File saved = new File(CBubble.getSDPath() + "garmetorDownload/" + file + ".apk");
		System.out.println("saved " + saved + ": " + (saved.exists() ? saved.length() + " bytes" : "missing"));
		// Null when the download failed or no installer was started.
		Intent installer = shadowOf(app()).getNextStartedActivity();
		System.out.println(installer == null ? "no installer started" : "installer: " + installer.getAction() + " " + installer.getType() + " " + installer.getData());
		System.out.println("getDownLoadFileName() = " + CBubble.getDownLoadFileName());
	}
}
