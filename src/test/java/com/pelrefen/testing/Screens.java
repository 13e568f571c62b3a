/*
 * Steps the module tests share, built on AppTest's waitFor and idle. It covers signing in and
 * closing the version offer, finding and pressing alerts through Robolectric's dialog shadows,
 * filling the query form and reading the list's rows and footer. It also follows the screens a tap
 * starts, holds AsyncTasks back, reads downloaded .xls files with POI and queries the StubServer's
 * database. Anything that finishes on a real thread is polled with waitFor. Taps are followed by
 * idle, so the main looper's queued work has run before the next check.
 */
package com.pelrefen.testing;

import static com.pelrefen.testing.AppTest.idle;
import static com.pelrefen.testing.AppTest.openModule;
import static com.pelrefen.testing.AppTest.signIn;
import static com.pelrefen.testing.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Steps the module screens' tests share: dialogs, the search form, the list's rows, started screens,
 * downloads and the stand-in's data.
 */
public final class Screens {
	/** Where the screens write their downloads. */
	public static final File DIR = new File("/sdcard/pelrefen");

	private Screens() {
	}

	/** Signs in as admin, closes the version offer and opens the module with this grid label. */
	public static Activity open(String label) {
		return open(signIn("admin", "admin123"), label);
	}

	/** Closes the version offer the sign-in brings and opens the module with this grid label. */
	public static Activity open(MainActivity main, String label) {
		// The offer may come only after sign-in's background work, so it is waited for. reset
		// clears the shadow's record so later waits on the latest alert don't find this one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();
		return openModule(main, label);
	}

	/** Opens the list module as admin and waits for its first page, which must leave no message. */
	public static BaseActivity openList(String label) {
		BaseActivity a = (BaseActivity) open(label);
		loaded(a);
		// An empty message line means the first page came without an error message.
		assertEquals("", message(a));
		return a;
	}

	/** The screen started from this one, checked to be of this class and built. */
	public static <T extends Activity> T started(Activity from, Class<T> cls) {
		return startedController(from, cls).get();
	}

	/** The same, under its controller (to recreate it). */
	public static <T extends Activity> ActivityController<T> startedController(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started screen
		// can be fetched only once.
		Intent it = shadowOf(from).getNextStartedActivity();
		assertNotNull(it);
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup();
	}

	/** Taps row pos of the list and builds the screen it starts, checked to be of this class. */
	public static <T extends Activity> T openRow(Activity list, int pos, Class<T> cls) {
		return openRowController(list, pos, cls).get();
	}

	/** The same, under its controller (to recreate it). */
	public static <T extends Activity> ActivityController<T> openRowController(Activity list, int pos, Class<T> cls) {
		tapRow(list, pos);
		// A row's click starts its screen from the list's parent (the tab activity), so the
		// started intent is looked up there.
		return startedController(list.getParent(), cls);
	}

