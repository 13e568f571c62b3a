package com.pelrefen.Activity.func.salesflowsum;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.testing.AppTest;

import java.util.List;

import org.junit.Test;

public class SalesflowsumTest extends AppTest {

	@Test
	public void theFlowTotalsOfAStageAreSearchedPagedAndDownloaded() {
		BaseActivity a = (BaseActivity) openModule(signIn("admin", "admin123"), "流向汇总");
		pick(dialog("请选择站点", ""), 1);
		AlertDialog form = searchForm(a);
		field(form, "品名/编码").setText("阿莫");
		dates(form, 2026, 3, 1, 2026, 3, 31);
		ok(form);
		loaded(a);
		assertEquals("品名:G001/阿莫西林胶囊 | 规格:0.25g*24粒/广州白云山/盒 | 客户:(C004)深圳海王星辰 | 数量:30",
				String.join("\n", lines(a)));

		form = searchForm(a);
		field(form, "请选择站点").performClick();
		pick(dialog("请选择站点", ""), 0);
		ok(form);
		loaded(a);
		assertEquals(20, lines(a).size());
		more(a);
		assertEquals(25, lines(a).size());
		assertEquals("合计:550", a.sumfieldsTV.getText().toString());

		List<List<String>> xls = xls(download(a, "liuxianghuizhong"));
		dialog("提示", "文件已下载在以下路径:/sdcard/pelrefen/liuxianghuizhong");
		assertHeader(xls, "goodsname,goodstype,goodsunit,prodarea,customname,customopcode,goodsqty");
		assertEquals(26, xls.size());
	}
}
