/*
 * Drives the stock query module from sign-in to download. Opening it as admin shows a site picker
 * at once. A search without a site is refused, and a search after picking the first site lists its
 * batches and their total. The list then downloads as a spreadsheet. A second test has the server
 * answer with text that is not JSON and expects the failure in a prompt.
 */
package com.pelrefen.Activity.func.salesst;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.testing.AppTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SalesstTest extends AppTest {

	@Test
	public void stockIsSearchedByStageAndGoodsAndDownloaded() {
		// The site picker opens as soon as the module does and offers admin two sites; cancelling
		// it still leaves the search form available.
		BaseActivity a = (BaseActivity) openModule(signIn("admin", "admin123"), "库存查询");
		AlertDialog picker = dialog("请选择站点", "");
		assertEquals(2, picker.getListView().getAdapter().getCount());
		picker.cancel();

		AlertDialog form = searchForm(a);
		field(form, "品名/编码").setText("阿莫");
		ok(form);
		// Goods text alone is not enough: without a site the search is answered by a prompt and
		// the form has to be opened again.
		dialog("提示", "请选择站点").dismiss();

		form = searchForm(a);
		field(form, "请选择站点").performClick();
		pick(dialog("请选择站点", ""), 0);
		assertEquals("广州配送站", field(form, "请选择站点").getText().toString());
		ok(form);
		loaded(a);
		assertEquals(Arrays.asList(
				"G001/阿莫西林胶囊/0.25g*24粒/盒/广州白云山 | 状态:合格 | 批号:L2401 | 失效期:2027-06-30 | 数量:120",
				"G001/阿莫西林胶囊/0.25g*24粒/盒/广州白云山 | 状态:合格 | 批号:L2402 | 失效期:2027-09-30 | 数量:80"),
				lines(a));
		// The total is the sum of the listed quantities: 120 + 80 = 200.
		assertEquals("合计:200", a.sumfieldsTV.getText().toString());

		// The sheet holds the header plus one row per listed batch, 3 rows in all; column 7 is
		// lotno in the header order asserted below.
		List<List<String>> xls = xls(download(a, "salesst"));
		// With unresolvable intents refused, opening the downloaded file finds no spreadsheet
		// viewer, and the screen reports that instead of failing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(dialog("提示", "文件已下载在以下路径:/sdcard/pelrefen/salesst"));
		assertEquals("没有找到阅读Excel文件的软件", message(a));
		assertHeader(xls, "opcode,goodsname,goodstype,goodsunit,prodarea,goodsstatus,invaliddate,lotno,goodsqty");
		assertEquals(3, xls.size());
		assertEquals("L2402", xls.get(2).get(7));
	}

	@Test
	public void aStageListTheServerCannotGiveIsReported() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		serverAnswersNotJson();
		openModule(main, "库存查询");
		// The prompt is expected to carry the failure to read the non-JSON answer as the site
		// list.
		dialog("提示", "Value ");
	}
}
