package com.pelrefen.Activity.func.prcustomassquery;

import static com.pelrefen.Activity.func.customcreditass.Approvals.click;
import static com.pelrefen.Activity.func.customcreditass.Approvals.column;
import static com.pelrefen.Activity.func.customcreditass.Approvals.editor;
import static com.pelrefen.Activity.func.customcreditass.Approvals.ok;
import static com.pelrefen.Activity.func.customcreditass.Approvals.open;
import static com.pelrefen.Activity.func.customcreditass.Approvals.returnResult;
import static com.pelrefen.Activity.func.customcreditass.Approvals.tapRow;
import static com.pelrefen.Activity.func.customcreditass.Approvals.value;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PrcustomassqueryTest extends AppTest {

	private String state(String id) throws Exception {
		return value(server.db(), "select assstatus from bms_pr_custom_ass_doc where netprid = ?", id);
	}

	@Test
	public void batchAgreeRefuseAndStopAreRecorded() throws Exception {
		BaseActivity screen = open(server, "客户协议价审批", 5);
		click(screen, R.id.doBatch);

		tapRow(screen, 0);
		tapRow(screen, 3);
		click(screen, R.id.batchAgree);
		AlertDialog d = ok(ok(null, "确定同意?"), "记录NP004协议价低于成本价\n确定同意?");
		d = ok(d, "已同意2条申请");
		assertEquals(Arrays.asList("NP002", "NP003", "NP005"), column(screen, "netprid"));

		tapRow(screen, 0);
		click(screen, R.id.batchDisagree);
		d = ok(ok(d, "确定不同意?"), "已不同意1条申请");

		tapRow(screen, 0);
		tapRow(screen, 1);
		click(screen, R.id.batchStop);
		ok(ok(d, "记录NP003已经在审批流程中,不允许终止\n\n确定终止?"), "终止成功");
		assertEquals(Collections.emptyList(), column(screen, "netprid"));

		assertEquals(Arrays.asList("2", "3", "1", "2", "4"),
				Arrays.asList(state("NP001"), state("NP002"), state("NP003"), state("NP004"), state("NP005")));
	}

	@Test
	public void oneByOneFromTheEditScreen() throws Exception {
		BaseActivity screen = open(server, "客户协议价审批", 5);
		tapRow(screen, 0);
		editActivity e = editor(screen, editActivity.class);
		click(e, R.id.agree);
		AlertDialog d = ok(ok(null, "确定同意?"), "已同意1条申请");
		returnResult(screen, e);

		tapRow(screen, 0);
		e = editor(screen, editActivity.class);
		click(e, R.id.disagree);
		d = ok(ok(d, "确定不同意?"), "已不同意1条申请");
		returnResult(screen, e);

		tapRow(screen, 2);
		e = editor(screen, editActivity.class);
		click(e, R.id.stop);
		ok(ok(d, "\n确定终止?"), "终止成功");
		returnResult(screen, e);

		assertEquals(Arrays.asList("NP003", "NP004"), column(screen, "netprid"));
		assertEquals(Arrays.asList("2", "3", "4"), Arrays.asList(state("NP001"), state("NP002"), state("NP005")));
	}
}
