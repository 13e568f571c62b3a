package com.pelrefen.Activity.func;

import static com.pelrefen.testing.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the tests of the query screens: dialogs, the search form, list rows, downloads. */
public final class SalesScreenSteps {
	public static final File DIR = new File("/sdcard/pelrefen");

	private SalesScreenSteps() {
	}

	/** The showing alert dialog with this title, waiting for it to appear. */
	public static AlertDialog dialog(String title) {
		return dialog(title, "");
	}

	/** The showing alert dialog with this title whose message starts with this text, waiting for it. */
	public static AlertDialog dialog(String title, String message) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> (found[0] = showing(title, message)) != null);
		return found[0];
	}

	public static AlertDialog showing(String title) {
		return showing(title, "");
	}

	public static AlertDialog showing(String title, String message) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && d.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(message)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The showing 提示 alert whose message starts with this text, waiting for it. */
	public static AlertDialog notice(String message) {
		return dialog("提示", message);
	}

	public static void pick(AlertDialog chooser, int index) {
		shadowOf(chooser).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps 查询 and returns the search form. */
	public static AlertDialog searchForm(Activity a) {
		a.findViewById(R.id.ButtonQuery).performClick();
		return dialog("查询条件");
	}

	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(root)) {
			out.add(type.cast(root));
		}
		if (root instanceof ViewGroup && !(root instanceof DatePicker)) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return out;
	}

	public static List<EditText> fields(Dialog form) {
		return views(form.getWindow().getDecorView(), EditText.class);
	}

	/** The field whose hint is this text. */
	public static EditText field(Dialog form, String hint) {
		for (EditText e : fields(form)) {
			if (hint.equals(String.valueOf(e.getHint()))) {
				return e;
			}
		}
		throw new AssertionError("no field " + hint);
	}

	/** Sets the form's start and end date pickers (months 1-based). */
	public static void dates(Dialog form, int y1, int m1, int d1, int y2, int m2, int d2) {
		List<DatePicker> p = views(form.getWindow().getDecorView(), DatePicker.class);
		p.get(0).updateDate(y1, m1 - 1, d1);
		p.get(1).updateDate(y2, m2 - 1, d2);
	}

	public static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the list's footer no longer shows the loading row. */
	public static void loaded(BaseActivity a) {
		waitFor(() -> a.footerLayout.getVisibility() == View.VISIBLE
				&& a.footerLayout.indexOfChild(a.loadingLayout) < 0);
	}

	/** The texts the row's views show, joined by " | ". */
	public static String row(Adapter adapter, int i, ViewGroup parent) {
		StringBuilder sb = new StringBuilder();
		for (TextView t : views(adapter.getView(i, null, parent), TextView.class)) {
			sb.append(sb.length() == 0 ? "" : " | ").append(t.getText());
		}
		return sb.toString();
	}

	public static List<String> rows(BaseActivity a) {
		return rows(a.adapter);
	}

	public static List<String> rows(Adapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(row(adapter, i, null));
		}
		return out;
	}

	/** Taps the footer (更多) under the rows and waits for the next page. */
	public static void more(BaseActivity a, ListView lv, int rows) {
		lv.performItemClick(a.footerLayout, rows, 0);
		loaded(a);
	}

	/** Deletes earlier downloads of this name prefix. */
	public static void clear(String prefix) {
		File[] old = DIR.listFiles((d, n) -> n.startsWith(prefix));
		if (old != null) {
			for (File f : old) {
				f.delete();
			}
		}
	}

	/** Waits for a download of this prefix and returns its cells, row by row. */
	public static List<List<String>> downloaded(String prefix) {
		List<List<String>> out = new ArrayList<List<String>>();
		waitFor(() -> {
			File[] files = DIR.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".xls"));
			if (files == null || files.length != 1) {
				return false;
			}
			out.clear();
			try (FileInputStream in = new FileInputStream(files[0]); HSSFWorkbook wb = new HSSFWorkbook(in)) {
				for (Row r : wb.getSheetAt(0)) {
					List<String> cells = new ArrayList<String>();
					for (Cell c : r) {
						cells.add(c.getStringCellValue());
					}
					out.add(cells);
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return out;
	}

	public static void assertHeader(List<List<String>> xls, String fields) {
		assertEquals(fields, String.join(",", xls.get(0)));
	}
}
