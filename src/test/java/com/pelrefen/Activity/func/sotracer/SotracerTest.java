/*
 * Covers the order-tracking module. A search by customer and goods code finds one order with its
 * amount and address. Tapping it opens the detail screen for that order, whose lines arrive a page
 * of twenty at a time behind a trailing "更多..." row, and the download writes the order. A second
 * test seeds 21 orders to check that tapping more twice during a load runs only one extra query.
 */
package com.pelrefen.Activity.func.sotracer;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SotracerTest extends AppTest {

	@Test
	public void searchPageThroughAnOrdersLinesAndDownload() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "订单跟踪");

		search(q, 5, "仁和", "s0"); // customer name, goods code through the fragment
		List<Map<String, String>> rows = rows(q);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).get("credate").startsWith("订单日期:"));
		assertEquals("金额:5520.00", rows.get(0).get("total"));
		assertEquals("送货地址:杭州市上城区解放路20号", rows.get(0).get("address"));

		((ListView) q.findViewById(R.id.ListView01)).performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("SO0004", open.getStringExtra("salesid"));
		detailActivity d = build(detailActivity.class, open);
		TextView status = (TextView) d.findViewById(R.id.TextView01);
		waitFor(() -> "细单明细".equals(status.getText().toString()));
		// The first page shows 20 lines and a 21st row that loads more.
		assertEquals(21, rows(d).size());
		assertEquals("更多...", rows(d).get(20).get("goods"));
		assertEquals("(S001)一次性注射器1号", rows(d).get(0).get("goods"));

		ListView lines = (ListView) d.findViewById(R.id.ListView01);
		List<Runnable> held = new ArrayList<Runnable>();
		// Every new task is held in a list, so the next tap lands while the page load is still
		// pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		lines.performItemClick(null, 20, 20);
		lines.performItemClick(null, 19, 19); // the last line, tapped while the next page loads
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Only one task was held: the tap on the more row started the load, and the tap during the
		// load started none.
		assertEquals(1, held.size());
		held.get(0).run();
		// Once the held load runs, the more row gives way to the rest: 20 lines plus 3 make 23,
		// with no more row left.
		waitFor(() -> rows(d).size() == 23);
		assertEquals("(S020)一次性注射器20号", rows(d).get(19).get("goods"));
		assertEquals("(S023)一次性注射器23号", rows(d).get(22).get("goods"));
		assertEquals("数量:23.00  实配数量:23.00", rows(d).get(22).get("goodsqtys"));

		// The sheet has the header and the one found order; column 1 holds the order id and column
		// 5 the address.
		List<List<String>> sheet = xls(download(q, "sotracer"));
		assertEquals(2, sheet.size());
		assertEquals("SO0004", sheet.get(1).get(1));
		assertTrue(sheet.get(1).get(5).startsWith("杭州市上城区"));
	}

	@Test
	public void aSecondTapOnMoreWhileThePageLoadsStartsNoSecondQuery() throws Exception {
		// 21 orders for customer code 9009 are one more than the first page shows, so one further
		// load brings the last.
		try (Statement st = server.db().createStatement()) {
			st.execute("insert into scm_sa_doc select 'ST' || n, current_date, 'C009', '9009', '测试诊所', '测试诊所药房',"
					+ " '杭州市', current_date, '未完成', '已审核' from system_range(1, 21) r(n)");
		}
		queryActivity q = (queryActivity) openModule(signIn("admin", "admin123"), "订单跟踪");
		search(q, 5, "9009", "");
		assertEquals(20, rows(q).size());
		// Ending with 21 rows, not more, shows the second tap added no page of its own.
		moreTwice(q);
		assertEquals(21, rows(q).size());
	}
}
