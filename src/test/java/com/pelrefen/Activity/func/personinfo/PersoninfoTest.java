/*
 * Covers the contact list and the user's own record. A search by name or pinyin plus department
 * fills the list. The long-press items dial the mobile or desk number, copy the email address to
 * the clipboard and send a mail. The edit screen loads the signed-in user's details, saves new
 * ones and shows them again when reopened. The second test long-presses the footer row and then
 * makes the server answer with a page that is not JSON.
 */
package com.pelrefen.Activity.func.personinfo;

import static com.pelrefen.testing.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PersoninfoTest extends AppTest {

	/**
	 * The first input is the name and the second the department; an empty department leaves that
	 * filter off.
	 */
	private static void search(queryActivity q, String name, String dept) {
		AlertDialog d = searchForm(q);
		List<EditText> inputs = fields(d);
		inputs.get(0).setText(name);
		inputs.get(1).setText(dept);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static editActivity openEdit(MainActivity main, queryActivity q) {
		((Button) q.findViewById(R.id.ButtonUpdate)).performClick();
		// The edit screen loads in the background, so the helper waits until the name label shows
		// admin's own entry before returning.
		editActivity e = started(main, editActivity.class);
		waitFor(() -> ((TextView) e.findViewById(R.id.TextView_employeename)).getText().toString().equals("(001)张经理"));
		return e;
	}

	@Test
	public void searchContactThemAndEditOwnDetails() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) openModule(main, "通讯录");
		ListView lv = (ListView) q.findViewById(R.id.ListView01);
		search(q, "张", "");
		waitFor(() -> rows(q).size() == 2);
		// Pinyin matches the name as Chinese characters do, and adding the department narrows the
		// two earlier matches to one.
		search(q, "zhang", "销售");
		waitFor(() -> rows(q).size() == 1);
		assertEquals("姓名:(004)张小红", rows(q).get(0).get("employeename"));

		longPressMenu(q, lv, 0, queryActivity.TAKEMOBILE);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel://13800000004", dial.getDataString());
		longPressMenu(q, lv, 0, queryActivity.TAKEPHONE);
		assertEquals("tel://020-88880004", shadowOf(main).getNextStartedActivity().getDataString());
		longPressMenu(q, lv, 0, queryActivity.TAKEEMAIL);
		ClipboardManager cbm = (ClipboardManager) q.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("zhangxh@example.com", cbm.getText().toString());
		// The copy item puts the address on the clipboard and confirms it with a toast; it starts
		// no activity.
		assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast());
		longPressMenu(q, lv, 0, queryActivity.SENDEMAIL);
		// The started intent wraps the real send intent in EXTRA_INTENT, so the action and
		// recipients are read from that inner intent.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "zhangxh@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// 修改: own details load, new ones are stored and shown on reload
		editActivity e = openEdit(main, q);
		assertEquals("13800000001", ((EditText) e.findViewById(R.id.EditText_mobile)).getText().toString());
		((EditText) e.findViewById(R.id.EditText_mobile)).setText("13911112222");
		((EditText) e.findViewById(R.id.EditText_phone)).setText("020-66667777");
		((EditText) e.findViewById(R.id.EditText_email)).setText("zjl@example.com");
		((Button) e.findViewById(R.id.Button_commit)).performClick();
		// Saving first asks for confirmation, and the success message arrives only after the
		// background save, hence the wait.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "保存成功!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// A fresh edit screen reloads from the server, so equal fields prove the new details were
		// stored and not just kept on screen.
		editActivity again = openEdit(main, q);
		assertEquals("13911112222", ((EditText) again.findViewById(R.id.EditText_mobile)).getText().toString());
		assertEquals("020-66667777", ((EditText) again.findViewById(R.id.EditText_phone)).getText().toString());
		assertEquals("zjl@example.com", ((EditText) again.findViewById(R.id.EditText_email)).getText().toString());
	}

	@Test
	public void theFooterRowsMenuDoesNothingAndAFailedLoadOfOwnDetailsIsReported() throws Exception {
		MainActivity main = signIn("admin", "admin123");
		queryActivity q = (queryActivity) open(main, "通讯录");
		ListView lv = (ListView) q.findViewById(R.id.ListView01);
		search(q, "张", "");
		waitFor(() -> rows(q).size() == 2);
		// With two results the footer is position 2, and neither a known item nor the unknown id
		// 99 starts any activity.
		longPressMenu(q, lv, 2, queryActivity.TAKEMOBILE);
		longPressMenu(q, lv, 2, 99);
		assertNull(shadowOf(main).getNextStartedActivity());

		// 修改 while the server answers a page that is not JSON
		serverAnswersNotJson();
		((Button) q.findViewById(R.id.ButtonUpdate)).performClick();
		editActivity e = started(main, editActivity.class);
		// The failed load shows the exception's class name, and the mobile field stays empty.
		dialog("提示", "org.json.JSONException");
		assertEquals("", ((EditText) e.findViewById(R.id.EditText_mobile)).getText().toString());
	}
}
