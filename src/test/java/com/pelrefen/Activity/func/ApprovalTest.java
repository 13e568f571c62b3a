package com.pelrefen.Activity.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the approval lists' tests: open a list, open a row, confirm dialogs, batch, download. */
public abstract class ApprovalTest extends AppTest {
	protected MainActivity main;

	/** Signs in as admin, opens the module from the home grid and waits for its first page. */
	protected BaseActivity open(String label) {
		main = signIn("admin", "admin123");
		BaseActivity screen = (BaseActivity) openModule(main, label);
		waitLoaded(screen);
		return screen;
	}

	protected static void waitLoaded(BaseActivity a) {
		waitFor(() -> a.footerLayout.getVisibility() == View.VISIBLE && a.loadingLayout.getParent() == null);
		assertEquals("", ((TextView) a.findViewById(R.id.TextView01)).getText().toString());
	}

	/** The values of key in the list's rows, in order. */
	protected static List<String> column(BaseActivity a, String key) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.adapter.getCount(); i++) {
			out.add((String) ((Map<?, ?>) a.adapter.getItem(i)).get(key));
		}
		return out;
	}

	protected static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.ListView01);
	}

	/** The row view the user sees at pos. */
	protected static View row(BaseActivity a, int pos) {
		return a.adapter.getView(pos, null, list(a));
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static void tapRow(Activity a, int pos) {
		ListView l = list(a);
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void tap(Activity a, int id) {
		((Button) a.findViewById(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the latest dialog whose message starts with prefix. */
	protected static AlertDialog dialog(String prefix) {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage() != null
					&& shadowOf(d).getMessage().toString().startsWith(prefix);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the dialog and taps its 确定. */
	protected static void ok(String prefix) {
		dialog(prefix).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps row pos and builds the edit screen from the intent the list started. */
	protected <T extends Activity> T openRow(BaseActivity screen, int pos, Class<T> edit) {
		tapRow(screen, pos);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(edit.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(edit, started).setup().get();
	}

	/** Taps the decision button, confirms, waits for the answer and, on 审批成功, returns its result to the list. */
	protected static void decide(BaseActivity screen, Activity edit, int button, String confirm, String answer) {
		tap(edit, button);
		ok(confirm);
		ok(answer);
		assertTrue(edit.isFinishing());
		assertEquals(1, shadowOf(edit).getResultCode());
		shadowOf(screen).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(),
				shadowOf(edit).getResultIntent());
	}

	/** The drawable id the row's check image was set from, or 0 when it shows none. */
	protected static int check(BaseActivity a, int pos) {
		Drawable d = ((ImageView) row(a, pos).findViewById(R.id.checkflag)).getDrawable();
		boolean none = d == null || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null;
		return none ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/**
	 * 批量 with nothing chosen is refused; 全选 counts every row and 取消 leaves batch mode; then rows 0
	 * and 1 are chosen and sent with the agree or disagree button.
	 */
	protected static void batchTwo(BaseActivity a, boolean agree, String confirm, String answer) {
		tap(a, R.id.doBatch);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ButtomBar).getVisibility());
		assertEquals(R.drawable.btn_check_off_normal, check(a, 0));
		tap(a, agree ? R.id.batchAgree : R.id.batchDisagree);
		assertEquals("请选择记录", ShadowToast.getTextOfLatestToast());
		tap(a, R.id.selectAll);
		assertEquals("同意(" + a.adapter.getCount() + ")", ((Button) a.findViewById(R.id.batchAgree)).getText());
		tap(a, R.id.cancel);
		assertEquals(View.GONE, a.findViewById(R.id.ButtomBar).getVisibility());
		assertEquals(0, check(a, 0));

		tap(a, R.id.doBatch);
		tapRow(a, 0);
		tapRow(a, 1);
		assertEquals(R.drawable.btn_check_on_normal, check(a, 1));
		assertEquals("不同意(2)", ((Button) a.findViewById(R.id.batchDisagree)).getText());
		tap(a, agree ? R.id.batchAgree : R.id.batchDisagree);
		ok(confirm);
		ok(answer);
	}

	/** Taps 下载 and answers the file the list was written to. */
	protected static HSSFSheet download(BaseActivity a) throws Exception {
		tap(a, R.id.ButtonDownload);
		dialog("下载完成!");
		assertTrue(a.downloadfilepath.startsWith("/sdcard/pelrefen/document/"));
		try (FileInputStream in = new FileInputStream(a.downloadfilepath); HSSFWorkbook wb = new HSSFWorkbook(in)) {
			return wb.getSheetAt(0);
		}
	}

	/** One value from the stand-in's data. */
	protected static String db(String sql) throws Exception {
		try (Statement st = server.db().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
