/*
 * Tests the fixed-stage 流向汇总-dz screen. Searching by dates alone gives two total rows and their
 * sum. The download holds those rows under the expected header, and opening it with no reader app
 * shows the app's message. The stage query returns the non-JSON parser message as a string.
 */
package com.pelrefen.Activity.func.salesflowsumdz;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.testing.AppTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SalesflowsumdzTest extends AppTest {

	@Test
	public void theFlowTotalsOfTheFixedStageAreSearchedAndDownloaded() {
		BaseActivity a = (BaseActivity) openModule(signIn("admin", "admin123"), "流向汇总-dz");
		AlertDialog form = searchForm(a);
		dates(form, 2026, 3, 1, 2026, 3, 31);
		ok(form);
		loaded(a);
		assertEquals(Arrays.asList(
				"品名:G005/复方甘草片 | 规格:100片/北京双鹤/瓶 | 客户:(D001)东莞百姓药房 | 数量:20",
				"品名:G006/葡萄糖注射液 | 规格:250ml/四川科伦/瓶 | 客户:(D002)东莞人民医院 | 数量:40"),
				lines(a));
		// The total is the sum of the two rows: 20 + 40 = 60.
		assertEquals("合计:60", a.sumfieldsTV.getText().toString());

		List<List<String>> xls = xls(download(a, "liuxiangdzhuizhong"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(dialog("提示", "文件已下载在以下路径:/sdcard/pelrefen/liuxiangdzhuizhong"));
		assertEquals("没有找到阅读Excel文件的软件", message(a));
		assertHeader(xls, "goodsname,goodstype,goodsunit,prodarea,customname,customopcode,goodsqty");
		// Index 2 is the second data row after the header, and it matches the second line of the
		// list.
		assertEquals(Arrays.asList("葡萄糖注射液", "250ml", "瓶", "四川科伦", "东莞人民医院", "D002", "40"), xls.get(2));
	}

	@Test
	public void aStageListTheServerCannotGiveComesBackAsItsMessage() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		serverAnswersNotJson();
		queryActivity a = (queryActivity) openModule(main, "流向汇总-dz");
		// The non-JSON stage answer comes back as the parser message, which starts with "Value ".
		assertTrue(a.doQueryStage().startsWith("Value "));
	}
}
