/*
 * Covers the vendor approval module. It checks the pending list, agreeing one from its edit screen
 * and refusing two in a batch. A batch meets a row already decided elsewhere, the list downloads
 * as a spreadsheet, and answers arrive after a screen was recreated. Decisions are checked both by
 * the database flag (1 agree, 2 refuse) and by the rows left in the list.
 */
package com.pelrefen.Activity.func.venderapprove;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class VenderApproveTest extends AppTest {

	@Test
	public void theListShowsThePendingApplications() {
		BaseActivity a = openList("供应商审批");
		assertEquals(Arrays.asList("VA0001", "VA0002", "VA0003"), column(a, "assid"));
		assertEquals("康达医药有限公司", text(row(a, 0), R.id.textView_vendername));
	}

	@Test
	public void agreeingOneRecordsItAndDropsItsRow() throws Exception {
		BaseActivity a = openList("供应商审批");
		editActivity e = openRow(a, 0, editActivity.class);
		assertEquals("GYS0001", text(e.getWindow().getDecorView(), R.id.TV_uvenderassid));
		decide(a, e, R.id.agree, "确定同意?", "审批成功!");
		assertEquals("1", db("select checkflag from dw_vender_ass where assid = 'VA0001'"));
		assertEquals(Arrays.asList("VA0002", "VA0003"), column(a, "assid"));
	}

	@Test
	public void aBatchRefusesTheTwoChosenApplications() throws Exception {
		BaseActivity a = openList("供应商审批");
		// The success message counts the handled rows, 2 here.
		batchTwo(a, false, "确定不同意?", "审批成功!共处理2条");
		assertEquals("VA0001,VA0002", db("select listagg(assid, ',') within group (order by assid)"
				+ " from dw_vender_ass where checkflag = '2'"));
		assertEquals(Arrays.asList("VA0003"), column(a, "assid"));
	}

	@Test
	public void aRefusedBatchAfterAnAgreedOneKeepsItsRow() throws Exception {
		BaseActivity a = openList("供应商审批");
		// The update decides VA0003 before the batch runs, so the batch must report it as already
		// decided or missing and leave its row in the list.
		batchAfterDecidedElsewhere(a, "update dw_vender_ass set checkflag = '2' where assid = 'VA0003'", "单据VA0003已审批或不存在");
		assertEquals(Arrays.asList("VA0003"), column(a, "assid"));
	}

	@Test
	public void downloadWritesThePendingApplications() throws Exception {
		BaseActivity a = openList("供应商审批");
		List<List<String>> s = xls(downloaded(a));
		assertEquals("uvenderassid", s.get(0).get(0));
		// Row 0 is the header, leaving the three pending applications; column 0 is uvenderassid.
		assertEquals(3, s.size() - 1);
		assertEquals("GYS0002", s.get(2).get(0));

		// no app reads .xls: opening the file says so instead of crashing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(dialog("提示", "下载完成!"));
		assertEquals("没有找到阅读Excel文件的软件", message(a));

		// a download ending after the list was recreated closes the spinner and asks there
		ActivityController<queryActivity> c = Robolectric.buildActivity(queryActivity.class).setup();
		loaded(c.get());
		// With background work held, the download finishes only after the recreate, so its prompt
		// must belong to the new list screen.
		CountDownLatch hold = holdTasks();
		tap(c.get(), R.id.ButtonDownload);
		c.recreate();
		hold.countDown();
		assertEquals(c.get(), owner(dialog("提示", "下载完成!")));
	}

	@Test
	public void decisionsAnsweredAfterTheScreenTurnedAreShownThere() throws Exception {
		BaseActivity a = openList("供应商审批");
		ActivityController<editActivity> e = openRowController(a, 0, editActivity.class);
		decideAfterTurn(e, R.id.agree, "确定同意?", "审批成功!");

		// the list on its own: a batch answered after the list was recreated drops the rows there
		ActivityController<queryActivity> c = Robolectric.buildActivity(queryActivity.class).setup();
		loaded(c.get());
		// The row agreed above is gone from a freshly loaded list.
		assertEquals(Arrays.asList("VA0002", "VA0003"), column(c.get(), "assid"));
		// Batch mode is switched on and the first row chosen before the refusal.
		tap(c.get(), R.id.doBatch);
		tapRow(c.get(), 0);
		CountDownLatch hold = holdTasks();
		tap(c.get(), R.id.batchDisagree);
		ok("确定不同意?");
		// The recreate falls between confirming and the server's answer, so the result and the
		// dropped row must reach the new screen; one row was handled.
		c.recreate();
		hold.countDown();
		ok("审批成功!共处理1条");
		assertEquals(Arrays.asList("VA0003"), column(c.get(), "assid"));
	}
}
