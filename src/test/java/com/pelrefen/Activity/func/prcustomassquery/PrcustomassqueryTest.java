/*
 * Covers customer agreement-price approvals, both in batch mode on the list and one by one from
 * the edit screen. Agreeing stores status 2, disagreeing 3 and stopping 4. A stop is refused for a
 * record already in the workflow, which keeps status 1. A stubbed server that answers with a
 * non-JSON page makes every action show an alert and keep its rows and statuses. Another test
 * finishes an agree after the edit screen has been recreated.
 */
package com.pelrefen.Activity.func.prcustomassquery;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PrcustomassqueryTest extends AppTest {

	private String state(String id) throws Exception {
		// Reads the stored status of one application, keyed by its netprid.
		return db("select assstatus from bms_pr_custom_ass_doc where netprid = ?", id);
	}

	/** The server's calls answered by a maintenance page that is not JSON. */
	private static BAMethod down() throws Exception {
		// The page is saved under the servlet's name in the served folder, so any call made
		// through the returned BAMethod gets text that does not parse as JSON.
		Files.write(new File(files, "bacreatorServlet").toPath(), "系统维护中".getBytes("UTF-8"));
		return new BAMethod("com.ebig.wf.PrCustomUtil", "", server.filesUrl());
	}

	@Test
	public void batchAgreeRefuseAndStopAreRecorded() throws Exception {
		BaseActivity screen = openList("客户协议价审批");
		assertEquals(6, rows(screen).size());
		// This switches the list into batch mode; after it, tapping a row selects it rather than
		// opening it.
		tap(screen, R.id.doBatch);

		tapRow(screen, 0);
		tapRow(screen, 3);
		tap(screen, R.id.batchAgree);
		ok("确定同意?");
		// A second confirmation names each chosen record whose price is below cost before the
		// agree goes ahead.
		ok("记录NP004协议价低于成本价\n确定同意?");
		ok("已同意2条申请");
		assertEquals(Arrays.asList("NP002", "NP003", "NP005", "NP007"), column(screen, "netprid"));

		tapRow(screen, 0);
		tap(screen, R.id.batchDisagree);
		ok("确定不同意?");
		ok("已不同意1条申请");

		tapRow(screen, 0);
		tapRow(screen, 1);
		tapRow(screen, 2);
		tap(screen, R.id.batchStop);
		// Every selected record that needs a warning gets its own line, and a blank line separates
		// the warnings from the question.
		ok("记录NP003已经在审批流程中,不允许终止\n记录NP007已经在协议价管理存在,将会覆盖协议价管理当中的记录\n\n确定终止?");
		ok("终止成功");
		assertEquals(Collections.emptyList(), column(screen, "netprid"));

		// NP001 and NP004 were agreed (2), NP002 disagreed (3), and NP005 and NP007 stopped (4),
		// while NP003 keeps 1 because it was already in the workflow.
		assertEquals(Arrays.asList("2", "3", "1", "2", "4", "4"), Arrays.asList(state("NP001"), state("NP002"),
				state("NP003"), state("NP004"), state("NP005"), state("NP007")));
	}

	@Test
	public void aFailedBatchIsShownAndKeepsItsRows() throws Exception {
		queryActivity screen = (queryActivity) openList("客户协议价审批");
		tap(screen, R.id.doBatch);
		tapRow(screen, 0);
		tap(screen, R.id.batchDisagree);
		ok("确定不同意?");
		ok("已不同意1条申请");
		// Swapping the screen's ba points every later action at the failing stub, while the
		// earlier disagree on NP001 has already gone through.
		screen.ba = down();
		tapRow(screen, 0);
		tap(screen, R.id.batchAgree);
		ok("确定同意?");
		ok(alert());
		tap(screen, R.id.batchDisagree);
		ok("确定不同意?");
		ok(alert());
		assertEquals(Arrays.asList("NP002", "NP003", "NP004", "NP005", "NP007"), column(screen, "netprid"));
		// NP002 was selected for both failed actions, yet its status is still 1, so a failure
		// changes nothing on the server side.
		assertEquals("1", state("NP002"));
	}

	@Test
	public void aFailedAgreeFromTheEditScreenIsShown() throws Exception {
		editActivity e = openRow(openList("客户协议价审批"), 0, editActivity.class);
		e.ba = down();
		tap(e, R.id.agree);
		ok("确定同意?");
		ok(alert());
		// After a failed agree the edit screen stays open, so the user can try again.
		assertFalse(e.isFinishing());
	}

	@Test
	public void anAgreeAnsweredAfterTheScreenTurnedIsShownThere() throws Exception {
		BaseActivity a = openList("客户协议价审批");
		ActivityController<editActivity> c = openRowController(a, 0, editActivity.class);
		decideAfterTurn(c, R.id.agree, "确定同意?", "已同意1条申请");
	}

	@Test
	public void oneByOneFromTheEditScreen() throws Exception {
		BaseActivity screen = openList("客户协议价审批");
		assertEquals(6, rows(screen).size());
		editActivity e = openRow(screen, 0, editActivity.class);
		tap(e, R.id.agree);
		ok("确定同意?");
		ok("已同意1条申请");
		returnResult(screen, e);

		e = openRow(screen, 0, editActivity.class);
		tap(e, R.id.disagree);
		ok("确定不同意?");
		ok("已不同意1条申请");
		returnResult(screen, e);

		e = openRow(screen, 2, editActivity.class);
		tap(e, R.id.stop);
		// With no warnings for this record, the question is preceded only by the separating
		// newline.
		ok("\n确定终止?");
		ok("终止成功");
		returnResult(screen, e);

		// After NP001 and NP002 leave, position 2 is NP005, which the stop removes, leaving NP003,
		// NP004 and NP007.
		assertEquals(Arrays.asList("NP003", "NP004", "NP007"), column(screen, "netprid"));
		assertEquals(Arrays.asList("2", "3", "4"), Arrays.asList(state("NP001"), state("NP002"), state("NP005")));
	}
}
