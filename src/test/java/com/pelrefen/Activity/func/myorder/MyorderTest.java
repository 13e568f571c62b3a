/*
 * Covers the sales order query and its order-lines screen. A search fills the list and the amount
 * total, and tapping a row starts the lines screen with that order's id. Both screens export
 * spreadsheets, and with no viewer installed they report this instead of crashing. Seeded rows
 * push both lists past one page to check paging. A download held across a recreate must report on
 * the new lines screen.
 */
package com.pelrefen.Activity.func.myorder;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MyorderTest extends AppTest {

	@Test
	public void searchOpenAnOrderAndDownload() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "我的订单");

		search(q, 40, "", "am"); // goods by pinyin, through the fragment
		assertEquals(2, rows(q).size());
		// 811.00 is the amount total of the two orders that the pinyin goods search matched.
		assertEquals("金额合计:811.00", q.sumfieldsTV.getText().toString());

		search(q, 5, "1001", ""); // customer code; SO0003 of 30 days ago is left out
		List<Map<String, String>> rows = rows(q);
		assertEquals(1, rows.size());
		assertEquals("阳光大药房", rows.get(0).get("customer"));
		// The processing status is one label followed by one step per line, joined with newline
		// characters.
		assertEquals("订单处理情况:\n已审核\n已分配\n待出库", rows.get(0).get("sowmsstatus"));
		assertEquals("金额合计:215.00", q.sumfieldsTV.getText().toString());

		((ListView) q.findViewById(R.id.ListView01)).performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("SO0001", open.getStringExtra("salesid"));
		// The lines screen is built from the captured intent, and its rows load in the background,
		// so the test waits until two are present.
		detailActivity d = build(detailActivity.class, open);
		waitFor(() -> rows(d).size() == 2);
		assertEquals("(A001)阿莫西林胶囊", rows(d).get(0).get("goods"));
		assertEquals("数量:5.00  实配数量:4.00", rows(d).get(1).get("goodsqtys"));

		List<List<String>> sheet = xls(downloaded(q));
		assertEquals(Arrays.asList("credate", "salesid", "customopcode", "customname", "total", "targetpostname",
				"completed"), sheet.get(0));
		// The sheet is the header plus one order, matching the single row of the last search, so
		// the export follows the current search and not the first one.
		assertEquals(2, sheet.size());
		assertEquals("SO0001", sheet.get(1).get(1));

		// no app reads .xls: opening the file says so instead of crashing, here and in the lines
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(showing(null, "下载完成!"));
		assertEquals("没有找到阅读Excel文件的软件", message(q));
		d.download();
		ok(dialog(null, "下载完成!"));
		assertEquals("没有找到阅读Excel文件的软件", message(d));
	}

	@Test
	public void moreBringsTheNextOrdersAndLinesOncePerPage() throws Exception {
		try (Statement st = server.db().createStatement()) {
			// system_range(1, 21) yields 21 rows, so this adds orders ST1 to ST21 for customer
			// 9009, one more than a page holds.
			st.execute("insert into scm_sa_doc select 'ST' || n, current_date, 'C009', '9009', '测试诊所', '测试诊所药房',"
					+ " '杭州市', current_date, '未完成', '已审核' from system_range(1, 21) r(n)");
		}
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "我的订单");
		search(q, 5, "9009", "");
		// 20 rows is one full page; after moreTwice the list holds exactly 21, so a repeated tap
		// neither loads the last order twice nor skips it.
		assertEquals(20, rows(q).size());
		moreTwice(q);
		assertEquals(21, rows(q).size());

		detailActivity d = build(detailActivity.class, new Intent(main, detailActivity.class).putExtra("salesid", "SO0004"));
		loaded(d);
		// SO0004's seeded lines also span a page: 20 come first, and 3 more follow after
		// moreTwice, for 23.
		assertEquals(20, rows(d).size());
		moreTwice(d);
		assertEquals(23, rows(d).size());
	}

	@Test
	public void aDownloadEndingAfterTheLinesScreenTurnedIsShownThere() {
		MainActivity main = signIn("admin", "admin123");
		ActivityController<detailActivity> c = Robolectric.buildActivity(detailActivity.class,
				new Intent(main, detailActivity.class).putExtra("salesid", "SO0001")).setup();
		loaded(c.get());
		// The returned latch holds background work until it is counted down, so the download
		// finishes only after recreate and must report on the new instance that c.get() returns.
		CountDownLatch turned = holdTasks();
		c.get().download();
		c.recreate();
		turned.countDown();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(dialog("提示", "下载完成!"));
		assertEquals("没有找到阅读Excel文件的软件", message(c.get()));
	}
}
