/*
 * Drives the stock history screen from start to finish. A keyword search lists two goods at
 * today's computed quantity. A second search keeps one item over a single day 400 days back. That
 * result is then downloaded and read back as a spreadsheet. Every step acts on the same screen, so
 * each assertion depends on the search just before it replacing the list.
 */
package com.pelrefen.Activity.func.iohistory;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class IohistoryTest extends AppTest {

	@Test
	public void searchByCodeOrNameAndDatesThenDownload() throws Exception {
		BaseActivity screen = (BaseActivity) open("库存历史");
		search(screen, "阿");
		assertEquals(2, rows(screen).size());
		assertEquals("A0001/阿莫西林胶囊/0.25g*24粒/广州白云山/盒", cell(screen, 0, R.id.textViewGoods));
		assertEquals("计算日期:" + LocalDate.now(), cell(screen, 0, R.id.textViewQtydate));
		assertEquals("数量:320.00", cell(screen, 0, R.id.textViewGoodsqty));

		// The start and end dates are the same day, so the export's first column must equal this
		// date's ISO text, and the quantity differs from today's 320.00.
		LocalDate old = LocalDate.now().minusDays(400);
		AlertDialog d = searchForm(screen);
		dates(d, old.getYear(), old.getMonthValue(), old.getDayOfMonth(), old.getYear(), old.getMonthValue(),
				old.getDayOfMonth());
		// The row's code is stored as A0001 but typed here in lower case, and the search still
		// matches it, so code matching ignores case.
		fields(d).get(0).setText("a0001");
		ok(d);
		loaded(screen);
		assertEquals(1, rows(screen).size());
		assertEquals("数量:500.00", cell(screen, 0, R.id.textViewGoodsqty));

		File f = download(screen, "sasettle");
		// Index 0 of each parsed line is qtydate and index 6 is stgoodsqty, following the order of
		// this column list.
		List<List<String>> lines = xls(f, "qtydate,opcode,goodsname,goodstype,prodarea,goodsunit,stgoodsqty");
		assertEquals(1, lines.size());
		assertEquals(old.toString(), lines.get(0).get(0));
		assertEquals("500.00", lines.get(0).get(6));
	}
}
