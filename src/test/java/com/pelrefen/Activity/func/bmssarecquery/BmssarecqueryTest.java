/*
 * Robolectric tests of the 销售回款单查询 module. A signed-in user searches, opens one receipt's lines,
 * agrees to one line, refuses the whole receipt and downloads the result. Each decision is checked
 * against the checkflag and checkman columns, and the download is read back as a spreadsheet. The
 * second test opens the receipt through a controller so that its screen can be recreated while a
 * decision is pending.
 */
package com.pelrefen.Activity.func.bmssarecquery;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BmssarecqueryTest extends AppTest {

	/** Taps the button, confirms, and waits for the answer's message. */
	private static String decide(Activity edit, int button) {
		edit.findViewById(button).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Waits until the latest dialog is titled 提示 and no longer asks 确定..., that is, until the
		// confirmation has been replaced by the answer.
		waitFor(() -> "提示".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
				&& !String.valueOf(message(ShadowAlertDialog.getLatestAlertDialog())).startsWith("确定"));
		return String.valueOf(message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void searchOpenLinesApproveAndRefuseAndDownload() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "销售回款单查询");

		search(q, 40, "", "003"); // salesman code through the fragment
		assertEquals(1, rows(q).size());
		assertEquals("SR0002", rows(q).get(0).get("sarecid"));

		search(q, 5, "阳光", "李业务"); // SR0003 of 30 days ago is left out
		List<Map<String, String>> rows = rows(q);
		assertEquals(1, rows.size());
		assertEquals("SR0001", rows.get(0).get("sarecid"));
		// With one receipt matched, the row total and the footer sum are the same 197.00.
		assertEquals("197.00", rows.get(0).get("total"));
		assertEquals("汇总合计:197.00", q.sumfieldsTV.getText().toString());

		ListView list = (ListView) q.findViewById(R.id.ListView01);
		// A short tap opens the receipt's lines in detailActivity; the long press further down
		// opens the receipt itself in editActivity.
		list.performItemClick(null, 0, 0);
		detailActivity d = started(main, detailActivity.class);
		loaded(d);
		assertEquals(2, rows(d).size());
		assertEquals("阿莫西林胶囊", rows(d).get(0).get("goodsname"));
		// The detail footer repeats the receipt total, so the two lines together sum to 197.00.
		assertEquals("汇总合计:197.00", d.sumfieldsTV.getText().toString());

		((ListView) d.findViewById(R.id.ListView01)).performItemClick(null, 0, 0);
		detailEditActivity line = started(d, detailEditActivity.class);
		assertEquals("SRD000101", ((TextView) line.findViewById(R.id.TV_sarecdtlid)).getText().toString());
		assertEquals("审批成功!", decide(line, R.id.agree));
		assertEquals("同意/admin", db("select checkflag || '/' || checkman from bms_sa_rec_dtl_query where sarecdtlid = 'SRD000101'"));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(line.isFinishing());
		// After agreeing, the line screen is finishing and reports result code 1.
		assertEquals(1, shadowOf(line).getResultCode());

		AdapterView.OnItemLongClickListener longPress = list.getOnItemLongClickListener();
		// The long-press listener is called directly with a null view on row 0 of the same list.
		longPress.onItemLongClick(list, null, 0, 0);
		editActivity receipt = started(main, editActivity.class);
		assertEquals("阳光大药房", ((TextView) receipt.findViewById(R.id.TV_customname)).getText().toString());
		assertEquals("审批成功!", decide(receipt, R.id.disagree));
		// This query reads the receipt header table, not the line table checked above.
		assertEquals("不同意/admin", db("select checkflag || '/' || checkman from bms_sa_rec_doc where sarecid = 'SR0001'"));

		List<List<String>> sheet = xls(downloaded(q));
		// Two rows, a header and SR0001, so the download holds only the receipt of the last
		// search.
		assertEquals(2, sheet.size());
		assertEquals("SR0001", sheet.get(1).get(0));
		assertEquals("按时回款", sheet.get(1).get(7));
	}

	@Test
	public void aDecisionAnsweredAfterTheScreenTurnedIsShownThere() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "销售回款单查询");
		search(q, 5, "阳光", "李业务");
		ListView list = (ListView) q.findViewById(R.id.ListView01);
		// Same long press as in the first test, but the edit screen is taken through an
		// ActivityController so it can be recreated.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ActivityController<editActivity> c = startedController(main, editActivity.class);
		decideAfterTurn(c, R.id.agree, "确定同意?", "审批成功!");
	}
}
