package com.pelrefen.Activity.func.customcreditass;

import static com.pelrefen.Activity.func.customcreditass.Approvals.click;
import static com.pelrefen.Activity.func.customcreditass.Approvals.column;
import static com.pelrefen.Activity.func.customcreditass.Approvals.editor;
import static com.pelrefen.Activity.func.customcreditass.Approvals.ok;
import static com.pelrefen.Activity.func.customcreditass.Approvals.open;
import static com.pelrefen.Activity.func.customcreditass.Approvals.returnResult;
import static com.pelrefen.Activity.func.customcreditass.Approvals.tapRow;
import static com.pelrefen.Activity.func.customcreditass.Approvals.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.Test;

public class CustomcreditassTest extends AppTest {

	private String state(String id) throws Exception {
		return value(server.db(), "select assstatus from customer_credit_ass_doc where ccassid = ?", id);
	}

	@Test
	public void batchAgreeRefuseAndStopAreRecordedAndLeaveTheList() throws Exception {
		BaseActivity screen = open(server, "客户信用审批", 4);
		assertEquals(Arrays.asList("CC001", "CC002", "CC003", "CC004"), column(screen, "bmsccassid"));
		click(screen, R.id.doBatch);

		tapRow(screen, 0);
		click(screen, R.id.batchAgree);
		AlertDialog d = ok(ok(null, "确定同意?"), "已同意1条申请");
		tapRow(screen, 0);
		click(screen, R.id.batchDisagree);
		d = ok(ok(d, "确定不同意?"), "已不同意1条申请");
		tapRow(screen, 0);
		click(screen, R.id.batchStop);
		ok(ok(d, "确定终止?"), "已终止1条申请");

		assertEquals(Arrays.asList("CC004"), column(screen, "bmsccassid"));
		assertEquals("2", state("CC001"));
		assertEquals("3", state("CC002"));
		assertEquals("4", state("CC003"));
		assertEquals("1", state("CC004"));
	}

	@Test
	public void oneIsAgreedWithNewCreditAndAnotherRefused() throws Exception {
		BaseActivity screen = open(server, "客户信用审批", 4);
		tapRow(screen, 0);
		editActivity e = editor(screen, editActivity.class);
		EditText credit = (EditText) e.findViewById(R.id.ET_newcredit);
		assertEquals("80000.00", credit.getText().toString());
		credit.setText("90000");
		((EditText) e.findViewById(R.id.ET_newcreditdays)).setText("60");
		click(e, R.id.agree);
		AlertDialog d = ok(ok(null, "确定同意?"), "审批成功!");
		assertTrue(e.isFinishing());
		returnResult(screen, e);
		assertEquals(Arrays.asList("CC002", "CC003", "CC004"), column(screen, "bmsccassid"));
		assertEquals("90000.00|60|2|admin", value(server.db(), "select newcredit || '|' || newcreditdays || '|' || assstatus"
				+ " || '|' || checkman from customer_credit_ass_doc where ccassid = ?", "CC001"));

		tapRow(screen, 0);
		e = editor(screen, editActivity.class);
		click(e, R.id.disagree);
		ok(ok(d, "确定不同意?"), "审批成功!");
		returnResult(screen, e);
		assertEquals(Arrays.asList("CC003", "CC004"), column(screen, "bmsccassid"));
		assertEquals("3", state("CC002"));
		assertEquals("手机审批-不同意", value(server.db(),
				"select checkmemo from customer_credit_ass_doc where ccassid = ?", "CC002"));
	}

	@Test
	public void bothListsDownload() throws Exception {
		BaseActivity screen = open(server, "客户信用审批", 4);
		HSSFSheet sheet = Approvals.download(screen);
		assertEquals("bmsccassid", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals(20, sheet.getRow(0).getLastCellNum());
		assertEquals(4, sheet.getLastRowNum());
		assertEquals("CC004", sheet.getRow(4).getCell(0).getStringCellValue());

		BaseActivity pr = open(server, (MainActivity) screen.getParent(), "客户协议价审批", 5);
		sheet = Approvals.download(pr);
		assertEquals("netprid", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals(16, sheet.getRow(0).getLastCellNum());
		assertEquals(5, sheet.getLastRowNum());
		assertEquals("NP005", sheet.getRow(5).getCell(0).getStringCellValue());
	}
}
