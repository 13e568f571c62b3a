/*
 * Checks the 回笼天数 screen. A search on a customer code fragment gives two rows and a search on a
 * name gives one. The download then holds only the last search's row.
 */
package com.pelrefen.Activity.func.recdaysquery;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class RecdaysqueryTest extends AppTest {

	@Test
	public void searchByCustomerCodeOrNameThenDownload() throws Exception {
		BaseActivity screen = (BaseActivity) open("回笼天数");
		// "100" matches two customers' codes, and row 0 is customer 1001.
		search(screen, "100");
		assertEquals(2, rows(screen).size());
		assertEquals("(1001)", cell(screen, 0, R.id.textViewcustomopcode));
		assertEquals("广州市第一人民医院", cell(screen, 0, R.id.textViewcustomer));
		assertEquals("回款金额:56000.00", cell(screen, 0, R.id.textViewRecmoney));
		assertEquals("实际天数:45", cell(screen, 0, R.id.textViewBilldays));
		assertEquals("即冲天数:30", cell(screen, 0, R.id.textViewImmedays));

		search(screen, "华山");
		assertEquals(1, rows(screen).size());
		assertEquals("王业务", cell(screen, 0, R.id.textViewEmployeename));

		// download runs after the 华山 search, so the file holds that single row, customer 2001. The
		// second argument to xls lists the expected columns.
		File f = download(screen, "recdays");
		List<List<String>> lines = xls(f, "customopcode,customname,employeename,custommemo,recmoney,billdays,immedays");
		assertEquals(1, lines.size());
		assertEquals("2001", lines.get(0).get(0));
	}
}
