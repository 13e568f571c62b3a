package com.pelrefen.Activity.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the tests of the plain query screens: open, search through the dialog, read the list, download. */
public abstract class QueryScreens extends AppTest {

	/** Signs in as admin, closes the update offer and opens the module with this grid label. */
	protected static Activity open(String label) {
		MainActivity main = signIn("admin", "admin123");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();
		return openModule(main, label);
	}

	/** Taps 查询 and returns the search dialog. */
	protected static AlertDialog searchDialog(Activity screen) {
		screen.findViewById(R.id.ButtonQuery).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return d;
	}

	/** The views of a type in the dialog's form, in order. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> List<T> fields(AlertDialog d, Class<T> type) {
		List<T> out = new ArrayList<T>();
		collect(shadowOf(d).getView(), type, out);
		return out;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, out);
			}
		}
	}

	/** Fills the dialog's text fields in order, taps 确定 and waits for the query to end. */
	protected static void search(Activity screen, String... texts) {
		AlertDialog d = searchDialog(screen);
		List<EditText> inputs = fields(d, EditText.class);
		for (int i = 0; i < texts.length; i++) {
			inputs.get(i).setText(texts[i]);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForFooter(screen);
	}

	/** Sets the dialog's start and end date pickers. */
	protected static void dates(AlertDialog d, int y1, int m1, int d1, int y2, int m2, int d2) {
		List<DatePicker> p = fields(d, DatePicker.class);
		p.get(0).updateDate(y1, m1 - 1, d1);
		p.get(1).updateDate(y2, m2 - 1, d2);
	}

	/** Waits until the list footer no longer shows 加载中... */
	protected static void waitForFooter(Activity screen) {
		View footer = ((BaseActivity) screen).footerLayout;
		waitFor(() -> findText(footer, "更多...") != null || findText(footer, "已到达最后一条") != null);
	}

	protected static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.ListView01);
	}

	/** The rows shown (footer not counted). */
	protected static int rows(Activity screen) {
		ListView l = list(screen);
		return l.getAdapter().getCount() - l.getFooterViewsCount();
	}

	/** The text of view id in list row i, as the list draws it. */
	protected static String cell(Activity screen, int i, int id) {
		ListView l = list(screen);
		View row = l.getAdapter().getView(i, null, l);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected static String message(Activity screen) {
		return ((TextView) screen.findViewById(R.id.TextView01)).getText().toString();
	}

	/** Taps 下载 and returns the new file that appears in dir (waits for its writer to finish). */
	protected static File download(Activity screen, String dir, String prefix) throws Exception {
		File folder = new File(dir);
		Set<String> before = names(folder);
		screen.findViewById(R.id.ButtonDownload).performClick();
		File[] found = new File[1];
		waitFor(() -> {
			for (String n : names(folder)) {
				if (!before.contains(n) && n.startsWith(prefix) && n.endsWith(".xls")) {
					found[0] = new File(folder, n);
				}
			}
			return found[0] != null && !shadowOf(screen).getDialogById(0).isShowing();
		});
		return found[0];
	}

	private static Set<String> names(File folder) {
		Set<String> out = new HashSet<String>();
		String[] n = folder.list();
		if (n != null) {
			for (String s : n) {
				out.add(s);
			}
		}
		return out;
	}

	/** Reads the .xls: asserts its header row and returns its data rows as text. */
	protected static List<List<String>> xls(File f, String header) throws Exception {
		try (InputStream in = new FileInputStream(f); HSSFWorkbook wb = new HSSFWorkbook(in)) {
			HSSFSheet s = wb.getSheetAt(0);
			List<List<String>> out = new ArrayList<List<String>>();
			for (int r = 0; r <= s.getLastRowNum(); r++) {
				HSSFRow row = s.getRow(r);
				List<String> cells = new ArrayList<String>();
				for (int c = 0; c < row.getLastCellNum(); c++) {
					cells.add(row.getCell(c).getStringCellValue());
				}
				out.add(cells);
			}
			assertEquals(header, String.join(",", out.remove(0)));
			assertTrue(f.getName().endsWith(".xls"));
			return out;
		}
	}
}
