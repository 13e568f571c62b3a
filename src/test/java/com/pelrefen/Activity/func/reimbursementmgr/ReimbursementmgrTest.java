/*
 * Tests the 报销审批 screen. Pending bills load into the list, are agreed or refused through a row's
 * long-press menu, and each decision is written to bx_bill. It also covers the footer row's menu,
 * a load answered with non-JSON, and a decision whose reply arrives after the screen is recreated.
 * decide always acts on row 0, which after the first decision is the next bill.
 */
package com.pelrefen.Activity.func.reimbursementmgr;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.util.concurrent.CountDownLatch;

import java.sql.ResultSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReimbursementmgrTest extends AppTest {

	private static void decide(queryActivity q, ListView lv, int itemId) {
		// Clearing dialogs means alert() reads only this decision's answer.
		ShadowAlertDialog.reset();
		longPressMenu(q, lv, 0, itemId);
		assertEquals("审批成功!", alert());
	}

	@Test
	public void pendingBillsAreAgreedOrRefusedAndLeaveTheList() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "报销审批");
		ListView lv = (ListView) q.findViewById(R.id.ListView01);
		waitFor(() -> rows(q).size() == 2);
		assertEquals("李业务(销售部)", rows(q).get(0).get("USER_NAME"));
		assertEquals("华东市场开拓\n差旅费\n广州-上海拜访客户", rows(q).get(0).get("REMARK"));
		// SUM_AMOUNT arrives as a string with two decimals.
		assertEquals("1280.50", rows(q).get(0).get("SUM_AMOUNT"));

		decide(q, lv, queryActivity.AGREE_ID);
		assertEquals(1, rows(q).size());
		// After the first decision, row 0 is the second bill.
		decide(q, lv, queryActivity.DISAGREE_ID);
		assertEquals(0, rows(q).size());
		try (ResultSet rs = server.db().createStatement().executeQuery(
				"select bill_id, flag, approve_memo, approver from bx_bill where bill_id in ('B001', 'B002') order by bill_id")) {
			rs.next();
			// Agreeing stores flag 1 with memo 同意! and the signed-in approver. Refusing stores
			// flag 10 with 不同意!.
			assertEquals("1/同意!/admin", rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4));
			rs.next();
			assertEquals("10/不同意!/admin", rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4));
		}
		// a fresh load finds nothing pending
		((Button) q.findViewById(R.id.ButtonQuery)).performClick();
		// With nothing pending, the screen shows its message instead of rows.
		waitFor(() -> "没有查找到需要审批的报销单信息".equals(message(q)));
	}

	@Test
	public void theFooterRowsMenuSendsNothingAndAFailedLoadIsReported() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) open(main, "报销审批");
		ListView lv = (ListView) q.findViewById(R.id.ListView01);
		waitFor(() -> rows(q).size() == 2);
		// Row 2 is the footer after the two bills. Its menu items must neither show a dialog nor
		// set any approver.
		String decided = db("select count(*) from bx_bill where approver is not null");
		longPressMenu(q, lv, 2, queryActivity.AGREE_ID);
		longPressMenu(q, lv, 2, queryActivity.DISAGREE_ID);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(decided, db("select count(*) from bx_bill where approver is not null"));

		// the server answers a page that is not JSON
		serverAnswersNotJson();
		// A fresh screen runs its own load against the non-JSON answer. The message starts with
		// the exception's class name.
		queryActivity again = build(queryActivity.class, new Intent());
		loaded(again);
		assertTrue(message(again), message(again).startsWith("org.json.JSONException"));
	}

	@Test
	public void aDecisionRunningWhileTheScreenIsRecreatedEndsOnTheNewScreen() {
		signIn("admin", "admin123");
		ActivityController<queryActivity> c = Robolectric.buildActivity(queryActivity.class).setup();
		waitFor(() -> rows(c.get()).size() == 2);
		// the decision is held until the screen has been recreated (e.g. turned)
		CountDownLatch hold = holdTasks();
		ShadowAlertDialog.reset();
		longPressMenu(c.get(), list(c.get()), 0, queryActivity.AGREE_ID);
		// After recreate, c.get() is the new screen. It owns the answer and has one row left.
		c.recreate();
		hold.countDown();
		assertEquals("审批成功!", alert());
		assertSame(c.get(), owner(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(1, rows(c.get()).size());
	}
}
