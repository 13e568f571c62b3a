/*
 * Drives the purchase requisition module on Robolectric and checks the results in the test
 * server's shop_cart and shop_order tables. It covers choosing a customer, searching goods with
 * paging, adding to the cart from the list or the detail screen, and editing the cart and
 * submitting it as an order. The private helpers wrap the dialog sequence each action opens.
 * search taps 查询, sets the own-goods toggle, types the condition and waits; addToCart long-presses
 * a row and types a quantity. Some tests call server.reset() to drop the session, and some hold
 * background tasks so a reply arrives after back was pressed or the screen was recreated. open
 * sets main and started reads it, so open runs first.
 */
package com.pelrefen.Activity.func.purchaserequisition;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;
import com.pelrefen.testing.Screens;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PurchaseRequisitionTest extends AppTest {
	/**
	 * Set by open. started looks on it first for the intent of the next launched screen.
	 */
	private MainActivity main;

	/** Signs in, closes the version offer and opens 采购申请. */
	private queryActivity open(String user, String pass) {
		// Kept so that started can find screens launched from the main activity.
		main = signIn(user, pass);
		return (queryActivity) Screens.open(main, "采购申请");
	}

	/**
	 * Returns the most recently created alert dialog, which may no longer be showing. That is why
	 * several waits also check isShowing.
	 */
	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the dialog's text field (the first EditText of its view) and taps OK. */
	private static void type(String text) {
		AlertDialog d = latest();
		View v = shadowOf(d).getView();
		// The dialog's view is either the EditText itself or a LinearLayout whose first child is
		// the EditText. The search dialog uses the layout form and has its toggle at index 1.
		EditText e = (EditText) (v instanceof EditText ? v : ((LinearLayout) v).getChildAt(0));
		e.setText(text);
		ok(d);
	}

	/** 查询 → types the text (all goods, or 我的品种) and waits for the list or a toast. */
	private static void search(queryActivity q, String text, boolean mine) {
		// Clearing toasts first stops a toast from an earlier search from ending the wait below.
		ShadowToast.reset();
		((Button) q.findViewById(R.id.ButtonQuery)).performClick();
		// Lets the click's dialog appear before its view is read.
		idle();
		((ToggleButton) ((LinearLayout) shadowOf(latest()).getView()).getChildAt(1)).setChecked(mine);
		type(text);
		// A search ends either with rows in list1 or with a toast, for example when nothing
		// matches.
		waitFor(() -> q.list1.size() > 0 || ShadowToast.getTextOfLatestToast() != null);
	}

	/** Long-press on a goods row, 添加到购物车, the quantity. */
	private static void addToCart(queryActivity q, int position, String qty) {
		// position counts rows of mListview, including the footer row that follows the results.
		longPressMenu(q, q.mListview, position, queryActivity.ADD_TO_CAR_ID);
		type(qty);
	}

	/**
	 * Takes one key from each row map, in order. A row without the key contributes null.
	 */
	private static List<String> column(List<HashMap<String, String>> rows, String key) {
		List<String> out = new ArrayList<String>();
		for (HashMap<String, String> r : rows) {
			out.add(r.get(key));
		}
		return out;
	}

	/**
	 * Renders the user's cart in shopcarid order as "customid goodsid qty;" per row, e.g. "C001
	 * G001 3;". An empty cart gives "".
	 */
	private static String cart(String user) throws SQLException {
		StringBuilder sb = new StringBuilder();
		// try-with-resources closes the statement, and closing a JDBC statement also closes its
		// result set.
		try (PreparedStatement ps = server.db().prepareStatement(
				"select customid, goodsid, goodsqty from shop_cart where username = ? order by shopcarid")) {
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				sb.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getInt(3)).append(';');
			}
		}
		return sb.toString();
	}

	/**
	 * The new screen may have been started by main or by from, and main is checked first.
	 * getNextStartedActivity consumes the intent it returns.
	 */
	private Intent started(Activity from) {
		Intent it = shadowOf(main).getNextStartedActivity();
		return it != null ? it : shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void choosingACustomer() {
		queryActivity q = open("admin", "admin123");
		// admin gets the choose-customer button; the sales user in searchingGoods finds it gone.
		assertEquals(View.VISIBLE, q.findViewById(R.id.ButtonChooseCustomer).getVisibility());
		((Button) q.findViewById(R.id.ButtonQuery)).performClick();
		// A search is refused until a customer is chosen, and an empty condition is refused as
		// well.
		ok("请先选择客户!");
		type("");
		ok("请输入查询条件!");

		((Button) q.findViewById(R.id.ButtonChooseCustomer)).performClick();
		idle();
		// The fragment matches two customers, and item 1 of the list dialog is 华康医院.
		type("华康");
		waitFor(() -> latest() != null && latest().isShowing() && latest().getListView() != null
				&& latest().getListView().getCount() == 2);
		assertEquals(2, q.list_choosecustomer.size());
		shadowOf(latest()).clickOnItem(1);
		waitFor(() -> "华康医院".equals(((TextView) q.findViewById(R.id.TextView01)).getText().toString()));

		((Button) q.findViewById(R.id.ButtonChooseCustomer)).performClick();
		idle();
		// The code matches one customer, which is taken without clicking an item.
		type("2001");
		waitFor(() -> "仁心诊所".equals(((TextView) q.findViewById(R.id.TextView01)).getText().toString()));

		// the goods now come at this customer's price, with the stock figure for account_type 1
		search(q, "阿莫", false);
		// The price and stock label differ from the sales user's view of the same goods, which
		// shows 12.50 and 有货.
		assertEquals(1, q.list1.size());
		assertEquals("单价(￥):13.75", q.list1.get(0).get("pricelabel"));
		assertEquals("库存:300", q.list1.get(0).get("stmemo"));
	}

	@Test
	public void aCustomerTheServerRefusesIsNotShownAsChosen() {
		queryActivity q = open("admin", "admin123");
		((Button) q.findViewById(R.id.ButtonChooseCustomer)).performClick();
		idle();
		type("华康");
		waitFor(() -> latest() != null && latest().isShowing() && latest().getListView() != null
				&& latest().getListView().getCount() == 2);
		// The list dialog is already showing, so only the pick is sent after the reset.
		server.reset(); // the server restarts and forgets the session
		ShadowToast.reset();
		// The session-expired toast is awaited, and the label must not show the refused customer.
		shadowOf(latest()).clickOnItem(1);
		waitFor(() -> "会话已过期,请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals("华康医院", ((TextView) q.findViewById(R.id.TextView01)).getText().toString());
	}

	@Test
	public void searchingGoods() {
		queryActivity q = open("sales", "sales123");
		// The sales user searches without choosing a customer, and its cart rows later carry C001.
		assertEquals(View.GONE, q.findViewById(R.id.ButtonChooseCustomer).getVisibility());
		((Button) q.findViewById(R.id.ButtonQuery)).performClick();
		idle();
		type("");
		ok("请输入查询条件!");

		search(q, "a01", false);
		// The lower-case "a01" still finds the opcodes A0101 and A0102. For this user the stock
		// memo reads 有货 or 缺货 rather than a number.
		assertEquals(List.of("A0101", "A0102"), column(q.list1, "opcode"));
		assertEquals("库存:有货", q.list1.get(0).get("stmemo"));
		search(q, "blg", false);
		assertEquals(List.of("板蓝根颗粒"), column(q.list1, "goodsname"));
		assertEquals("库存:缺货", q.list1.get(0).get("stmemo"));
		search(q, "阿", false);
		assertEquals(2, q.list1.size());
		// With the toggle on, only the user's own goods remain, so 阿 narrows from two rows to one.
		search(q, "阿", true);
		assertEquals(List.of("阿莫西林胶囊"), column(q.list1, "goodsname"));

		search(q, "维生素", false);
		// The first page holds 20 rows, so position 20 is the 更多... footer.
		assertEquals(20, q.list1.size());
		// a second tap on 更多... while the next page loads starts no second query
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks go into held instead of running, so the number of queued page loads can be
		// counted.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		q.mListview.performItemClick(null, 20, 20);
		q.mListview.performItemClick(null, 20, 20);
		assertEquals(1, held.size());
		held.get(0).run();
		// Running the held task appends the remaining 2 rows: 20 + 2 = 22.
		waitFor(() -> q.list1.size() == 22);
		assertEquals("维生素C片22号", q.list1.get(21).get("goodsname"));
	}

	@Test
	public void addingGoodsChecksTheBusinessScope() throws SQLException {
		queryActivity q = open("sales", "sales123");
		search(q, "阿莫", false);
		// Quantity 3 of the first 阿莫 row is stored as C001 G001 3.
		addToCart(q, 0, "3");
		ok("已添加到购物车");
		assertEquals("C001 G001 3;", cart("sales"));

		search(q, "血糖", false);
		addToCart(q, 0, "2");
		// The goods lie outside the customer's business scope. The add waits on this confirm
		// dialog, and the cart is unchanged until it is accepted.
		waitFor(() -> latest() != null && latest().isShowing() && message(latest()).contains("超出客户经营范围"));
		assertEquals("C001 G001 3;", cart("sales"));
		// Accepting adds the row anyway, after G001.
		ok(latest());
		ok("已添加到购物车");
		assertEquals("C001 G001 3;C001 G005 2;", cart("sales"));
	}

	@Test
	public void theFooterRowCannotBeAddedToTheCart() {
		queryActivity q = open("sales", "sales123");
		search(q, "阿莫", false);
		// Position 1 is the footer after the single result, so no quantity dialog may open.
		longPressMenu(q, q.mListview, 1, queryActivity.ADD_TO_CAR_ID);
		assertNull(showing("请输入采购数量", ""));
	}

	@Test
	public void anAddTheServerRefusesShowsItsAnswer() {
		queryActivity q = open("sales", "sales123");
		search(q, "阿莫", false);
		// The click starts detailActivity, which is built from the captured intent.
		q.mListview.performItemClick(null, 0, 0);
		detailActivity d = build(detailActivity.class, started(q));
		server.reset(); // the server restarts and forgets the session
		addToCart(q, 0, "3");
		ok("会话已过期,请重新登录"); // the scope check's answer, confirmed
		// The add itself then reports the same message.
		ok("会话已过期,请重新登录");
		((EditText) d.findViewById(R.id.EditTextGoodsqty)).setText("4");
		((Button) d.findViewById(R.id.Button_commit)).performClick();
		// The detail screen's commit goes through the same two dialogs and leaves the screen open.
		ok("会话已过期,请重新登录");
		ok("会话已过期,请重新登录");
		assertFalse(d.isFinishing());
	}

	@Test
	public void aGoodsRowOpensItsDetailAndAddsFromThere() throws SQLException {
		queryActivity q = open("sales", "sales123");
		search(q, "阿莫", false);
		q.mListview.performItemClick(null, 0, 0);
		detailActivity d = build(detailActivity.class, started(q));
		assertEquals("品名:阿莫西林胶囊", ((TextView) d.findViewById(R.id.TextViewGoodsname)).getText().toString());
		// The same goods cost 13.75 for the customer admin chose in choosingACustomer.
		assertEquals("单价(￥):12.50", ((TextView) d.findViewById(R.id.TextViewUintPrice)).getText().toString());
		assertEquals("库存:有货", ((TextView) d.findViewById(R.id.TextViewStmemo)).getText().toString());

		((EditText) d.findViewById(R.id.EditTextGoodsqty)).setText("4");
		((Button) d.findViewById(R.id.Button_commit)).performClick();
		ok("已添加到购物车");
		// A successful commit finishes the detail screen.
		assertTrue(d.isFinishing());
		assertEquals("C001 G001 4;", cart("sales"));
	}

	@Test
	public void theCartIsChangedAndSubmittedAsAnOrder() throws SQLException {
		// Seeds two cart rows directly: G001 at 12.50 and G003 at 9.60.
		try (Statement st = server.db().createStatement()) {
			st.execute("insert into shop_cart(username, customid, goodsid, goodsqty, unitprice) values"
					+ " ('sales', 'C001', 'G001', 3, 12.50), ('sales', 'C001', 'G003', 1, 9.60)");
		}
		queryActivity q = open("sales", "sales123");
		((Button) q.findViewById(R.id.ButtonShopcar)).performClick();
		confirmActivity c = build(confirmActivity.class, started(q));
		// The cart loads in the background, and each row shows as "(opcode)name".
		waitFor(() -> c.list_shopcar.size() == 2);
		assertEquals("(A0101)阿莫西林胶囊", c.list_shopcar.get(0).get("goods"));
		ListView lv = (ListView) c.findViewById(R.id.ListView01);

		// Changing row 0's quantity to 5 reloads the cart, so the wait checks the reloaded row.
		longPressMenu(c, lv, 0, confirmActivity.MOD_CAR_ID);
		type("5");
		ok("操作成功");
		waitFor(() -> c.list_shopcar.size() == 2 && "5".equals(c.list_shopcar.get(0).get("goodsqty")));
		// Deleting row 1 asks for confirmation first. Afterwards only G001 with quantity 5
		// remains.
		longPressMenu(c, lv, 1, confirmActivity.DEL_CAR_ID);
		ok("你选择了删除这条记录,确定?");
		ok("操作成功");
		waitFor(() -> c.list_shopcar.size() == 1);
		assertEquals("C001 G001 5;", cart("sales"));

		((Button) c.findViewById(R.id.Button_commit)).performClick();
		// A commit without a delivery address is refused. Tapping the address field offers two
		// addresses, and item 1 is T02.
		ok("请选择送货地址");
		c.findViewById(R.id.EditTexttargetpos).performClick();
		waitFor(() -> latest() != null && latest().isShowing() && latest().getListView() != null
				&& latest().getListView().getCount() == 2);
		shadowOf(latest()).clickOnItem(1);
		assertEquals("华康大药房 城东仓库", ((EditText) c.findViewById(R.id.EditTexttargetpos)).getText().toString());
		((EditText) c.findViewById(R.id.EditTextmemo)).setText("周五前送到");
		((Button) c.findViewById(R.id.Button_commit)).performClick();
		ok("确定提交订单?");
		// Finds the untitled dialog by message prefix and keeps its full text, which includes the
		// order number.
		String shown = message(dialog(null, "提交成功!单号:SO"));

		// Exactly one order with one detail line. The total 62.50 is 5 × 12.50, the only cart line
		// left.
		try (Statement st = server.db().createStatement();
				ResultSet rs = st.executeQuery("select o.docno, o.customid, o.targetposid, o.docmemo, o.total,"
						+ " d.goodsid, d.goodsqty from shop_order o join shop_order_dtl d on d.docid = o.docid")) {
			assertTrue(rs.next());
			assertEquals("提交成功!单号:" + rs.getString(1), shown);
			assertEquals("C001 T02 周五前送到 62.50 G001 5", rs.getString(2) + " " + rs.getString(3) + " "
					+ rs.getString(4) + " " + rs.getBigDecimal(5) + " " + rs.getString(6) + " " + rs.getInt(7));
			assertFalse(rs.next());
		}
		// Submitting empties the cart, so a second commit is refused.
		assertEquals("", cart("sales"));
		ok(latest());
		((Button) c.findViewById(R.id.Button_commit)).performClick();
		ok("购物车中还没有商品,请选择要采购的商品");
	}

	@Test
	public void aCartChangeTheServerRefusesShowsItsAnswer() throws SQLException {
		try (Statement st = server.db().createStatement()) {
			st.execute("insert into shop_cart(username, customid, goodsid, goodsqty, unitprice) values"
					+ " ('sales', 'C001', 'G001', 3, 12.50)");
		}
		queryActivity q = open("sales", "sales123");
		((Button) q.findViewById(R.id.ButtonShopcar)).performClick();
		confirmActivity c = build(confirmActivity.class, started(q));
		waitFor(() -> c.list_shopcar.size() == 1);
		// After the reset, the quantity change is refused and the reload that follows reports the
		// same message.
		server.reset(); // the server restarts and forgets the session
		longPressMenu(c, (ListView) c.findViewById(R.id.ListView01), 0, confirmActivity.MOD_CAR_ID);
		type("5");
		ok("会话已过期,请重新登录");
		ok("会话已过期,请重新登录"); // the cart loaded again
	}

	@Test
	public void aCartOrAddressAnswerThatIsNoJsonIsShown() throws Exception {
		queryActivity q = open("sales", "sales123");
		// From here every answer is non-JSON. Both the cart load and the address lookup then show
		// the JSON parser's message under 提示.
		serverAnswersNotJson();
		((Button) q.findViewById(R.id.ButtonShopcar)).performClick();
		confirmActivity c = build(confirmActivity.class, started(q));
		AlertDialog cart = dialog("提示", "Value ");
		assertTrue(message(cart).endsWith("cannot be converted to JSONObject"));
		ok(cart);
		c.findViewById(R.id.EditTexttargetpos).performClick();
		AlertDialog address = dialog("提示", "Value ");
		assertTrue(message(address).endsWith("cannot be converted to JSONObject"));
	}

	@Test
	public void backCancelsAFirstSearchInProgress() {
		queryActivity q = open("sales", "sales123");
		List<Runnable> held = new ArrayList<Runnable>();
		// The typed search is queued but not run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		((Button) q.findViewById(R.id.ButtonQuery)).performClick();
		idle();
		type("维生素");
		assertEquals(1, held.size());
		// With a search pending, back does not ask to quit. Running the held task afterwards
		// leaves list1 empty.
		q.onBackPressed();
		idle();
		assertNotEquals("确定退出？", message(latest()));
		held.get(0).run();
		idle();
		assertEquals(0, q.list1.size());
	}

	@Test
	public void anAddOrAnOrderAnsweredAfterTheScreenTurnedIsShownThere() throws SQLException {
		queryActivity q = open("sales", "sales123");
		search(q, "阿莫", false);
		q.mListview.performItemClick(null, 0, 0);
		// A controller is used so that the detail screen can be recreated while its add is held.
		ActivityController<detailActivity> d = Robolectric.buildActivity(detailActivity.class, started(q)).setup();
		((EditText) d.get().findViewById(R.id.EditTextGoodsqty)).setText("4");
		// Tasks started after this wait for the latch, so the commit's reply comes only after
		// recreate.
		CountDownLatch turned = holdTasks();
		((Button) d.get().findViewById(R.id.Button_commit)).performClick();
		d.recreate();
		turned.countDown();
		ok("已添加到购物车");
		// After recreate, d.get() is the new instance, and that instance is the one finishing.
		assertTrue(d.get().isFinishing());

		((Button) q.findViewById(R.id.ButtonShopcar)).performClick();
		ActivityController<confirmActivity> c = Robolectric.buildActivity(confirmActivity.class, started(q)).setup();
		waitFor(() -> c.get().list_shopcar.size() == 1);
		c.get().findViewById(R.id.EditTexttargetpos).performClick();
		waitFor(() -> latest() != null && latest().isShowing() && latest().getListView() != null
				&& latest().getListView().getCount() == 2);
		shadowOf(latest()).clickOnItem(1);
		((Button) c.get().findViewById(R.id.Button_commit)).performClick();
		// The latch is taken after the commit tap but before the order is confirmed, so only the
		// submission is held.
		turned = holdTasks();
		ok("确定提交订单?");
		c.recreate();
		turned.countDown();
		AlertDialog answer = dialog(null, "提交成功!单号:SO");
		assertSame(c.get(), owner(answer)); // shown on the new screen
		assertEquals("", cart("sales"));
	}

	@Test
	public void anAddFromTheListAnsweredAfterTheScreenTurnedIsShownThere() throws SQLException {
		open("sales", "sales123");
		// The list screen is rebuilt through a controller so it can be recreated. The screen
		// opened by open is not used again.
		ActivityController<queryActivity> c = Robolectric.buildActivity(queryActivity.class,
				new Intent(main, queryActivity.class)).setup();
		search(c.get(), "阿莫", false);
		CountDownLatch turned = holdTasks();
		addToCart(c.get(), 0, "3");
		c.recreate();
		turned.countDown();
		AlertDialog answer = dialog(null, "已添加到购物车");
		// The confirmation must belong to the recreated list screen.
		assertSame(c.get(), owner(answer));
		assertEquals("C001 G001 3;", cart("sales"));
	}
}
