/*
 * Tests the 客户审批 list of pending customer applications. It covers paging, an agreement that
 * removes its row, and a decision answered after the edit screen was recreated. It also covers a
 * refusal of an application already decided elsewhere, batch refusals and the download.
 */
package com.pelrefen.Activity.func.customapprove;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CustomApproveTest extends AppTest {

	@Test
	public void theListShowsThePendingApplicationsPageByPage() {
		BaseActivity a = openList("客户审批");
		// The first page shows 20 of the pending applications.
		assertEquals(20, a.adapter.getCount());
		assertEquals("客户1号药店", text(row(a, 0), R.id.textView_customername));
		more(a);
		// Loading the next page shows no message and brings the count to 23, the whole pending
		// set.
		assertEquals("", message(a));
		assertEquals(23, a.adapter.getCount());
		// KH0900 is not among the listed rows even after the last page.
		assertFalse(column(a, "customassid").contains("KH0900"));
	}

	@Test
	public void agreeingOneRecordsItAndDropsItsRow() throws Exception {
		BaseActivity a = openList("客户审批");
		editActivity e = openRow(a, 1, editActivity.class);
		assertEquals("客户2号药店", text(e.getWindow().getDecorView(), R.id.TV_customername));
		decide(a, e, R.id.agree, "确定同意?", "审批成功!");
		assertEquals("1", db("select checkflag from dw_customer_ass where assid = 'CA0002'"));
		assertEquals("张经理", db("select checkman from dw_customer_ass where assid = 'CA0002'"));
		assertFalse(column(a, "assid").contains("CA0002"));
		// One row fewer than the first page's 20.
		assertEquals(19, a.adapter.getCount());
	}

	@Test
	public void anAgreeAnsweredAfterTheScreenTurnedIsShownThere() throws Exception {
		BaseActivity a = openList("客户审批");
		ActivityController<editActivity> c = openRowController(a, 1, editActivity.class);
		decideAfterTurn(c, R.id.agree, "确定同意?", "审批成功!");
	}

	@Test
	public void anApplicationDecidedMeanwhileIsRefused() throws Exception {
		BaseActivity a = openList("客户审批");
		editActivity e = openRow(a, 0, editActivity.class);
		// The application is decided directly in the database after its edit screen opened, so the
		// screen still shows it as pending.
		server.db().createStatement().executeUpdate("update dw_customer_ass set checkflag = '2' where assid = 'CA0001'");
		tap(e, R.id.disagree);
		ok("确定不同意?");
		ok("单据CA0001已审批或不存在");
		// The refused decision keeps the edit screen open and leaves checkflag at the value set
		// above.
		assertFalse(e.isFinishing());
		assertEquals("2", db("select checkflag from dw_customer_ass where assid = 'CA0001'"));
	}

	@Test
	public void aBatchRefusesTheTwoChosenApplications() throws Exception {
		BaseActivity a = openList("客户审批");
		batchTwo(a, false, "确定不同意?", "审批成功!共处理2条");
		assertEquals("2", db("select count(*) from dw_customer_ass where checkflag = '2'"));
		// With the two chosen applications gone, CA0003 heads the list and 20 − 2 = 18 rows
		// remain.
		assertEquals("CA0003", column(a, "assid").get(0));
		assertEquals(18, a.adapter.getCount());
	}

	@Test
	public void aRefusedBatchAfterAnAgreedOneKeepsItsRows() throws Exception {
		BaseActivity a = openList("客户审批");
		// CA0003 is decided in the database beforehand, so the message names that id.
		batchAfterDecidedElsewhere(a, "update dw_customer_ass set checkflag = '2' where assid = 'CA0003'", "单据CA0003已审批或不存在");
		assertEquals("CA0003", column(a, "assid").get(0));
		// The list ends with the same first row and count as after the plain batch above.
		assertEquals(18, a.adapter.getCount());
	}

	@Test
	public void downloadWritesThePendingApplications() throws Exception {
		List<List<String>> s = xls(downloaded(openList("客户审批")));
		assertEquals("customassid", s.get(0).get(0));
		// 23 data rows after the header, the same total the paged list reaches.
		assertEquals(23, s.size() - 1);
		assertEquals("KH0001", s.get(1).get(0));
	}
}
