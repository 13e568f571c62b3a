/*
 * Tests the product approval list against the test server's dw_product_ass table. It covers the
 * pending list, a single refusal from a row's edit screen, and a refusal whose answer arrives
 * after that screen is recreated. It also covers a two-row batch agreement, a batch that meets a
 * decision made elsewhere, and the spreadsheet download. Each test opens the list itself through
 * the shared Screens helpers.
 */
package com.pelrefen.Activity.func.productapprove;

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

public class ProductApproveTest extends AppTest {

	@Test
	public void theListShowsThePendingApplications() {
		BaseActivity a = openList("商品审批");
		// The list holds exactly the three pending applications in assid order. Later tests rely
		// on PA0003 being at position 2.
		assertEquals(Arrays.asList("PA0001", "PA0002", "PA0003"), column(a, "assid"));
		assertEquals("阿莫西林胶囊", text(row(a, 0), R.id.textView_pname));
	}

	@Test
	public void refusingOneRecordsItAndDropsItsRow() throws Exception {
		BaseActivity a = openList("商品审批");
		// Position 2 is PA0003, so the edit screen shows that application's product name.
		editActivity e = openRow(a, 2, editActivity.class);
		assertEquals("板蓝根颗粒", text(e.getWindow().getDecorView(), R.id.TV_pname));
		decide(a, e, R.id.disagree, "确定不同意?", "审批成功!");
		// A refusal is stored as checkflag '2'.
		assertEquals("2", db("select checkflag from dw_product_ass where assid = 'PA0003'"));
		assertEquals(Arrays.asList("PA0001", "PA0002"), column(a, "assid"));
	}

	@Test
	public void aRefusalAnsweredAfterTheScreenTurnedIsShownThere() throws Exception {
		BaseActivity a = openList("商品审批");
		ActivityController<editActivity> c = openRowController(a, 2, editActivity.class);
		// The controller lets the helper recreate the edit screen between the confirmation and the
		// server's answer. The success message must still be shown.
		decideAfterTurn(c, R.id.disagree, "确定不同意?", "审批成功!");
	}

	@Test
	public void aBatchAgreesTheTwoChosenApplications() throws Exception {
		BaseActivity a = openList("商品审批");
		batchTwo(a, true, "确定同意?", "审批成功!共处理2条");
		// Agreed rows carry checkflag '1'. listagg orders the ids, so the result does not depend
		// on which row was updated first.
		assertEquals("PA0001,PA0002", db("select listagg(assid, ',') within group (order by assid)"
				+ " from dw_product_ass where checkflag = '1'"));
		assertEquals(Arrays.asList("PA0003"), column(a, "assid"));
	}

	@Test
	public void aRefusedBatchAfterAnAgreedOneKeepsItsRow() throws Exception {
		BaseActivity a = openList("商品审批");
		// The direct update decides PA0003 before the batch runs. The batch answer then names
		// PA0003 as already decided or missing, and its row stays in the list.
		batchAfterDecidedElsewhere(a, "update dw_product_ass set checkflag = '2' where assid = 'PA0003'", "单据PA0003已审批或不存在");
		assertEquals(Arrays.asList("PA0003"), column(a, "assid"));
	}

	@Test
	public void downloadWritesThePendingApplications() throws Exception {
		List<List<String>> s = xls(downloaded(openList("商品审批")));
		assertEquals("uproductassid", s.get(0).get(0));
		// One header row plus three data rows. Row 3 is PA0003, with the product name in column 1.
		assertEquals(3, s.size() - 1);
		assertEquals("板蓝根颗粒", s.get(3).get(1));
	}
}
