/*
 * Checks the stock-totals module for a user with one site. The site fills the form by itself and
 * no picker stays open. A goods search returns one summed line and its total, and the download
 * writes the same figures. A server answer that is not JSON is reported in a prompt.
 */
package com.pelrefen.Activity.func.salesstsum;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.testing.AppTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SalesstsumTest extends AppTest {

	@Test
	public void aSingleStageIsChosenByItselfForTheStockTotals() {
		BaseActivity a = (BaseActivity) openModule(signIn("sales", "sales123"), "库存汇总");
		AlertDialog form = searchForm(a);
		// The site is filled only when its lookup finishes, so the field is waited for rather than
		// read at once.
		waitFor(() -> "广州配送站".equals(field(form, "请选择站点").getText().toString()));
		assertNull(showing("请选择站点", ""));
		field(form, "品名/编码").setText("阿莫");
		ok(form);
		loaded(a);
		assertEquals(Arrays.asList("品名:G001/阿莫西林胶囊 | 规格:0.25g*24粒/盒 | 产地:广州白云山 | 数量:200"), lines(a));
		assertEquals("合计:200", a.sumfieldsTV.getText().toString());

		// Row 1 of the sheet matches the shown line column for column: code, name, spec, unit,
		// origin and the quantity 200.
		List<List<String>> xls = xls(download(a, "kucunhuizong"));
		assertHeader(xls, "opcode,goodsname,goodstype,goodsunit,prodarea,goodsqty");
		assertEquals(Arrays.asList("G001", "阿莫西林胶囊", "0.25g*24粒", "盒", "广州白云山", "200"), xls.get(1));
		// With unresolvable intents refused, opening the file finds no spreadsheet viewer and the
		// screen says so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(dialog("提示", "文件已下载在以下路径:/sdcard/pelrefen/kucunhuizong"));
		assertEquals("没有找到阅读Excel文件的软件", message(a));
	}

	@Test
	public void aStageListTheServerCannotGiveIsReported() throws Exception {
		MainActivity main = signIn("sales", "sales123");
		serverAnswersNotJson();
		openModule(main, "库存汇总");
		dialog("提示", "Value ");
	}
}
