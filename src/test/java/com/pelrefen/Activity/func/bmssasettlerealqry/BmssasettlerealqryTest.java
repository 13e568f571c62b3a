/*
 * Tests the 结算查询 screen. It searches by customer and goods text and checks each row's cells and
 * the footer total, then downloads all rows. It tries to open the file with no reader installed,
 * and finally closes the screen's tab.
 */
package com.pelrefen.Activity.func.bmssasettlerealqry;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BmssasettlerealqryTest extends AppTest {

	@Test
	public void searchByCustomerAndGoodsShowsTheTotalDownloadsAndCloses() throws Exception {
		BaseActivity screen = (BaseActivity) open("结算查询");
		// The two texts are the customer and the goods conditions; each later search replaces the
		// rows of the one before.
		search(screen, "1001", "A0");
		assertEquals(1, rows(screen).size());
		assertEquals("(1001)", cell(screen, 0, R.id.textViewcustomopcode));
		assertEquals("A0001/阿莫西林胶囊/0.25g*24粒/广州白云山/盒", cell(screen, 0, R.id.textViewGoods));
		assertEquals("金额:1280.00", cell(screen, 0, R.id.textViewTotleline));
		assertEquals("合计金额:1280.00", screen.sumfieldsTV.getText().toString());

		search(screen, "广州", "blg");
		assertEquals("发票号:FP0001", cell(screen, 0, R.id.textViewInvno));
		// Empty conditions return all three rows; the 2780.00 footer sums them, the 1280.00 row
		// above being one.
		search(screen, "", "");
		assertEquals(3, rows(screen).size());
		assertEquals("合计金额:2780.00", screen.sumfieldsTV.getText().toString());

		File f = downloaded(screen);
		List<List<String>> lines = xls(f, "credate,customopcode,customname,opcode,goodsname,goodstype,prodarea,"
				+ "goodsunit,goodsqty,total_line,invno,unitprice,salername,salername,salesdeptname");
		// Three lines for three rows. Index 14 is salesdeptname, the last of the fifteen names
		// listed, where salername appears twice.
		assertEquals(3, lines.size());
		assertEquals("销售部", lines.get(0).get(14));

		// no app reads .xls: opening the file says so instead of crashing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(showing("提示", "下载完成!"));
		// The failed open ends in this message on the screen instead of an exception.
		assertEquals("没有找到阅读Excel文件的软件", message(screen));

		// Two tabs while the query screen is open; closing it leaves one and returns to layout1.
		assertEquals(2, MainActivity.mPelrefenTabHost.getTabWidget().getChildCount());
		screen.findViewById(R.id.ButtonClose).performClick();
		assertEquals(1, MainActivity.mPelrefenTabHost.getTabWidget().getChildCount());
		assertEquals("layout1", MainActivity.mPelrefenTabHost.getCurrentTabTag());
	}
}
