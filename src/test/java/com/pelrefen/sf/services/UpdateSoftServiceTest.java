/*
 * Tests the update download path: a menu tap or the version offer after sign-in starts
 * UpdateSoftService, the test builds and starts that service with Robolectric, and it polls the
 * service's downloading flag while the main looper runs. It then checks the file written to the
 * app's files folder, the download notification and the install intent behind that notification.
 * Every test relies on AppTest having copied stubs/files into the folder the stub server serves
 * before it runs.
 */
package com.pelrefen.sf.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateSoftServiceTest extends AppTest {
	/** The package goes to the app's own files, where no other app can replace it. */
	private static File apk() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "demoapp.apk");
	}

	private UpdateSoftService run(Intent started) {
		// The target is checked first, so an intent aimed at another component fails here and not
		// inside buildService.
		assertEquals(UpdateSoftService.class.getName(), started.getComponent().getClassName());
		UpdateSoftService svc = Robolectric.buildService(UpdateSoftService.class, started)
				.create().startCommand(0, 1).get();
		// The download runs on a real thread, so the flag is polled; waitFor idles the main looper
		// between checks and fails after 20 s.
		waitFor(() -> !svc.downloading);
		return svc;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void menuUpdateDownloadsTheApkAndOffersItsInstall() throws Exception {
		byte[] served = Files.readAllBytes(new File("stubs/files/demoapp.apk").toPath());
		File apk = apk();
		// Deleting the file first keeps a copy left by an earlier test from passing the byte
		// comparison.
		apk.delete();
		MainActivity main = signIn("admin", "admin123");
		// item03 is the menu item whose click leaves the service intent that getNextStartedService
		// returns.
		shadowOf(main).clickMenuItem(R.id.item03);
		run(shadowOf(main).getNextStartedService());

		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		Notification n = shadowOf(notifications()).getNotification(UpdateSoftService.downloadNotification_id);
		// The notification's RemoteViews are inflated into a throwaway FrameLayout, so the text
		// and progress set on down_tv and pb can be read back.
		View shown = n.contentView.apply(main, new FrameLayout(main));
		assertEquals("下载完成,点击安装", ((TextView) shown.findViewById(R.id.down_tv)).getText().toString());
		assertEquals(100, ((ProgressBar) shown.findViewById(R.id.pb)).getProgress());
		Intent install = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getPath(), install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void updateTappedAgainWhileDownloadingKeepsTheOfferedFileWhole() throws Exception {
		byte[] served = Files.readAllBytes(new File("stubs/files/demoapp.apk").toPath());
		MainActivity main = signIn("admin", "admin123");
		shadowOf(main).clickMenuItem(R.id.item03);
		Intent started = shadowOf(main).getNextStartedService();
		UpdateSoftService svc = Robolectric.buildService(UpdateSoftService.class, started)
				.create().startCommand(0, 1).startCommand(0, 2).get();
		waitFor(() -> !svc.downloading);
		// let any download queued behind the first one finish too
		CountDownLatch drained = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in queue order, so this countdown runs only
		// after every task queued ahead of it has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		waitFor(() -> drained.getCount() == 0);
		// Runs whatever those finished tasks posted to the main looper before the file and
		// notification are checked.
		idle();

		assertArrayEquals(served, Files.readAllBytes(apk().toPath()));
		assertNotNull(shadowOf(notifications()).getNotification(UpdateSoftService.downloadNotification_id));
	}

	@Test
	public void okOnTheVersionOfferStartsTheDownloadAndAFailureLeavesNoOffer() {
		// Removing the served copy makes the download fail on the server side, even though
		// startStub copied it there for this test.
		new File(files, "demoapp.apk").delete();
		File apk = apk();
		apk.delete();
		MainActivity main = signIn("admin", "admin123");
		// The version offer appears only after sign-in's background work ends; its positive button
		// is what starts the service.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent started = shadowOf(main).getNextStartedService();
		assertNotNull(started);
		UpdateSoftService svc = run(started);

		// The failed download must leave no partial file behind and no notification.
		assertFalse(apk.exists());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		// the failed download leaves no service running in the foreground
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}
}
