/*
 * Tests the 区组销售 screen. A search by area group shows rows and a footer sum, and the rows are
 * downloaded. Opening the file with no reader installed gives a message, and a group with no match
 * shows the screen's own message.
 */
package com.pelrefen.Activity.func.ebcustomareasales;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EbcustomareasalesTest extends AppTest {

	@Test
	public void searchByGroupShowsTheTotalInTheFooterDownloadsAndSaysWhenNothingMatches() throws Exception {
		BaseActivity screen = (BaseActivity) open("区组销售");
		search(screen, "华东");
		assertEquals(2, rows(screen).size());
		assertEquals("华东一区", cell(screen, 0, R.id.textView_ebcustommemo_sa));
		assertEquals("12500.50", cell(screen, 0, R.id.textView_total));
		// The footer sums both rows: 20800.50 − 12500.50 leaves 8300.00 for the second row.
		assertEquals("合计:20800.50", screen.sumfieldsTV.getText().toString());

		File f = downloaded(screen);
		// Two lines without a header, 华东二区 second, in the list's order.
		List<List<String>> lines = xls(f, "ebcustommemo_sa,total");
		assertEquals(2, lines.size());
		assertEquals("华东二区", lines.get(1).get(0));

		// no app reads .xls: opening the file says so instead of crashing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(showing("提示", "下载完成!"));
		assertEquals("没有找到阅读Excel文件的软件", message(screen));

		// a group that matches nothing gets the screen's own message, not an empty total
		search(screen, "西北");
		// No rows remain from the earlier search.
		assertEquals(0, rows(screen).size());
		assertEquals("没有查找到相关信息", message(screen));
	}
}
