/*
 * Exercises the sales-totals module. Picking a salesman fills both the name and the operation
 * code, and a dated search lists each customer's sales with a grand total before the rows
 * download. It also covers a salesman list the server cannot give and a user with one salesman
 * whose field fills by itself. A last case is a lookup that ends after the screen was recreated:
 * it must leave the new screen to ask again.
 */
package com.pelrefen.Activity.func.salessumquery;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;
import com.pelrefen.util.ConstSet;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SalessumqueryTest extends AppTest {

	@Test
	public void salesAreTotalledForTheChosenSalesmanAndDownloaded() {
		BaseActivity a = (BaseActivity) openModule(signIn("admin", "admin123"), "销售汇总");
		AlertDialog form = searchForm(a);
		field(form, "请选择业务员").performClick();
		AlertDialog picker = dialog("请选择", "");
		assertEquals(2, picker.getListView().getAdapter().getCount());
		pick(picker, 0);
		assertEquals("李业务", field(form, "请选择业务员").getText().toString());
		// Picking the first salesman also sets the operation code field, 002 here.
		assertEquals("002", field(form, "操作码").getText().toString());
		dates(form, 2026, 3, 1, 2026, 3, 31);
		ok(form);
		loaded(a);
		assertEquals(Arrays.asList("(C001) | 广州仁和大药房 | 李业务 | 老客户 | 销售额:1200.50",
				"(C002) | 广州惠民医院 | 李业务 | 月结 | 销售额:3400.00"), lines(a));
		// The grand total is the sum of the listed amounts: 1200.50 + 3400.00 = 4600.50.
		assertEquals("销售额合计:4600.50", a.sumfieldsTV.getText().toString());

		List<List<String>> xls = xls(download(a, "recdays"));
		assertHeader(xls, "customopcode,customname,employeename,custommemo,total");
		assertEquals(3, xls.size());

		// Pointing ConstSet.base at the server's file address makes the next download request
		// fail, which the screen reports as a failed download.
		ConstSet.base = server.filesUrl();
		tap(a, R.id.ButtonDownload);
		dialog("提示", "下载文件失败!");
	}

	@Test
	public void aSalesmanListTheServerCannotGiveIsReported() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		serverAnswersNotJson();
		field(searchForm(openModule(main, "销售汇总")), "请选择业务员").performClick();
		dialog("提示", "Value ");
	}

	@Test
	public void aSingleSalesmanFillsTheFieldByItself() {
		BaseActivity a = (BaseActivity) openModule(signIn("sales", "sales123"), "销售汇总");
		AlertDialog form = searchForm(a);
		field(form, "请选择业务员").performClick();
		waitFor(() -> "李业务".equals(field(form, "请选择业务员").getText().toString()));
		assertEquals("002", field(form, "操作码").getText().toString());
		assertEquals(null, showing("请选择", ""));
	}

	@Test
	public void aSalesmanLookupEndingAfterTheScreenWasRecreatedLeavesTheNewScreenToAskAgain() {
		signIn("admin", "admin123");
		ActivityController<queryActivity> c = Robolectric.buildActivity(queryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), queryActivity.class)).setup();
		// the lookup is held until the screen has been recreated (e.g. turned)
		CountDownLatch hold = holdTasks();
		field(searchForm(c.get()), "请选择业务员").performClick();
		CountDownLatch done = new CountDownLatch(1);
		// AsyncTask.execute queues this marker on the serial executor behind the held lookup, so
		// done only counts down after the lookup has run.
		AsyncTask.execute(done::countDown);
		c.recreate();
		hold.countDown();
		waitFor(() -> done.getCount() == 0);
		// idle lets the lookup's result reach the main looper before checking that no picker was
		// shown for the old screen.
		idle();
		assertEquals(null, showing("请选择", ""));
		field(searchForm(c.get()), "请选择业务员").performClick();
		// Asking again from the recreated screen opens a picker owned by that screen.
		assertSame(c.get(), owner(dialog("请选择", "")));
	}
}
