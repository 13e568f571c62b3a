package com.pelrefen.Activity.func.customcreditass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.StubServer;

/** Helpers shared by the approval-list tests of customcreditass and prcustomassquery. */
public final class Approvals {
	private Approvals() {
	}

	/** Signs in as admin, closes the version offer and opens the module; waits for rows rows. */
	public static BaseActivity open(StubServer server, String label, int rows) {
		MainActivity main = AppTest.signIn("admin", "admin123");
		next(null).dismiss();
		return open(server, main, label, rows);
	}

	/** Opens the module from the home grid; then waits for rows rows. */
	public static BaseActivity open(StubServer server, MainActivity main, String label, int rows) {
		BaseActivity screen = (BaseActivity) AppTest.openModule(main, label);
		AppTest.waitFor(() -> rows(screen).size() == rows);
		return screen;
	}

	/** The rows the list shows (the footer left out). */
	public static List<Map<?, ?>> rows(Activity a) {
		ListAdapter ad = ((ListView) a.findViewById(R.id.ListView01)).getAdapter();
		List<Map<?, ?>> out = new ArrayList<Map<?, ?>>();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			if (ad.getItem(i) instanceof Map) {
				out.add((Map<?, ?>) ad.getItem(i));
			}
		}
		return out;
	}

	/** One column of the shown rows. */
	public static List<Object> column(Activity a, String key) {
		List<Object> out = new ArrayList<Object>();
		for (Map<?, ?> m : rows(a)) {
			out.add(m.get(key));
		}
		return out;
	}

	/** Taps 下载 and returns the sheet of the file it wrote. */
	public static HSSFSheet download(BaseActivity a) throws Exception {
		click(a, R.id.ButtonDownload);
		AppTest.waitFor(() -> a.downloadfilepath != null);
		try (FileInputStream in = new FileInputStream(a.downloadfilepath)) {
			return new HSSFWorkbook(in).getSheetAt(0);
		}
	}

	/** Waits for a shown alert (not a progress dialog) other than previous. */
	public static AlertDialog next(Dialog previous) {
		AppTest.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != previous && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the alert after previous, checks its message and presses 确定. */
	public static AlertDialog ok(Dialog previous, String message) {
		AlertDialog d = next(previous);
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Taps the list row at position. */
	public static void tapRow(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.ListView01);
		View v = lv.getAdapter().getView(position, null, lv);
		lv.performItemClick(v, position, position);
	}

	/** The row the screen started its editor for, and the editor built from it. */
	public static <T extends Activity> T editor(Activity screen, Class<T> cls) {
		Intent started = shadowOf(screen.getParent()).getNextStartedActivity();
		assertNotNull(started);
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/** Hands the editor's result to the list, as the tab group does for its child (request code 0). */
	public static void returnResult(Activity screen, Activity editor) {
		ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, shadowOf(editor).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(editor).getResultIntent()));
	}

	/** One value of the stand-in's data. */
	public static String value(Connection db, String sql, Object... args) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getString(1);
			}
		}
	}
}
