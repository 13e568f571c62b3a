/*
 * Checks the web-version module. It loads ConstSet.weburl in a WebView with a quick login token as
 * the q parameter. Its back key walks the page history before asking to close the module's tab.
 */
package com.pelrefen.Activity.func.webmbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.testing.AppTest;
import com.pelrefen.util.ConstSet;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebVersionTest extends AppTest {

	@Test
	public void opensTheWebPageWithTheQuickLoginToken() {
		MainActivity main = signIn("admin", "admin123");
		queryActivity web = (queryActivity) openModule(main, "网页版");
		WebView wv = (WebView) web.findViewById(R.id.wv);
		waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null);
		String url = shadowOf(wv).getLastLoadedUrl();
		assertTrue(url.startsWith(ConstSet.weburl + "?q="));
		// The q value is Base64 text; decoded, it must join weekday, user, month, day and password
		// with dashes.
		String token = new String(Base64.decode(url.substring(url.indexOf("?q=") + 3), Base64.DEFAULT));
		Calendar c = Calendar.getInstance();
		// Calendar counts Sunday as 1, so the token's weekday runs Monday 1 to Sunday 7: Sunday
		// maps to 7, Tuesday (3) to 2.
		int weekday = c.get(Calendar.DAY_OF_WEEK) == 1 ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
		// Calendar months start at 0, hence the +1, so March becomes 3.
		assertEquals(weekday + "-admin-" + (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH) + "-admin123", token);
	}

	@Test
	public void backGoesBackInThePageHistoryThenAsksAndClosesTheTab() {
		MainActivity main = signIn("admin", "admin123");
		queryActivity web = (queryActivity) openModule(main, "网页版");
		WebView wv = (WebView) web.findViewById(R.id.wv);
		waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null);
		// the page's own navigation, as the host's history records it
		shadowOf(wv).pushEntryToHistory(shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).pushEntryToHistory(ConstSet.weburl + "?page=2");
		assertTrue(wv.canGoBack());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		// The tab is still open: the home tab plus this module.
		assertEquals(2, main.getTabWidget().getChildCount());

		// With no history left, the next back key asks before closing.
		while (wv.canGoBack()) {
			wv.goBack();
		}
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出功能?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming closes the module's tab and returns to the home tab, layout1.
		assertEquals(1, main.getTabWidget().getChildCount());
		assertEquals("layout1", main.getTabHost().getCurrentTabTag());
	}
}
