/*
 * Tests the fixed-stage 流向查询-dz screen, which opens straight to searching with no stage dialog.
 * The form filters by customer name and dates, and the download and opening checks match the
 * salesflow test. It also checks that the stage query returns the non-JSON parser message as a
 * string.
 */
package com.pelrefen.Activity.func.salesflowdz;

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

public class SalesflowdzTest extends AppTest {

	@Test
	public void theFlowOfTheFixedStageIsSearchedByCustomerAndDownloaded() {
		BaseActivity a = (BaseActivity) openModule(signIn("admin", "admin123"), "流向查询-dz");
		AlertDialog form = searchForm(a);
		field(form, "客户名称").setText("百姓");
		dates(form, 2026, 3, 1, 2026, 3, 31);
		ok(form);
		loaded(a);
		assertEquals(Arrays.asList(
				"日期:2026-03-03 09:00:00 | 品名:G005/复方甘草片 | 规格:100片/北京双鹤/瓶 | 客户:(D001)东莞百姓药房 | 批号:D2401 | 数量:12",
				"日期:2026-03-03 15:00:00 | 品名:G005/复方甘草片 | 规格:100片/北京双鹤/瓶 | 客户:(D001)东莞百姓药房 | 批号:D2402 | 数量:8"),
				lines(a));
		// The total is the sum of the two rows' quantities: 12 + 8 = 20.
		assertEquals("合计:20", a.sumfieldsTV.getText().toString());

		List<List<String>> xls = xls(download(a, "salesflow"));
		AlertDialog opened = dialog("提示", "文件已下载在以下路径:/sdcard/pelrefen/salesflow");
		// The file holds a header plus the two rows. Column 5 holds the customer name.
		assertEquals(3, xls.size());
		assertEquals("东莞百姓药房", xls.get(1).get(5));

		// no app reads .xls: opening the file says so instead of crashing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(opened);
		assertEquals("没有找到阅读Excel文件的软件", message(a));
	}

	@Test
	public void aStageListAnswerThatIsNotJsonIsReturnedAsTheMessage() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		serverAnswersNotJson();
		queryActivity a = (queryActivity) openModule(main, "流向查询-dz");
		// doQueryStage is called directly, and the non-JSON failure comes back as its return
		// value.
		assertTrue(a.doQueryStage().endsWith("cannot be converted to JSONObject"));
	}
}
