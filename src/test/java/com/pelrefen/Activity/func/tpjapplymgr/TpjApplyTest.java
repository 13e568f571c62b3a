/*
 * Tests the special-price approval module. The list shows pending applications with customer and
 * goods text. Approving one stores the edited quantity, price and memo with the approver and drops
 * its row, and a decision answered after the edit screen turned is shown on the new screen. Input
 * that is no number is refused before anything is stored, and a batch refusal marks two
 * applications at once.
 */
package com.pelrefen.Activity.func.tpjapplymgr;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class TpjApplyTest extends AppTest {

	@Test
	public void theListShowsThePendingApplications() {
		BaseActivity a = openList("特价申请审批");
		assertEquals(Arrays.asList("TPJ0001", "TPJ0002", "TPJ0003"), column(a, "applyid"));
		View r = row(a, 0);
		assertEquals("客户:(C001)康乐大药房", text(r, R.id.tpjcustomer));
		assertEquals("货品:A001/阿莫西林胶囊/0.25g*24粒/广东", text(r, R.id.tpjgoods));
	}

	@Test
	public void agreeingOneRecordsTheEditedPriceAndDropsItsRow() throws Exception {
		BaseActivity a = openList("特价申请审批");
		editActivity e = openRow(a, 1, editActivity.class);
		// The applied price is shown on the edit screen before any approval figures are entered.
		assertEquals("16.50", text(e.getWindow().getDecorView(), R.id.tpjapplyunitprice));
		((EditText) e.findViewById(R.id.tpjapprovalqty)).setText("80");
		((EditText) e.findViewById(R.id.tpjapprovalunitprice)).setText("16.8");
		((EditText) e.findViewById(R.id.tpjapprovalmemo)).setText("按80盒");
		decide(a, e, R.id.tpjagree, "确定同意?", "审批成功!");
		// The stored row joins flag, quantity, price, memo and approver: flag 1 for agree, with 80
		// and 16.8 kept to two decimals.
		assertEquals("1|80.00|16.80|按80盒|张经理", db("select approvalflag || '|' || approvalqty || '|' || approvalunitprice"
				+ " || '|' || approvalmemo || '|' || approvalmanname from zx_bms_tpj_apply where applyid = 'TPJ0002'"));
		// Only the decided row leaves the list; the others keep their order.
		assertEquals(Arrays.asList("TPJ0001", "TPJ0003"), column(a, "applyid"));
	}

	@Test
	public void anAgreeAnsweredAfterTheScreenTurnedIsShownThere() throws Exception {
		BaseActivity a = openList("特价申请审批");
		ActivityController<editActivity> c = openRowController(a, 0, editActivity.class);
		((EditText) c.get().findViewById(R.id.tpjapprovalqty)).setText("200");
		((EditText) c.get().findViewById(R.id.tpjapprovalunitprice)).setText("11.8");
		decideAfterTurn(c, R.id.tpjagree, "确定同意?", "审批成功!");
	}

	@Test
	public void aQuantityOrPriceThatIsNoNumberIsRefused() throws Exception {
		editActivity e = openRow(openList("特价申请审批"), 0, editActivity.class);
		((EditText) e.findViewById(R.id.tpjapprovalqty)).setText(".");
		tap(e, R.id.tpjagree);
		ok("确定同意?");
		ok("审批数量不能为空或小于等于0");
		((EditText) e.findViewById(R.id.tpjapprovalqty)).setText("5");
		((EditText) e.findViewById(R.id.tpjapprovalunitprice)).setText(".");
		tap(e, R.id.tpjdisagree);
		ok("确定不同意?");
		ok("审批价格不能为空或小于等于0");
		// Both refusals left the application undecided, flag 0.
		assertEquals("0", db("select approvalflag from zx_bms_tpj_apply where applyid = 'TPJ0001'"));
	}

	@Test
	public void aBatchRefusesTheTwoChosenApplicationsAtTheirAppliedPrice() throws Exception {
		BaseActivity a = openList("特价申请审批");
		// Refusing in a batch sets flag 2 on both chosen rows, whose stored quantities are 200.00
		// and 100.00 by id.
		batchTwo(a, false, "确定不同意?", "审批成功!");
		assertEquals("TPJ0001:200.00,TPJ0002:100.00", db("select listagg(applyid || ':' || approvalqty, ',')"
				+ " within group (order by applyid) from zx_bms_tpj_apply where approvalflag = '2'"));
		assertEquals(Arrays.asList("TPJ0003"), column(a, "applyid"));
	}
}
