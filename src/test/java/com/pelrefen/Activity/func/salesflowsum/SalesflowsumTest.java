/*
 * Tests the 流向汇总 screen. A search on stage 1 gives one total row; the form then switches back to
 * stage 0, and its results are paged and downloaded. The file is opened with no reader app
 * installed, and a non-JSON stage list must bring up the 提示 dialog.
 */
package com.pelrefen.Activity.func.salesflowsum;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.testing.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SalesflowsumTest extends AppTest {

	@Test
	public void theFlowTotalsOfAStageAreSearchedPagedAndDownloaded() {
		BaseActivity a = (BaseActivity) openModule(signIn("admin", "admin123"), "流向汇总");
		// Stage 1 has a single total row for 阿莫.
		pick(dialog("请选择站点", ""), 1);
		AlertDialog form = searchForm(a);
		field(form, "品名/编码").setText("阿莫");
		dates(form, 2026, 3, 1, 2026, 3, 31);
		ok(form);
		loaded(a);
		assertEquals("品名:G001/阿莫西林胶囊 | 规格:0.25g*24粒/广州白云山/盒 | 客户:(C004)深圳海王星辰 | 数量:30",
				String.join("\n", lines(a)));

		form = searchForm(a);
		// The form's stage field reopens the stage dialog, and stage 0 is picked again.
		field(form, "请选择站点").performClick();
		pick(dialog("请选择站点", ""), 0);
		ok(form);
		loaded(a);
		assertEquals(20, lines(a).size());
		// Here one page load brings the count from 20 to 25. 合计 sums all 25 rows to 550.
		more(a);
		assertEquals(25, lines(a).size());
		assertEquals("合计:550", a.sumfieldsTV.getText().toString());

		List<List<String>> xls = xls(download(a, "liuxianghuizhong"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(dialog("提示", "文件已下载在以下路径:/sdcard/pelrefen/liuxianghuizhong"));
		assertEquals("没有找到阅读Excel文件的软件", message(a));
		assertHeader(xls, "goodsname,goodstype,goodsunit,prodarea,customname,customopcode,goodsqty");
		// The file holds a header plus 25 rows, 26 lines in all.
		assertEquals(26, xls.size());
	}

	@Test
	public void aStageListTheServerCannotGiveIsReported() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		serverAnswersNotJson();
		openModule(main, "流向汇总");
		// The test passes once the dialog lookup succeeds.
		dialog("提示", "Value ");
	}
}
