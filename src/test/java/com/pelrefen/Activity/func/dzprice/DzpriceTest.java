/*
 * Tests the 价格查询 screen. An empty search form is refused, and searches by code, letters and name
 * text each replace the rows. The last result is downloaded, the file is opened with no reader
 * installed, and a download is checked to answer on the screen that was recreated while it ran.
 */
package com.pelrefen.Activity.func.dzprice;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DzpriceTest extends AppTest {

	@Test
	public void searchByCodePinyinOrNameRefusesAnEmptyTextAndDownloads() throws Exception {
		BaseActivity screen = (BaseActivity) open("价格查询");
		AlertDialog d = searchForm(screen);
		// Confirming the search form with an empty text brings a new dialog instead of a search.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the latest dialog is no longer the form.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
		assertEquals("请输入查询条件!", message(ShadowAlertDialog.getLatestAlertDialog()));

		// The text a0 finds two goods, with A0001 first.
		search(screen, "a0");
		assertEquals(2, rows(screen).size());
		assertEquals("(A0001)阿莫西林胶囊", cell(screen, 0, R.id.textViewgoods));
		assertEquals("0.25g*24粒/盒/广州白云山", cell(screen, 0, R.id.textViewgoodstype));
		assertEquals("商场价:15.80  商场库存:120.00", cell(screen, 0, R.id.textViewdzmemo));
		assertEquals("医优价:12.80  其它库存:300.00", cell(screen, 0, R.id.textViewyyjmemo));

		search(screen, "lg");
		assertEquals(1, rows(screen).size());
		assertEquals("(B0101)板蓝根颗粒", cell(screen, 0, R.id.textViewgoods));

		search(screen, "穿心");
		assertEquals(1, rows(screen).size());
		assertEquals("(C0301)穿心莲片", cell(screen, 0, R.id.textViewgoods));

		File f = download(screen, "goods");
		List<List<String>> lines = xls(f, "opcode,goodsname,goodstype,prodarea,priceunit,schyj,yyj,dzgoodsqty,qtgoodsqty");
		// The download follows the last search, 穿心, hence one line for C0301.
		assertEquals(1, lines.size());
		assertEquals("C0301", lines.get(0).get(0));
		// The answer names the written file's path and offers to open it.
		assertEquals("文件已下载在以下路径:" + f.getPath() + "\n打开文件?\n(需要先安装阅读Excel文件的软件)",
				message(ShadowAlertDialog.getLatestAlertDialog()));

		// no app reads .xls: opening the file says so instead of crashing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("没有找到阅读Excel文件的软件", message(screen));
	}

	@Test
	public void aDownloadEndingAfterTheScreenWasRecreatedIsShownThere() throws Exception {
		signIn("admin", "admin123");
		// The screen is built alone through Robolectric instead of inside MainActivity, so its
		// controller can recreate it.
		ActivityController<queryActivity> c = Robolectric.buildActivity(queryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), queryActivity.class)).setup();
		search(c.get(), "a0");
		// the download is held until the screen has been recreated (e.g. turned)
		CountDownLatch hold = holdTasks();
		c.get().findViewById(R.id.ButtonDownload).performClick();
		// Recreated while the download is held, so the task ends after the first screen is gone.
		c.recreate();
		hold.countDown();
		// the answer shows on the screen the user now sees
		AlertDialog done = dialog("提示", "文件已下载在以下路径:");
		// The dialog must belong to the activity the controller now holds, the recreated one.
		assertSame(c.get(), owner(done));
	}
}
