/*
 * Tests the 委办审批 module. Entrustments are agreed and refused from the list's long-press menu, and
 * a second decision on the same one is refused. A new entrustment is added from the edit screen,
 * first with an empty memo and then with a filled one. The second test checks that a commit
 * pending while the edit screen is recreated answers on the new screen. Decisions and new entries
 * are checked in bms_entrusted.
 */
package com.pelrefen.Activity.func.entrustedapprove;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EntrustedapproveTest extends AppTest {

	/**
	 * Compares the latest alert's text, then resets ShadowAlertDialog so the next check cannot see
	 * this dialog again.
	 */
	private static void expectAlert(String message) {
		assertEquals(message, alert());
		ShadowAlertDialog.reset();
	}

	private static String decision(String wbdid) throws Exception {
		// Joins chkflag, chkmemo and chkmanid with '/' so one string compares all three.
		return db("select chkflag || '/' || chkmemo || '/' || chkmanid from bms_entrusted where wbdid = ?", wbdid);
	}

	@Test
	public void decideEntrustmentsAndAddANewOne() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "委办审批");
		ListView lv = (ListView) q.findViewById(R.id.ListView01);
		// Waits until both rows are loaded before reading them.
		waitFor(() -> rows(q).size() == 2);
		assertEquals("代办客户资质年审资料", rows(q).get(0).get("memo"));
		assertEquals("(销售部)", rows(q).get(0).get("deptname"));

		// Cleared first so the alert checked next comes from the first decision.
		ShadowAlertDialog.reset();
		longPressMenu(q, lv, 0, queryActivity.AGREE_ID);
		expectAlert("审批成功!");
		// Agree stores flag 1 with memo 同意, and refuse stores 2 with 不同意!, both under E001 for the
		// signed-in user.
		assertEquals("1/同意/E001", decision("WB001"));
		longPressMenu(q, lv, 1, queryActivity.DISAGREE_ID);
		expectAlert("审批成功!");
		assertEquals("2/不同意!/E001", decision("WB002"));
		// the list stays as it was; deciding again is refused
		longPressMenu(q, lv, 0, queryActivity.DISAGREE_ID);
		// WB001 is already decided, so the second decision fails and its stored values stay.
		expectAlert("审批失败!");
		assertEquals("1/同意/E001", decision("WB001"));

		// 新增: an empty memo is refused, a filled one is stored and listed
		((Button) q.findViewById(R.id.ButtonAppend)).performClick();
		editActivity e = started(main, editActivity.class);
		((Button) e.findViewById(R.id.Button_commit)).performClick();
		// The commit with an empty memo is refused before anything is stored.
		expectAlert("委办内容不能为空");
		((EditText) e.findViewById(R.id.EditTextmemo)).setText("代签采购合同");
		((Button) e.findViewById(R.id.Button_commit)).performClick();
		expectAlert("提交成功!");
		// Only the new entry has a null chkflag, dated today in yyyy-MM-dd form and made by E001.
		try (ResultSet rs = server.db().createStatement().executeQuery(
				"select count(*), max(reqdate), max(employeeid) from bms_entrusted where chkflag is null")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
			assertEquals(LocalDate.now().toString(), rs.getString(2));
			assertEquals("E001", rs.getString(3));
		}
		((Button) q.findViewById(R.id.ButtonQuery)).performClick();
		// After a new query the two decided entries are gone and only the new one is listed.
		waitFor(() -> rows(q).size() == 1);
		assertEquals("代签采购合同", rows(q).get(0).get("memo"));
		assertEquals("张经理", rows(q).get(0).get("employeename"));
	}

	@Test
	public void aCommitRunningWhileTheScreenIsRecreatedReportsOnTheNewScreen() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "委办审批");
		waitFor(() -> rows(q).size() == 2);
		((Button) q.findViewById(R.id.ButtonAppend)).performClick();
		ActivityController<editActivity> c = startedController(main, editActivity.class);
		((EditText) c.get().findViewById(R.id.EditTextmemo)).setText("代签采购合同");
		// the commit is held until the screen has been recreated (e.g. turned)
		CountDownLatch hold = holdTasks();
		// Cleared so the alert read after the recreation can only be the commit's.
		ShadowAlertDialog.reset();
		((Button) c.get().findViewById(R.id.Button_commit)).performClick();
		c.recreate();
		hold.countDown();
		// the answer shows on the screen the user now sees
		assertEquals("提交成功!", alert());
		// The answer dialog belongs to the editActivity the controller holds after recreation.
		assertSame(c.get(), owner(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
