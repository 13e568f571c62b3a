/*
 * Tests the shell around the modules. Signing in fills the home grid with the user's modules and
 * opens a session, while empty fields and a wrong password are refused. A remembered password is
 * prefilled until a menu item clears it, and the version check offers a newer release. An expired
 * session sends a screen back to login.
 */
package com.pelrefen.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.pelrefen.Activity.func.feedback.FeedbackActivity;
import com.pelrefen.testing.AppTest;
import com.pelrefen.util.PelrefenApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShellTest extends AppTest {

	/**
	 * Reads the home grid inside the tab activity layout1; each adapter item is a map whose
	 * ItemText entry is the label.
	 */
	private static List<String> gridLabels(MainActivity main) {
		GridView grid = (GridView) main.getLocalActivityManager().getActivity("layout1")
				.findViewById(R.id.GridView);
		ListAdapter a = grid.getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			labels.add((String) ((Map<?, ?>) a.getItem(i)).get("ItemText"));
		}
		return labels;
	}

	@Test
	public void signInOpensTheHomeGridWithTheUsersModules() {
		MainActivity main = signIn("sales", "sales123");
		// The grid lists only the modules granted to this user, in this order.
		assertEquals(List.of("库存汇总", "销售汇总", "采购申请", "客户欠款", "意见反馈", "网页版"), gridLabels(main));
		assertEquals("layout1", main.getTabHost().getCurrentTabTag());
		PelrefenApp app = (PelrefenApp) RuntimeEnvironment.getApplication();
		assertTrue(app.isSessionValid());
		// The session also carries the customer id tied to the sales user.
		assertEquals("C001", app.getSessioncustomid());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() {
		ActivityController<login> c = Robolectric.buildActivity(login.class).setup();
		tryLogin(c, "admin", "");
		// An empty password is refused at once with a toast, before any wait.
		assertEquals("请输入用户名和密码!", ShadowToast.getTextOfLatestToast());
		tryLogin(c, "admin", "wrong");
		// The wrong password is refused only once the server answers, so the toast is waited for;
		// the login screen stays and starts nothing.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(c.get().isFinishing());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void aRememberedPasswordIsPrefilledUntilTheMenuClearsIt() {
		ActivityController<login> c = Robolectric.buildActivity(login.class).setup();
		((CheckBox) c.get().findViewById(R.id.CheckBox01)).setChecked(true);
		tryLogin(c, "admin", "admin123");
		// The login screen finishing marks a successful sign-in.
		waitFor(() -> c.get().isFinishing());

		login again = Robolectric.buildActivity(login.class).setup().get();
		assertEquals("admin", ((EditText) again.findViewById(R.id.UserName)).getText().toString());
		assertEquals("admin123", ((EditText) again.findViewById(R.id.PassWord)).getText().toString());

		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(c.get()).getNextStartedActivity()).setup().get();
		// Menu item item05 clears the stored password and the remember box, as the next fresh
		// login screen shows.
		shadowOf(main).clickMenuItem(R.id.item05);
		login cleared = Robolectric.buildActivity(login.class).setup().get();
		assertEquals("", ((EditText) cleared.findViewById(R.id.PassWord)).getText().toString());
		assertFalse(((CheckBox) cleared.findViewById(R.id.CheckBox01)).isChecked());
	}

	@Test
	public void theVersionCheckOffersANewerVersion() {
		signIn("admin", "admin123");
		// The version answer arrives after sign-in, so a dialog is waited for.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("修正若干问题"));
	}

	@Test
	public void anExpiredSessionGoesBackToSignIn() {
		signIn("admin", "admin123");
		PelrefenApp app = (PelrefenApp) RuntimeEnvironment.getApplication();
		// An expiry one second in the past makes a module screen created afterwards finish at once
		// and start the login screen.
		app.setmExpiresTime(System.currentTimeMillis() - 1000);
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(login.class.getName(), next.getComponent().getClassName());
	}
}
