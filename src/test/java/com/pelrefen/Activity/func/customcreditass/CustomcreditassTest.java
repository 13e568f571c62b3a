/*
 * Tests the 客户信用审批 module. Batch agree, refuse and stop are each applied to the top row, and
 * per-application agree and refuse are done with an edited credit. Failed server answers must keep
 * the chosen rows. A decision can be answered after the screen was recreated, a bad credit value
 * is refused, and the downloads of this list and the 客户协议价审批 list are checked. Results are checked
 * through assstatus and the other columns of customer_credit_ass_doc.
 */
package com.pelrefen.Activity.func.customcreditass;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CustomcreditassTest extends AppTest {

	/**
	 * Reads assstatus of one application, with the id passed as a query parameter.
	 */
	private String state(String id) throws Exception {
		return db("select assstatus from customer_credit_ass_doc where ccassid = ?", id);
	}

	@Test
	public void batchAgreeRefuseAndStopAreRecordedAndLeaveTheList() throws Exception {
		BaseActivity screen = openList("客户信用审批");
		assertEquals(4, rows(screen).size());
		assertEquals(Arrays.asList("CC001", "CC002", "CC003", "CC004"), column(screen, "bmsccassid"));
		// Batch mode is turned on once; each batch below acts on the row tapped at position 0.
		tap(screen, R.id.doBatch);

		tapRow(screen, 0);
		tap(screen, R.id.batchAgree);
		ok("确定同意?");
		ok("已同意1条申请");
		// Position 0 is tapped again because the decided row has left the list and the next
		// application moved up.
		tapRow(screen, 0);
		tap(screen, R.id.batchDisagree);
		ok("确定不同意?");
		ok("已不同意1条申请");
		tapRow(screen, 0);
		tap(screen, R.id.batchStop);
		ok("确定终止?");
		ok("已终止1条申请");

		assertEquals(Arrays.asList("CC004"), column(screen, "bmsccassid"));
		// Stored status per action: agree 2, refuse 3, stop 4; CC004 was never chosen and stays 1.
		assertEquals("2", state("CC001"));
		assertEquals("3", state("CC002"));
		assertEquals("4", state("CC003"));
		assertEquals("1", state("CC004"));
	}

	@Test
	public void oneIsAgreedWithNewCreditAndAnotherRefused() throws Exception {
		BaseActivity screen = openList("客户信用审批");
		assertEquals(4, rows(screen).size());
		editActivity e = openRow(screen, 0, editActivity.class);
		EditText credit = (EditText) e.findViewById(R.id.ET_newcredit);
		// The form starts with 80000.00 before the test changes it to 90000.
		assertEquals("80000.00", credit.getText().toString());
		credit.setText("90000");
		((EditText) e.findViewById(R.id.ET_newcreditdays)).setText("60");
		tap(e, R.id.agree);
		ok("确定同意?");
		ok("审批成功!");
		assertTrue(e.isFinishing());
		returnResult(screen, e);
		assertEquals(Arrays.asList("CC002", "CC003", "CC004"), column(screen, "bmsccassid"));
		// 90000 is stored as 90000.00, together with the new days, status 2 and admin as checkman.
		assertEquals("90000.00|60|2|admin", db("select newcredit || '|' || newcreditdays || '|' || assstatus"
				+ " || '|' || checkman from customer_credit_ass_doc where ccassid = ?", "CC001"));

		e = openRow(screen, 0, editActivity.class);
		tap(e, R.id.disagree);
		ok("确定不同意?");
		ok("审批成功!");
		returnResult(screen, e);
		assertEquals(Arrays.asList("CC003", "CC004"), column(screen, "bmsccassid"));
		assertEquals("3", state("CC002"));
		// The refusal fills checkmemo with a fixed text although no memo was entered.
		assertEquals("手机审批-不同意", db("select checkmemo from customer_credit_ass_doc where ccassid = ?", "CC002"));
	}

	@Test
	public void aFailedCommitLeavesTheChosenRows() throws Exception {
		queryActivity screen = (queryActivity) openList("客户信用审批");
		tap(screen, R.id.doBatch);
		tapRow(screen, 0);
		tap(screen, R.id.batchAgree);
		ok("确定同意?");
		ok("已同意1条申请");
		File answer = new File(files, "bacreatorServlet");
		// The next answer under files is plain text, not JSON, so the stop that follows fails.
		Files.write(answer.toPath(), "系统维护中".getBytes("UTF-8"));
		screen.ba = new BAMethod("com.ebig.wf.CustomCreditUtil", "", server.filesUrl());
		tapRow(screen, 0);
		tap(screen, R.id.batchStop);
		ok("确定终止?");
		ok(alert());
		// The failed stop leaves CC002 to CC004 in place; only CC001, agreed before the change, is
		// gone.
		assertEquals(Arrays.asList("CC002", "CC003", "CC004"), column(screen, "bmsccassid"));
		// Next the answer is JSON whose data is a plain string; the refusal fails the same way.
		Files.write(answer.toPath(), "{\"data\":\"维护中\"}".getBytes("UTF-8"));
		tap(screen, R.id.batchDisagree);
		ok("确定不同意?");
		ok(alert());
		assertEquals(Arrays.asList("CC002", "CC003", "CC004"), column(screen, "bmsccassid"));
		// CC002 keeps status 1, so neither failure changed the database.
		assertEquals("1", state("CC002"));
	}

	@Test
	public void anAgreeAnsweredAfterTheScreenTurnedIsShownThere() throws Exception {
		BaseActivity a = openList("客户信用审批");
		ActivityController<editActivity> c = openRowController(a, 0, editActivity.class);
		decideAfterTurn(c, R.id.agree, "确定同意?", "审批成功!");
	}

	@Test
	public void aRefusedCreditUpdateIsShownAndNothingIsDecided() throws Exception {
		BaseActivity screen = openList("客户信用审批");
		editActivity e = openRow(screen, 0, editActivity.class);
		((EditText) e.findViewById(R.id.ET_newcredit)).setText(".");
		// A lone dot is not a number, so the agreement fails.
		tap(e, R.id.agree);
		ok("确定同意?");
		String shown = alert();
		// The shown text starts with the conversion error, the application stays at status 1 and
		// the edit screen stays open.
		assertTrue(shown, shown.startsWith("Data conversion error"));
		ok(shown);
		assertFalse(e.isFinishing());
		assertEquals("1", state("CC001"));
	}

	@Test
	public void bothListsDownload() throws Exception {
		BaseActivity screen = openList("客户信用审批");
		assertEquals(4, rows(screen).size());
		List<List<String>> sheet = xls(downloaded(screen));
		assertEquals("bmsccassid", sheet.get(0).get(0));
		// The credit sheet has 20 columns and a header row, hence size minus 1 for 4 applications,
		// with CC004 on row 4.
		assertEquals(20, sheet.get(0).size());
		assertEquals(4, sheet.size() - 1);
		assertEquals("CC004", sheet.get(4).get(0));

		// The second module is opened from the same MainActivity, the parent of the credit screen.
		BaseActivity pr = (BaseActivity) openModule((MainActivity) screen.getParent(), "客户协议价审批");
		loaded(pr);
		assertEquals(6, rows(pr).size());
		sheet = xls(downloaded(pr));
		assertEquals("netprid", sheet.get(0).get(0));
		// The price sheet has 16 columns and 6 data rows, with NP007 last.
		assertEquals(16, sheet.get(0).size());
		assertEquals(6, sheet.size() - 1);
		assertEquals("NP007", sheet.get(6).get(0));
	}
}
