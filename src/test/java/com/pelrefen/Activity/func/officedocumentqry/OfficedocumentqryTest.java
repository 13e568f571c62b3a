/*
 * Exercises the document query. Searching by title, read flag and a March range lists only the
 * signed-in user's lines. A long press downloads a row's PDF, the edit screen shows the document's
 * fields, and the read button downloads and offers to open it. Closing the document marks its line
 * as read in the database and drops it from the unread list. Other tests cover a document whose
 * file is missing, a long press on the footer row, and a close that finishes after the screen has
 * been recreated.
 */
package com.pelrefen.Activity.func.officedocumentqry;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OfficedocumentqryTest extends AppTest {
	/**
	 * This is the reference copy: every downloaded file must match it byte for byte.
	 */
	private static final File D001 = new File("stubs/files/D001.pdf");

	/** Fills the search dialog (name, read or unread, March 2024) and confirms it. */
	private static void search(queryActivity q, String name, boolean read) {
		AlertDialog d = searchForm(q);
		fields(d).get(0).setText(name);
		// The first toggle in the dialog is the read flag; passing false asks for unread lines.
		views(d.getWindow().getDecorView(), ToggleButton.class).get(0).setChecked(read);
		dates(d, 2024, 3, 1, 2024, 3, 31);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the download's alert, checks the saved PDF is the shipped D001.pdf and returns the alert. */
	private static AlertDialog downloaded() throws Exception {
		AlertDialog d = dialog(null, "文件已下载");
		String msg = message(d);
		// The path is the text between the first colon and the first newline of the alert, so a
		// message with no newline would make substring throw.
		String path = msg.substring(msg.indexOf(':') + 1, msg.indexOf('\n'));
		// The saved name must be doc followed by exactly 14 digits and .pdf inside the app's
		// folder on /sdcard.
		assertTrue(path, path.matches("/sdcard/pelrefen/doc\\d{14}\\.pdf"));
		assertArrayEquals(Files.readAllBytes(D001.toPath()), Files.readAllBytes(new File(path).toPath()));
		return d;
	}

	@Test
	public void searchOpenReadAndCloseAnUnreadDocument() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "公文查询");
		ListView lv = (ListView) q.findViewById(R.id.ListView01);
		search(q, "通知", false);
		waitFor(() -> rows(q).size() == 2);
		// only admin's own lines: sales's unread line L004 on D001 is not listed
		assertEquals(Arrays.asList("L001", "L002"), column(q, "oddtlid"));
		assertEquals("关于加强冷链药品管理的通知", rows(q).get(0).get("summary"));

		// long press 下载文档 fetches the row's PDF
		ShadowAlertDialog.reset();
		longPressMenu(q, lv, 0, queryActivity.DOWNLOAD_ID);
		// no app reads PDF: opening it says so instead of crashing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(downloaded());
		assertEquals("没有找到阅读PDF文件的软件", message(q));
		// Checks are turned off again so that the next open is recorded as a started activity that
		// the test can inspect, and does not throw.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// open the first document: its fields; 阅读 downloads and offers to open it
		editActivity e = openRow(q, 0, editActivity.class);
		assertEquals("药监〔2024〕12号", ((TextView) e.findViewById(R.id.TV_referencenumber)).getText().toString());
		assertEquals("否", ((TextView) e.findViewById(R.id.TV_readflag)).getText().toString());
		ShadowAlertDialog.reset();
		((Button) e.findViewById(R.id.button_read)).performClick();
		// The downloaded alert's positive button opens the file, and the recorded view intent must
		// carry the application/pdf type.
		downloaded().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(e).peekNextStartedActivity() != null);
		Intent view = shadowOf(e).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowAlertDialog.reset();
		((Button) e.findViewById(R.id.button_read)).performClick();
		ok(downloaded());
		// On the edit screen the "no reader" message shows as a toast, whereas on the list screen
		// it is read from the dialog.
		assertEquals("没有找到阅读PDF文件的软件", ShadowToast.getTextOfLatestToast());

		// close it: recorded as read, and it leaves the unread list
		((Button) e.findViewById(R.id.disagree)).performClick();
		waitFor(() -> e.isFinishing());
		// Closing finishes the screen with result code 1, and passing that result back makes the
		// list reload without L001.
		assertEquals(1, shadowOf(e).getResultCode());
		returnResult(q, e);
		assertEquals(1, rows(q).size());
		try (ResultSet rs = server.db().createStatement()
				.executeQuery("select readflag, readdate from office_document_dtl where oddtlid = 'L001'")) {
			rs.next();
			assertEquals("1", rs.getString(1));
			// Closing sets readflag to 1 and fills readdate, and both are read straight from the
			// server's database.
			assertTrue(rs.getTimestamp(2) != null);
		}
	}

	@Test
	public void aDocumentWithoutItsFileFailsToDownload() {
		// Removing D003's file from the served folder makes its download fail while the row itself
		// still lists.
		new File(files, "D003.pdf").delete();
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "公文查询");
		ListView lv = (ListView) q.findViewById(R.id.ListView01);
		search(q, "", true);
		waitFor(() -> rows(q).size() == 1);
		ShadowAlertDialog.reset();
		longPressMenu(q, lv, 0, queryActivity.DOWNLOAD_ID);
		assertEquals("下载文件失败!", alert());
		// the footer row has no document to fetch
		ShadowAlertDialog.reset();
		// With one result the footer sits at position 1, and its download item opens no dialog at
		// all.
		longPressMenu(q, lv, 1, queryActivity.DOWNLOAD_ID);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void closingADocumentWhileTheScreenIsRecreatedClosesTheNewScreen() {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "公文查询");
		search(q, "通知", false);
		waitFor(() -> rows(q).size() == 2);
		tapRow(q, 0);
		ActivityController<editActivity> c = startedController(main, editActivity.class);
		// closing is held until the screen has been recreated (e.g. turned)
		CountDownLatch hold = holdTasks();
		((Button) c.get().findViewById(R.id.disagree)).performClick();
		c.recreate();
		hold.countDown();
		waitFor(() -> c.get().isFinishing());
		assertEquals(1, shadowOf(c.get()).getResultCode());
	}
}
