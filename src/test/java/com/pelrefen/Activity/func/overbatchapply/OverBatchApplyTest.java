/*
 * Covers the over-batch application approvals. The list shows the pending applications. Stopping
 * one from its edit screen writes checkflag 2 and drops its row, even when the answer arrives
 * after a recreate. A batch agree on two rows writes checkflag 1 for both. The download exports
 * the pending list.
 */
package com.pelrefen.Activity.func.overbatchapply;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class OverBatchApplyTest extends AppTest {

	@Test
	public void theListShowsThePendingApplications() {
		BaseActivity a = openList("超批量申请审批");
		assertEquals(Arrays.asList("OB0001", "OB0002", "OB0003"), column(a, "applyid"));
		assertEquals("布洛芬缓释胶囊", text(row(a, 1), R.id.textView_goodsname));
	}

	@Test
	public void stoppingOneRecordsItAndDropsItsRow() throws Exception {
		BaseActivity a = openList("超批量申请审批");
		editActivity e = openRow(a, 1, editActivity.class);
		assertEquals("OB0002", text(e.getWindow().getDecorView(), R.id.TV_obapplyid));
		// The helper taps the stop button, confirms the question and expects the success message
		// naming one processed record.
		decide(a, e, R.id.disagree, "确定终止?", "审批成功!共处理1条");
		// A stop stores checkflag 2, and the row leaves the list because only pending applications
		// are shown.
		assertEquals("2", db("select checkflag from zx_bms_su_overbatch_apply where applyid = 'OB0002'"));
		assertEquals(Arrays.asList("OB0001", "OB0003"), column(a, "applyid"));
	}

	@Test
	public void aStopAnsweredAfterTheScreenTurnedIsShownThere() throws Exception {
		BaseActivity a = openList("超批量申请审批");
		ActivityController<editActivity> c = openRowController(a, 1, editActivity.class);
		decideAfterTurn(c, R.id.disagree, "确定终止?", "审批成功!共处理1条");
	}

	@Test
	public void aBatchAgreesTheTwoChosenApplications() throws Exception {
		BaseActivity a = openList("超批量申请审批");
		// The two chosen rows are OB0001 and OB0002, so after agreeing only OB0003 remains listed.
		batchTwo(a, true, "确定同意?", "审批成功!共处理2条");
		// listagg joins the ids ordered by applyid, so the expected text is fixed regardless of
		// the order in which the rows were stored.
		assertEquals("OB0001,OB0002", db("select listagg(applyid, ',') within group (order by applyid)"
				+ " from zx_bms_su_overbatch_apply where checkflag = '1' and applyid like 'OB000%'"));
		assertEquals(Arrays.asList("OB0003"), column(a, "applyid"));
	}

	@Test
	public void downloadWritesThePendingApplications() throws Exception {
		List<List<String>> s = xls(downloaded(openList("超批量申请审批")));
		assertEquals("applyid", s.get(0).get(0));
		// Subtracting the header line leaves the three pending applications.
		assertEquals(3, s.size() - 1);
		// Column 21 of the first data line holds the unit.
		assertEquals("盒", s.get(1).get(21));
	}
}
