/*
 * Tests the 销售流向 screen. A stage is picked from the dialog shown on opening, and a search form
 * filters by goods and a date range. Results come 20 rows per page, and the download writes a
 * spreadsheet that is then opened with no reader app installed. It also covers a non-JSON stage
 * list, and a stage lookup whose reply comes after the screen was recreated.
 */
package com.pelrefen.Activity.func.salesflow;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.testing.AppTest;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SalesflowTest extends AppTest {

	@Test
	public void theFlowOfAStageIsSearchedByGoodsAndDatesPagedAndDownloaded() {
		BaseActivity a = (BaseActivity) openModule(signIn("admin", "admin123"), "销售流向");
		// Stage 0 is 广州配送站, which the form then shows.
		pick(dialog("请选择站点", ""), 0);
		AlertDialog form = searchForm(a);
		assertEquals("广州配送站", field(form, "请选择站点").getText().toString());
		assertEquals(Color.WHITE, findText(form.getWindow().getDecorView(), "结束日期").getCurrentTextColor());
		field(form, "品名/编码").setText("阿莫");
		dates(form, 2026, 3, 1, 2026, 3, 31);
		ok(form);
		loaded(a);
		List<String> rows = lines(a);
		// The first page shows 20 rows. 合计 covers all 25 matches, whose quantities run 10 to 34:
		// 25 × 22 = 550.
		assertEquals(20, rows.size());
		assertEquals("日期:2026-03-01 09:30:00 | 品名:G001/阿莫西林胶囊 | 规格:0.25g*24粒/广州白云山/盒"
				+ " | 客户:(C001)广州仁和大药房 | 批号:L2401 | 数量:10", rows.get(0));
		assertEquals("合计:550", a.sumfieldsTV.getText().toString());

		// Two more page loads bring the count to 25; the last row has quantity 34.
		moreTwice(a);
		rows = lines(a);
		assertEquals(25, rows.size());
		assertEquals("日期:2026-03-25 09:30:00 | 品名:G001/阿莫西林胶囊 | 规格:0.25g*24粒/广州白云山/盒"
				+ " | 客户:(C001)广州仁和大药房 | 批号:L2401 | 数量:34", rows.get(24));

		List<List<String>> xls = xls(download(a, "salesflow"));
		AlertDialog opened = dialog("提示", "文件已下载在以下路径:/sdcard/pelrefen/salesflow");
		assertHeader(xls, "credate,goodsname,goodstype,goodsunit,prodarea,customname,customkind,lotno,goodsqty");
		// The file holds a header plus all 25 rows, 26 lines in all.
		assertEquals(26, xls.size());

		// no app reads .xls: opening the file says so instead of crashing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(opened);
		assertEquals("没有找到阅读Excel文件的软件", message(a));
	}

	@Test
	public void aStageListAnswerThatIsNotJsonIsShown() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		serverAnswersNotJson();
		openModule(main, "销售流向");
		assertTrue(message(dialog("提示", "Value ")).endsWith("cannot be converted to JSONObject"));
	}

	@Test
	public void aStageLookupEndingAfterTheScreenWasRecreatedLeavesTheChoiceToTheNewScreen() {
		signIn("admin", "admin123");
		// the lookup the screen starts is held until the screen has been recreated
		CountDownLatch hold = holdTasks();
		ActivityController<queryActivity> c = Robolectric.buildActivity(queryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), queryActivity.class)).setup();
		// Recreating before releasing the latch makes the first screen's lookup answer only after
		// the new screen exists.
		c.recreate();
		hold.countDown();
		// the new screen's own lookup offers the stages there, the old one's none on the old screen
		waitFor(() -> showing("请选择站点", "") != null && owner(showing("请选择站点", "")) == c.get());
		// Every stage dialog still showing must belong to the new screen.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog
					&& "请选择站点".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				assertSame(c.get(), owner(d));
			}
		}
	}
}