	/** Builds the screen an intent starts. */
	public static <T extends Activity> T build(Class<T> cls, Intent it) {
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** Hands the editor's result back to the screen that started it. */
	public static void returnResult(Activity screen, Activity editor) {
		// The editor's own intent is passed as the request, so Robolectric can match the result to
		// the startActivityForResult call that opened it.
		shadowOf(screen).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
	}

	/**
	 * Holds the AsyncTask tasks started after it, on the serial executor, until the latch is counted
	 * down (at most 20 s).
	 */
	public static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		// AsyncTask.execute queues on the serial executor, so this blocking runnable keeps every
		// later task waiting until the latch drops. The 20 s await limit frees the queue if the
		// latch is never counted down.
		AsyncTask.execute(() -> {
			try {
				hold.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		return hold;
	}

	/** The screen a dialog shows on. */
	public static Context owner(Dialog d) {
		// The dialog's context wraps the screen it was built on; getBaseContext unwraps that one
		// layer.
		return ((ContextWrapper) d.getContext()).getBaseContext();
	}

	/** The message of an alert, or null when it has none. */
	public static String message(Dialog d) {
		CharSequence m = shadowOf((AlertDialog) d).getMessage();
		return m == null ? null : m.toString();
	}

	/**
	 * The latest showing alert (not a progress dialog) with this title (any when null) whose message
	 * starts with message; null when none shows.
	 */
	public static AlertDialog showing(String title, String message) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks newest to oldest, so the latest matching alert wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			// ProgressDialog extends AlertDialog, so it is excluded by name. String.valueOf turns
			// a null title or message into "null". An empty message prefix therefore matches any
			// alert, including one without a message.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
					&& (title == null || title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
					&& String.valueOf(message(d)).startsWith(message)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The alert showing(title, message) finds, waiting for it. */
	public static AlertDialog dialog(String title, String message) {
		AlertDialog[] found = new AlertDialog[1];
		// The one-slot array lets the lambda hand back the dialog it found.
		waitFor(() -> (found[0] = showing(title, message)) != null);
		return found[0];
	}

	/** Waits for the latest alert that is not a progress dialog and returns its message. */
	public static String alert() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return message(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Waits for the alert with this message, presses its 确定 and returns it. */
	public static AlertDialog ok(String message) {
		AlertDialog d = dialog(null, message);
		// dialog matches only by prefix; this checks the whole message.
		assertEquals(message, message(d));
		ok(d);
		return d;
	}

	/** Presses the dialog's 确定 and runs what it queued. */
	public static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks item index of a list dialog. */
	public static void pick(AlertDialog chooser, int index) {
		shadowOf(chooser).clickOnItem(index);
		idle();
	}

	/** Clicks the view with this id and runs what it queued. */
	public static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Every view of this type under root in layout order (a date picker's insides left out). */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(root)) {
			out.add(type.cast(root));
		}
		// A DatePicker's inner views can include text fields, so they are skipped. That way
		// fields() and field() see only the form's own inputs.
		if (root instanceof ViewGroup && !(root instanceof DatePicker)) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return out;
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The screen's message line. */
	public static String message(Activity a) {
		return text(a.getWindow().getDecorView(), R.id.TextView01);
	}

	/** Taps 查询 and returns the search form. */
	public static AlertDialog searchForm(Activity a) {
		a.findViewById(R.id.ButtonQuery).performClick();
		// The empty prefix matches the form whatever its message, even none.
		return dialog("查询条件", "");
	}

	/** The form's text fields in order. */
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
		// DatePicker months run from 0, so m1 - 1 is passed. For example, March given as 3 becomes
		// 2.
		p.get(0).updateDate(y1, m1 - 1, d1);
		p.get(1).updateDate(y2, m2 - 1, d2);
	}

	/** Taps 查询, types texts into the form's fields in order, confirms and waits for the query. */
	public static void search(BaseActivity a, String... texts) {
		ok(fill(a, texts));
		loaded(a);
	}

	/** The same with the start date daysBack days back. */
	public static void search(BaseActivity a, int daysBack, String... texts) {
		AlertDialog form = fill(a, texts);
		// For example, daysBack 7 on the 10th of a month picks the 3rd. Its month is again lowered
		// by one for the picker.
		LocalDate start = LocalDate.now().minusDays(daysBack);
		views(form.getWindow().getDecorView(), DatePicker.class).get(0)
				.updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
		ok(form);
		loaded(a);
	}

	private static AlertDialog fill(Activity a, String... texts) {
		AlertDialog form = searchForm(a);
		List<EditText> inputs = fields(form);
		for (int i = 0; i < texts.length; i++) {
			// Texts go to the fields in order. More texts than fields throws
			// IndexOutOfBoundsException, and fewer leaves the remaining fields as they were.
			inputs.get(i).setText(texts[i]);
		}
		return form;
	}

	/** Waits until the list's query is done: the footer shows again, without its loading row. */
	public static void loaded(BaseActivity a) {
		// Both must hold: the footer visible alone could still carry the loading row of a query in
		// progress.
		waitFor(() -> a.footerLayout.getVisibility() == View.VISIBLE
				&& a.footerLayout.indexOfChild(a.loadingLayout) < 0);
	}

	public static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.ListView01);
	}

	/** The data rows the list shows (its footer left out). */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> rows(Activity a) {
		ListAdapter ad = list(a).getAdapter();
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		if (ad == null) {
			return out;
		}
		ad.getCount(); // the adapter takes in the rows on the UI thread
		// Runs the work posted by the call above, so the count read next includes the rows just
		// taken in.
		idle();
		for (int i = 0; i < ad.getCount(); i++) {
			// The footer's item is not a Map, so only data rows are kept.
			if (ad.getItem(i) instanceof Map) {
				out.add((Map<String, String>) ad.getItem(i));
			}
		}
		return out;
	}

	/** One value of each row, in order. */
	public static List<String> column(Activity a, String key) {
		List<String> out = new ArrayList<String>();
		for (Map<String, String> m : rows(a)) {
			out.add(m.get(key));
		}
		return out;
	}

	/** The view the list draws for row i. */
	public static View row(Activity a, int i) {
		ListView l = list(a);
		return l.getAdapter().getView(i, null, l);
	}

	/** The text of view id in row i, as the list draws it. */
	public static String cell(Activity a, int i, int id) {
		return text(row(a, i), id);
	}

	/** The texts each row's views show, joined by " | ". */
	public static List<String> lines(BaseActivity a) {
		return lines(a.adapter);
	}

	public static List<String> lines(Adapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			// Views are drawn with no parent, in layout order, so each line follows the row's text
			// views from the top.
			for (TextView t : views(adapter.getView(i, null, null), TextView.class)) {
				// The separator goes only between texts: a row showing A and B gives "A | B".
				sb.append(sb.length() == 0 ? "" : " | ").append(t.getText());
			}
			out.add(sb.toString());
		}
		return out;
	}

	public static void tapRow(Activity a, int pos) {
		list(a).performItemClick(row(a, pos), pos, pos);
		idle();
	}

	/** Taps the footer (更多...) under the rows and waits for the next page. */
	public static void more(BaseActivity a) {
		int n = rows(a).size();
		// The footer follows the n data rows, so its position and id are both n.
		list(a).performItemClick(a.footerLayout, n, n);
		loaded(a);
	}

	/**
	 * Taps the footer (更多...) at pos of list l twice as the list does (a footer's id is -1) while the
	 * page is held back; checks one query starts and waits for the page it brings.
	 */
	public static void moreTwice(BaseActivity a, ListView l, int pos) {
		List<Runnable> held = new ArrayList<Runnable>();
		// Until reset, new AsyncTasks land in held instead of running, so the two clicks happen
		// while the first page is still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// The id is the list's own for that position, which is -1 for a footer.
		l.performItemClick(a.footerLayout, pos, l.getItemIdAtPosition(pos));
		l.performItemClick(a.footerLayout, pos, l.getItemIdAtPosition(pos));
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Exactly one held task means the second click started no query of its own.
		assertEquals(1, held.size());
		// Runs the held query on the test thread; loaded then waits for the page it posts.
		held.get(0).run();
		loaded(a);
	}

	/** The same on the screen's list, whose footer follows the rows it shows. */
	public static void moreTwice(BaseActivity a) {
		moreTwice(a, list(a), rows(a).size());
	}

	/** Long-presses row pos as the list does, then picks the context menu item with this id. */
	public static void longPressMenu(Activity a, ListView lv, int pos, int itemId) {
		// The listener is called directly instead of a real long press. The menu item is then
		// delivered as a RoboMenuItem carrying only the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
		a.onContextItemSelected(new RoboMenuItem(itemId));
		idle();
	}

	/** Taps the decision button, confirms, waits for the answer and returns the editor's result to the list. */
	public static void decide(Activity screen, Activity edit, int button, String confirm, String answer) {
		tap(edit, button);
		ok(confirm);
		// The first ok confirms the decision; this one waits for the answer the server call
		// brings.
		ok(answer);
		assertTrue(edit.isFinishing());
		// The editor must end with result code 1 before its result is passed back.
		assertEquals(1, shadowOf(edit).getResultCode());
		returnResult(screen, edit);
	}

	/**
	 * Taps the editor's decision button and confirms while the tasks are held; the editor is recreated
	 * (as when turned) before the answer comes, which must show and close the new editor with result 1.
	 */
	public static void decideAfterTurn(ActivityController<? extends Activity> c, int button, String confirm,
			String answer) {
		CountDownLatch turned = holdTasks();
		tap(c.get(), button);
		ok(confirm);
		// The decision's task is still blocked by holdTasks, so the answer reaches the recreated
		// editor once the latch drops.
		c.recreate();
		turned.countDown();
		ok(answer);
		assertTrue(c.get().isFinishing());
		assertEquals(1, shadowOf(c.get()).getResultCode());
	}

	/** The drawable id the row's check image was set from, or 0 when it shows none. */
	public static int check(Activity a, int pos) {
		Drawable d = ((ImageView) row(a, pos).findViewById(R.id.checkflag)).getDrawable();
		// A BitmapDrawable without a bitmap counts as no image. Otherwise the drawable's resource
		// id is returned.
		boolean none = d == null || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null;
		return none ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/**
	 * 批量 with nothing chosen is refused; 全选 counts every row and 取消 leaves batch mode; then rows 0
	 * and 1 are chosen and sent with the agree or disagree button.
	 */
	public static void batchTwo(BaseActivity a, boolean agree, String confirm, String answer) {
		tap(a, R.id.doBatch);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ButtomBar).getVisibility());
		// Entering batch mode shows row 0 with the unchecked image.
		assertEquals(R.drawable.btn_check_off_normal, check(a, 0));
		tap(a, agree ? R.id.batchAgree : R.id.batchDisagree);
		assertEquals("请选择记录", ShadowToast.getTextOfLatestToast());
		tap(a, R.id.selectAll);
		// After 全选 the agree button counts every row of the adapter, e.g. 同意(5) for five rows.
		assertEquals("同意(" + a.adapter.getCount() + ")", ((Button) a.findViewById(R.id.batchAgree)).getText());
		tap(a, R.id.cancel);
		assertEquals(View.GONE, a.findViewById(R.id.ButtomBar).getVisibility());
		assertEquals(0, check(a, 0));

		tap(a, R.id.doBatch);
		tapRow(a, 0);
		tapRow(a, 1);
		assertEquals(R.drawable.btn_check_on_normal, check(a, 1));
		// After rows 0 and 1 are tapped, the disagree button shows the count 2.
		assertEquals("不同意(2)", ((Button) a.findViewById(R.id.batchDisagree)).getText());
		tap(a, agree ? R.id.batchAgree : R.id.batchDisagree);
		ok(confirm);
		ok(answer);
	}

