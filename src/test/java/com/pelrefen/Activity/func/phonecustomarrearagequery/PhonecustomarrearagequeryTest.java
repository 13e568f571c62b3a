/*
 * Covers the customer arrears query and the two screens below it. A customer search lists each
 * customer's unbilled, current and total arrears with a summed total. Tapping a customer opens
 * their earliest unpaid sales, and tapping a sale opens its goods. Each screen downloads a
 * spreadsheet. The salesman field either offers a picker or fills itself when only one salesman
 * exists. Other tests feed a non-JSON salesman list, check paging with seeded rows, and finish a
 * download after a recreate.
 */
package com.pelrefen.Activity.func.phonecustomarrearagequery;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PhonecustomarrearagequeryTest extends AppTest {

	/**
	 * Every call opens the module afresh from main and waits for the search to load, so each test
	 * starts on a new screen.
	 */
	private static BaseActivity search(MainActivity main, String customer) {
		BaseActivity a = (BaseActivity) openModule(main, "客户欠款");
		AlertDialog form = searchForm(a);
		field(form, "客户名称/编码").setText(customer);
		ok(form);
		loaded(a);
		return a;
	}

	/** Taps row i of the list and opens the screen it starts, once its first query is done. */
	private static <T extends Activity> T tap(Activity parent, Activity screen, int listId, int i, Class<T> next) {
		((ListView) screen.findViewById(listId)).performItemClick(null, i, i);
		T opened = started(parent, next);
		loaded((BaseActivity) opened);
		return opened;
	}

	private static earliest_queryActivity earliestOfRenhe() {
		MainActivity main = signIn("admin", "admin123");
		return tap(main, search(main, "仁和"), R.id.ListView01, 0, earliest_queryActivity.class);
	}

	@Test
	public void arrearsAreSearchedByCustomerAndByTheChosenSalesmanAndDownloaded() {
		BaseActivity a = search(signIn("admin", "admin123"), "仁和");
		assertEquals(Arrays.asList("(1001) | 广州仁和大药房 | 未开票金额:500.00\n现欠款:800.00\n总欠款:1100.00"), lines(a));
		// The summed total adds the rows' total arrears: here just 1100.00, and after the salesman
		// search 1100.00 plus 1500.00 gives 2600.00.
		assertEquals("汇总欠款:1100.00", a.sumfieldsTV.getText().toString());

		AlertDialog form = searchForm(a);
		field(form, "客户名称/编码").setText("");
		field(form, "请选择业务员").performClick();
		AlertDialog picker = dialog("请选择", "");
		assertEquals(2, picker.getListView().getAdapter().getCount());
		// Picking the first of two salesmen writes both the name and the id field, and the query
		// then uses E002's customers.
		pick(picker, 0);
		assertEquals("李业务", field(form, "请选择业务员").getText().toString());
		assertEquals("E002", field(form, "人员ID").getText().toString());
		ok(form);
		loaded(a);
		assertEquals(Arrays.asList("(1001) | 广州仁和大药房 | 未开票金额:500.00\n现欠款:800.00\n总欠款:1100.00",
				"(1002) | 广州惠民医院 | 未开票金额:0.00\n现欠款:1500.00\n总欠款:1500.00"), lines(a));
		assertEquals("汇总欠款:2600.00", a.sumfieldsTV.getText().toString());

		List<List<String>> xls = xls(download(a, "customarrearage"));
		AlertDialog opened = dialog("提示", "文件已下载在以下路径:/sdcard/pelrefen/customarrearage");
		assertHeader(xls, "customopcode,customname,wkpje,nowarrearage,arrearage");
		assertEquals(Arrays.asList("1002", "广州惠民医院", "0.00", "1500.00", "1500.00"), xls.get(2));

		// no app reads .xls: opening the file says so instead of crashing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(opened);
		assertEquals("没有找到阅读Excel文件的软件", message(a));
	}

	@Test
	public void aSingleSalesmanIsFilledInByItself() {
		BaseActivity a = (BaseActivity) openModule(signIn("sales", "sales123"), "客户欠款");
		AlertDialog form = searchForm(a);
		field(form, "请选择业务员").performClick();
		// The sales user sees a single salesman, so the tap fills the fields with no picker, which
		// is why no picker dialog may be showing.
		waitFor(() -> "E002".equals(field(form, "人员ID").getText().toString()));
		assertEquals("李业务", field(form, "请选择业务员").getText().toString());
		assertNull(showing("请选择", ""));
	}

	@Test
	public void aSalesmanListAnswerThatIsNoJsonIsShown() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		serverAnswersNotJson();
		AlertDialog form = searchForm(openModule(main, "客户欠款"));
		field(form, "请选择业务员").performClick();
		// The server's page is not an object, so the org.json parser's message ends in its usual
		// "cannot be converted to JSONObject".
		assertTrue(message(dialog("提示", "Value ")).endsWith("cannot be converted to JSONObject"));
	}

	@Test
	public void aCustomersEarliestUnpaidSalesAreListedSearchedAndDownloaded() {
		earliest_queryActivity e = earliestOfRenhe();
		assertEquals("最早欠款情况", message(e));
		// The earliest sales come oldest first, and their totals 600.00 and 500.00 sum to the
		// 1100.00 shown.
		assertEquals(Arrays.asList("(2026-01-05 10:00:00) | 广州仁和大药房 | 已回款:400.00\n总欠款:600.00",
				"(2026-02-10 11:00:00) | 广州仁和大药房 | 已回款:0.00\n总欠款:500.00"), lines(e));
		assertEquals("总欠款:1100.00", e.sumfieldsTV.getText().toString());

		AlertDialog form = searchForm(e);
		field(form, "客户名称/编码").setText("1002");
		// The earliest screen's own search can switch to another customer; limiting it to February
		// leaves that customer's one sale.
		dates(form, 2026, 2, 1, 2026, 2, 28);
		ok(form);
		loaded(e);
		assertEquals(Arrays.asList("(2026-02-20 15:00:00) | 广州惠民医院 | 已回款:500.00\n总欠款:1500.00"), lines(e));
		assertEquals("总欠款:1500.00", e.sumfieldsTV.getText().toString());

		List<List<String>> xls = xls(download(e, "customarrearage"));
		assertHeader(xls, "credate,customname,total,nowarrearage,arrearage,recaccmoney,salesid");
		// The export keeps the raw figures: a sale of 2000.00 with 500.00 paid back leaves 1500.00
		// owed.
		assertEquals(Arrays.asList("2026-02-20 15:00:00", "广州惠民医院", "2000.00", "1500.00", "1500.00", "500.00", "XS0004"),
				xls.get(1));
	}

	@Test
	public void theGoodsOfASaleAreListedWithTheirAmountAndDownloaded() {
		earliest_queryActivity e = earliestOfRenhe();
		goods_queryActivity g = tap(e, e, R.id.ListViewcustomarrearage, 0, goods_queryActivity.class);
		assertEquals("销售单品种", message(g));
		assertEquals(Arrays.asList("G001/阿莫西林胶囊/0.25g*24粒 | 发票:FP260105\n金额:600.00",
				"G002/头孢克肟片/0.1g*6片 | 发票:FP260105\n金额:400.00"), lines(g.adapter1));
		// The two lines' amounts, 600.00 and 400.00, sum to the 1000.00 total.
		assertEquals("汇总金额:1000.00", g.sumfieldsTV.getText().toString());

		List<List<String>> xls = xls(download(g, "customarrearage"));
		assertHeader(xls, "opcode,goodsname,goodstype,invno,total_line");
		assertEquals(Arrays.asList("G001", "阿莫西林胶囊"), xls.get(1).subList(0, 2));
		assertEquals(Arrays.asList("G002", "头孢克肟片"), xls.get(2).subList(0, 2));
		assertEquals(3, xls.size());
	}

	@Test
	public void aSecondTapOnMoreWhileThePageLoadsStartsNoSecondQuery() throws SQLException {
		try (Statement st = server.db().createStatement()) {
			// Seeds 20 extra customers with one sale each, 20 extra sales for K001 and 20 extra
			// lines on XS0001, so every level of the screens passes one page of 20.
			st.execute("insert into arrears_custom select 'KT' || n, '3' || n, '测试药店' || n, 'E003', '王业务'"
					+ " from system_range(1, 20) r(n)");
			st.execute("insert into arrears_sale select 'XT' || n, 'KT' || n, timestamp '2026-03-01 09:00:00', 0, 0, 0"
					+ " from system_range(1, 20) r(n)");
			st.execute("insert into arrears_sale select 'XK' || n, 'K001', timestamp '2026-03-01 09:00:00', 0, 0, 0"
					+ " from system_range(1, 20) r(n)");
			st.execute("insert into arrears_sale_line select salesid, 1, 'G001', '阿莫西林胶囊', '0.25g*24粒', '', 10.00"
					+ " from arrears_sale where salesid like 'XT%' or salesid like 'XK%'");
			st.execute("insert into arrears_sale_line select 'XS0001', 2 + n, 'G001', '阿莫西林胶囊', '0.25g*24粒',"
					+ " 'FP260105', 1.00 from system_range(1, 20) r(n)");
		}
		MainActivity main = signIn("admin", "admin123");
		BaseActivity a = search(main, "");
		moreTwice(a, list(a), 20);
		assertEquals(23, lines(a).size());
		// The row is found by name and not by position, because the seeded customers share the
		// list with the original ones.
		int renhe = column(a, "customer").indexOf("广州仁和大药房");
		earliest_queryActivity e = tap(main, a, R.id.ListView01, renhe, earliest_queryActivity.class);
		moreTwice(e, (ListView) e.findViewById(R.id.ListViewcustomarrearage), 20);
		// The earliest screen ends with 22 rows, the 2 original sales plus the 20 seeded ones,
		// each loaded only once despite the second tap.
		assertEquals(22, lines(e).size());
		goods_queryActivity g = tap(e, e, R.id.ListViewcustomarrearage, 0, goods_queryActivity.class);
		moreTwice(g, list(g), 20);
		// XS0001 is the first row because it is the oldest sale; its 2 original lines plus 20
		// seeded lines give 22.
		assertEquals(22, lines(g.adapter1).size());
	}

	@Test
	public void aDownloadEndingAfterTheScreenTurnedIsShownThere() {
		MainActivity main = signIn("admin", "admin123");
		ActivityController<queryActivity> c = Robolectric.buildActivity(queryActivity.class,
				new Intent(main, queryActivity.class)).setup();
		AlertDialog form = searchForm(c.get());
		field(form, "客户名称/编码").setText("仁和");
		ok(form);
		loaded(c.get());
		// The held download finishes only after recreate, so both the path alert and the "no
		// reader" message must appear on the new instance.
		CountDownLatch turned = holdTasks(); // the download waits
		c.get().findViewById(R.id.ButtonDownload).performClick();
		c.recreate();
		turned.countDown();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(dialog("提示", "文件已下载在以下路径:/sdcard/pelrefen/customarrearage"));
		assertEquals("没有找到阅读Excel文件的软件", message(c.get()));
	}
}
