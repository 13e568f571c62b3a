/*
 * Signs in as admin and opens the receipt query, which asks for a stage straight away. It then
 * checks the stage picker, a filtered March search, paging, the summed total and the spreadsheet
 * download. It then points the download base at a bad location to reach the failure alert. The
 * second test makes the stage list come back as something other than JSON and expects the parse
 * error to be shown.
 */
package com.pelrefen.Activity.func.ioinquery;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;
import com.pelrefen.util.ConstSet;

import java.util.List;

import org.junit.Test;

public class IoinqueryTest extends AppTest {

	@Test
	public void receiptsOfAStageAreSearchedPagedWithoutLossAndDownloaded() {
		BaseActivity a = (BaseActivity) openModule(signIn("admin", "admin123"), "进货入库查询");
		// Opening the module pops the stage picker by itself; cancelling it leaves the search
		// form's own field as the way to choose a stage.
		dialog("请选择站点", "").cancel();
		AlertDialog form = searchForm(a);
		field(form, "请选择站点").performClick();
		AlertDialog picker = dialog("请选择站点", "");
		assertEquals(2, picker.getListView().getAdapter().getCount());
		pick(picker, 0);
		field(form, "品名/编码").setText("阿莫");
		dates(form, 2026, 3, 1, 2026, 3, 31);
		ok(form);
		loaded(a);
		List<String> first = lines(a);
		assertEquals(20, first.size());
		assertEquals("入库日期:2026-03-01 08:00:00 | G001/阿莫西林胶囊/0.25g*24粒/广州白云山/盒 | (S001)广州医药有限公司"
				+ " | 批号:L2410 | 数量:100 | 收货日期:2026-03-01", first.get(0));

		// The first page holds 20 rows; after one more page there are 23, and the first 20 are
		// still equal and in order, so paging appends and never reloads or drops rows.
		more(a);
		List<String> all = lines(a);
		assertEquals(23, all.size());
		assertEquals(first, all.subList(0, 20));
		assertEquals("合计数量:2553", a.sumfieldsTV.getText().toString());

		List<List<String>> xls = xls(download(a, "ioinquery"));
		assertHeader(xls, "keepdate,opcode,goodsname,goodstype,prodarea,goodsunit,lotno,companyopcode,companyname,inqty,invaliddate,redate");
		// 24 lines are the header plus the 23 listed rows, so the export covers every matching row
		// and not just the loaded page.
		assertEquals(24, xls.size());

		// Changing the shared base to the files server's address makes the next download request
		// fail, which must end in the failure alert.
		ConstSet.base = server.filesUrl();
		tap(a, R.id.ButtonDownload);
		dialog("提示", "下载文件失败!");
	}

	@Test
	public void aStageListTheServerCannotGiveIsReported() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		serverAnswersNotJson();
		openModule(main, "进货入库查询");
		// Only the start of the parser's message is matched, because the rest echoes the body the
		// server sent.
		dialog("提示", "Value ");
	}
}
