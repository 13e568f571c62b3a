package com.pelrefen.Activity.func.officedocumentqry;

import static com.pelrefen.Activity.func.OfficeScreens.longPressMenu;
import static com.pelrefen.Activity.func.OfficeScreens.rows;
import static com.pelrefen.Activity.func.OfficeScreens.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OfficedocumentqryTest extends AppTest {
	private static final byte[] PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

	/** Fills the search dialog (name, read or unread, March 2024) and confirms it. */
	private static void search(queryActivity q, String name, boolean read) {
		((Button) q.findViewById(R.id.ButtonQuery)).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		views(shadowOf(d).getView(), EditText.class).get(0).setText(name);
		views(shadowOf(d).getView(), ToggleButton.class).get(0).setChecked(read);
		views(shadowOf(d).getView(), DatePicker.class).get(0).updateDate(2024, 2, 1);
		views(shadowOf(d).getView(), DatePicker.class).get(1).updateDate(2024, 2, 31);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the download's alert, checks the saved PDF and returns the alert. */
	private static AlertDialog downloaded() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("文件已下载"));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = shadowOf(d).getMessage().toString();
		String path = msg.substring(msg.indexOf(':') + 1, msg.indexOf('\n'));
		assertTrue(path, path.matches("/sdcard/pelrefen/doc\\d{14}\\.pdf"));
		assertArrayEquals(PDF, Files.readAllBytes(new File(path).toPath()));
		return d;
	}

	@Test
	public void searchOpenReadAndCloseAnUnreadDocument() throws Exception {
		Files.write(new File(files, "D001.pdf").toPath(), PDF);
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "公文查询");
		ListView lv = (ListView) q.findViewById(R.id.ListView01);
		search(q, "通知", false);
		waitFor(() -> rows(lv).size() == 2);
		assertEquals("关于加强冷链药品管理的通知", rows(lv).get(0).get("summary"));

		// long press 下载文档 fetches the row's PDF
		ShadowAlertDialog.reset();
		longPressMenu(q, lv, 0, queryActivity.DOWNLOAD_ID);
		downloaded();

		// open the first document: its fields; 阅读 downloads and offers to open it
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		editActivity e = Robolectric.buildActivity(editActivity.class, open).setup().get();
		assertEquals("药监〔2024〕12号", ((TextView) e.findViewById(R.id.TV_referencenumber)).getText().toString());
		assertEquals("否", ((TextView) e.findViewById(R.id.TV_readflag)).getText().toString());
		ShadowAlertDialog.reset();
		((Button) e.findViewById(R.id.button_read)).performClick();
		downloaded().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(e).peekNextStartedActivity() != null);
		Intent view = shadowOf(e).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());

		// close it: recorded as read, and it leaves the unread list
		((Button) e.findViewById(R.id.disagree)).performClick();
		waitFor(() -> e.isFinishing());
		assertEquals(1, shadowOf(e).getResultCode());
		shadowOf(q).receiveResult(open, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertEquals(1, rows(lv).size());
		try (ResultSet rs = server.db().createStatement()
				.executeQuery("select readflag, readdate from office_document_dtl where oddtlid = 'L001'")) {
			rs.next();
			assertEquals("1", rs.getString(1));
			assertTrue(rs.getTimestamp(2) != null);
		}
	}

	@Test
	public void aDocumentWithoutItsFileFailsToDownload() {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "公文查询");
		ListView lv = (ListView) q.findViewById(R.id.ListView01);
		search(q, "", true);
		waitFor(() -> rows(lv).size() == 1);
		ShadowAlertDialog.reset();
		longPressMenu(q, lv, 0, queryActivity.DOWNLOAD_ID);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("下载文件失败!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
