package com.pelrefen.Activity.func.myorder;

import static com.pelrefen.testing.AppTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;

import java.io.File;
import java.io.FileInputStream;
import com.pelrefen.testing.AppTest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Shared by the order and receipt tests: the search dialog, the list's rows, a downloaded sheet. */
public final class Screens {
	private Screens() {
	}

	/** Taps 查询, types texts into the dialog's fields in order, sets the start date daysBack days back, taps OK. */
	public static void search(Activity screen, int daysBack, String... texts) {
		screen.findViewById(R.id.ButtonQuery).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		List<View> views = new ArrayList<View>();
		collect(d.getWindow().getDecorView(), views);
		int t = 0;
		DatePicker start = null;
		for (View v : views) {
			if (v instanceof EditText) {
				((EditText) v).setText(texts[t++]);
			} else if (v instanceof DatePicker && start == null) {
				start = (DatePicker) v;
			}
		}
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysBack);
		start.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void collect(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup && !(v instanceof DatePicker)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Waits until the query the screen started has shown its footer (sums and more/last row). */
	public static void waitQuery(BaseActivity a) {
		waitFor(() -> a.footerLayout.getChildCount() > 0 && a.footerLayout.getChildAt(0) == a.sumfieldsTV);
	}

	/** Opens a screen started with this intent. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The rows the list shows (without its footer). */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> rows(Activity a) {
		ListAdapter ad = ((ListView) a.findViewById(R.id.ListView01)).getAdapter();
		if (ad instanceof HeaderViewListAdapter) {
			ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		}
		ad.getCount(); // the adapter takes in the rows on the UI thread
		AppTest.idle();
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (int i = 0; i < ad.getCount(); i++) {
			out.add((Map<String, String>) ad.getItem(i));
		}
		return out;
	}

	/** The cells of a downloaded .xls, row by row. */
	public static List<List<String>> sheet(File f) throws Exception {
		List<List<String>> out = new ArrayList<List<String>>();
		try (FileInputStream in = new FileInputStream(f); HSSFWorkbook wb = new HSSFWorkbook(in)) {
			Sheet s = wb.getSheetAt(0);
			for (Row r : s) {
				List<String> cells = new ArrayList<String>();
				for (int c = 0; c < r.getLastCellNum(); c++) {
					cells.add(r.getCell(c).getStringCellValue());
				}
				out.add(cells);
			}
		}
		return out;
	}
}