	/**
	 * Agrees rows 0 and 1 in a batch, runs the update (the next row is decided elsewhere meanwhile),
	 * then agrees that row in a batch: the server's refusal shows.
	 */
	public static void batchAfterDecidedElsewhere(BaseActivity a, String update, String refusal) throws SQLException {
		batchTwo(a, true, "确定同意?", "审批成功!共处理2条");
		// The update runs straight on the stub's database, so the row changes without the app
		// knowing.
		AppTest.server.db().createStatement().executeUpdate(update);
		tapRow(a, 0);
		tap(a, R.id.batchAgree);
		ok("确定同意?");
		ok(refusal);
	}

	/**
	 * Deletes earlier downloads of this name prefix, taps 下载 and returns the one .xls of the prefix
	 * it writes under /sdcard/pelrefen/, once the file reads whole and no progress dialog shows.
	 */
	public static File download(Activity a, String prefix) {
		// listFiles gives null when the folder is missing. Deleting older files of the prefix lets
		// the one-file check below find only the new download.
		File[] old = DIR.listFiles((d, n) -> n.startsWith(prefix));
		if (old != null) {
			for (File f : old) {
				f.delete();
			}
		}
		a.findViewById(R.id.ButtonDownload).performClick();
		File[] found = new File[1];
		waitFor(() -> {
			File[] files = DIR.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".xls"));
			// Exactly one matching file; none yet, or more, keeps waiting.
			if (files == null || files.length != 1) {
				return false;
			}
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof ProgressDialog && d.isShowing()) {
					return false;
				}
			}
			try {
				// A file still being written fails to parse. xls wraps an IOException in
				// UncheckedIOException, so any RuntimeException means keep waiting.
				xls(files[0]);
			} catch (RuntimeException e) {
				return false;
			}
			found[0] = files[0];
			return true;
		});
		return found[0];
	}

	/** Taps 下载 on a screen that reports 下载完成 and returns the file it names under /sdcard/pelrefen/document/. */
	public static File downloaded(BaseActivity a) {
		tap(a, R.id.ButtonDownload);
		// Both are needed: the path is set and the 下载完成! alert shows.
		waitFor(() -> a.downloadfilepath != null && showing(null, "下载完成!") != null);
		assertTrue(a.downloadfilepath.startsWith("/sdcard/pelrefen/document/"));
		return new File(a.downloadfilepath);
	}

	/** The cells of a downloaded .xls, row by row. */
	public static List<List<String>> xls(File f) {
		List<List<String>> out = new ArrayList<List<String>>();
		try (FileInputStream in = new FileInputStream(f); HSSFWorkbook wb = new HSSFWorkbook(in)) {
			for (Row r : wb.getSheetAt(0)) {
				List<String> cells = new ArrayList<String>();
				// getLastCellNum is one past the last cell's index. Every cell is read as a
				// string, and POI throws on a numeric cell.
				for (int c = 0; c < r.getLastCellNum(); c++) {
					cells.add(r.getCell(c).getStringCellValue());
				}
				out.add(cells);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	/** The data rows of a downloaded .xls, its header row checked. */
	public static List<List<String>> xls(File f, String header) {
		List<List<String>> out = xls(f);
		assertHeader(out, header);
		assertTrue(f.getName().endsWith(".xls"));
		// The list returned is a view that leaves out the header row.
		return out.subList(1, out.size());
	}

	public static void assertHeader(List<List<String>> xls, String fields) {
		// Header cells are joined with commas, e.g. cells A and B give "A,B".
		assertEquals(fields, String.join(",", xls.get(0)));
	}

	/** One value of the stand-in's data (null when no row answers). */
	public static String db(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = AppTest.server.db().prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// JDBC parameters are numbered from 1.
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first column of the first row is read; any further rows are ignored.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
