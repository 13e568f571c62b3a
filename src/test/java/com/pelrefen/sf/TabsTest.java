/*
 * Tests how the main screen keeps modules as tabs. Extra modules are granted to admin in the
 * database, and each one tapped opens as a tab beside the home tab layout1. At most four tabs stay
 * open, the oldest module closing first, and back with confirmation closes a tab. A module whose
 * screen class this build lacks is refused without closing others. The open modules and current
 * tab are saved and restored.
 */
package com.pelrefen.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.TabHost;

import com.pelrefen.Activity.func.feedback.FeedbackActivity;
import com.pelrefen.testing.AppTest;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends AppTest {

	/** Gives admin extra modules in the stand-in's data: label → screen class. */
	private static void addModules(String... labelAndClass) throws Exception {
		// Arguments come in label and class pairs, so their count must be even; the tag takes the
		// even index, giving FuncTab0, FuncTab2, FuncTab4 and FuncTab6 for four modules.
		for (int i = 0; i < labelAndClass.length; i += 2) {
			String id = "FuncTab" + i;
			try (PreparedStatement p = server.db().prepareStatement(
					"insert into phone_module values (?, 'P8', '测试', ?, ?, 'module.png', ?)")) {
				p.setString(1, id);
				p.setString(2, labelAndClass[i]);
				p.setString(3, labelAndClass[i + 1]);
				p.setInt(4, 800 + i);
				p.executeUpdate();
			}
			// Granting the module to admin in phone_user_module is what puts it in admin's grid.
			try (PreparedStatement p = server.db().prepareStatement(
					"insert into phone_user_module values ('admin', ?)")) {
				p.setString(1, id);
				p.executeUpdate();
			}
		}
	}

	/**
	 * Reads tags from the static MainActivity.list and checks it has as many entries as the widget
	 * has tabs, so the two cannot drift apart unnoticed.
	 */
	private static List<String> tabTags(TabHost host) {
		List<String> tags = new ArrayList<String>();
		for (TabHost.TabSpec spec : MainActivity.list) {
			tags.add(spec.getTag());
		}
		assertEquals(host.getTabWidget().getChildCount(), tags.size());
		return tags;
	}

	@Test
	public void aTappedModuleOpensAsATabAndTheFourthClosesTheOldest() throws Exception {
		String screen = FeedbackActivity.class.getName();
		addModules("模块一", screen, "模块二", screen, "模块三", screen, "模块四", screen);
		MainActivity main = signIn("admin", "admin123");
		Activity first = openModule(main, "模块一");
		assertTrue(first instanceof FeedbackActivity);
		assertEquals("FuncTab0", main.getTabHost().getCurrentTabTag());
		openModule(main, "模块二");
		openModule(main, "模块三");
		// Three modules plus layout1 make four tabs.
		assertEquals(4, main.getTabWidget().getChildCount());

		// A fourth module closes the oldest module tab, FuncTab0, never layout1, and the new one
		// becomes current.
		openModule(main, "模块四");
		assertEquals(List.of("layout1", "FuncTab2", "FuncTab4", "FuncTab6"), tabTags(main.getTabHost()));
		assertEquals("FuncTab6", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void backAndOkOnAModuleClosesItsTab() throws Exception {
		addModules("模块一", FeedbackActivity.class.getName());
		MainActivity main = signIn("admin", "admin123");
		Activity module = openModule(main, "模块一");
		// Back asks first; only the positive answer closes the tab, and idle lets the close
		// finish.
		module.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("layout1"), tabTags(main.getTabHost()));
		// Closing the tab also drops the module from MainAppGridActivity.currentModules.
		assertTrue(MainAppGridActivity.currentModules.isEmpty());
	}

	@Test
	public void aModuleThisBuildLacksIsNotKeptOpen() throws Exception {
		// The class name points at no screen in this build, so opening it shows an update-needed
		// toast and adds nothing.
		addModules("新模块", "com.pelrefen.Activity.func.none.queryActivity");
		MainActivity main = signIn("admin", "admin123");
		openModule(main, "新模块");
		assertEquals("需要更新客户端才能使用", ShadowToast.getTextOfLatestToast());
		assertTrue(MainAppGridActivity.currentModules.isEmpty());
		assertEquals(1, main.getTabWidget().getChildCount());
	}

	@Test
	public void aModuleThisBuildLacksClosesNoOpenTab() throws Exception {
		String screen = FeedbackActivity.class.getName();
		addModules("模块一", screen, "模块二", screen, "模块三", screen,
				"新模块", "com.pelrefen.Activity.func.none.queryActivity");
		MainActivity main = signIn("admin", "admin123");
		openModule(main, "模块一");
		openModule(main, "模块二");
		openModule(main, "模块三");
		openModule(main, "新模块");
		assertEquals("需要更新客户端才能使用", ShadowToast.getTextOfLatestToast());
		// Three tabs are open, so a fourth would close the oldest, but the refused module closes
		// none.
		assertEquals(List.of("layout1", "FuncTab0", "FuncTab2", "FuncTab4"), tabTags(main.getTabHost()));
	}

	@Test
	public void theSavedCurrentTabIsSelectedAgainOnRestore() throws Exception {
		String screen = FeedbackActivity.class.getName();
		addModules("模块一", screen, "模块二", screen);
		MainActivity main = signIn("admin", "admin123");
		openModule(main, "模块一");
		openModule(main, "模块二");
		main.getTabHost().setCurrentTabByTag("FuncTab0");
		Bundle saved = new Bundle();
		((MainAppGridActivity) main.getLocalActivityManager().getActivity("layout1")).onSaveInstanceState(saved);

		// the state comes back through a parcel, as after the process was recreated
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);

		// A new MainActivity is built and the saved state is handed straight to its home grid
		// activity.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		((MainAppGridActivity) again.getLocalActivityManager().getActivity("layout1")).onRestoreInstanceState(restored);
		// The saved modules reopen in order, and the tab current at saving, FuncTab0, is selected
		// again rather than the last opened.
		assertEquals(List.of("layout1", "FuncTab0", "FuncTab2"), tabTags(again.getTabHost()));
		assertEquals("FuncTab0", again.getTabHost().getCurrentTabTag());
	}

	@Test
	public void aRestoreInTheSameProcessReopensTheSavedModules() throws Exception {
		String screen = FeedbackActivity.class.getName();
		addModules("模块一", screen, "模块二", screen);
		MainActivity main = signIn("admin", "admin123");
		openModule(main, "模块一");
		openModule(main, "模块二");
		Bundle saved = new Bundle();
		((MainAppGridActivity) main.getLocalActivityManager().getActivity("layout1")).onSaveInstanceState(saved);

		// Here the same Bundle is reused without a parcel, as in a restore within one process.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		((MainAppGridActivity) again.getLocalActivityManager().getActivity("layout1")).onRestoreInstanceState(saved);
		assertEquals(List.of("layout1", "FuncTab0", "FuncTab2"), tabTags(again.getTabHost()));
	}

	@Test
	public void aRestoredModuleThisBuildLacksIsLeftOut() throws Exception {
		addModules("模块一", FeedbackActivity.class.getName());
		MainActivity main = signIn("admin", "admin123");
		openModule(main, "模块一");
		// A saved entry needs module_id, mainclassname and ItemText; this one names a class
		// missing from the build.
		HashMap<String, Object> lacking = new HashMap<String, Object>();
		lacking.put("module_id", "FuncNone");
		lacking.put("mainclassname", "com.pelrefen.Activity.func.none.queryActivity");
		lacking.put("ItemText", "新模块");
		ArrayList<HashMap<String, Object>> modules = new ArrayList<HashMap<String, Object>>();
		modules.add(lacking);
		modules.addAll(MainAppGridActivity.currentModules);
		Bundle saved = new Bundle();
		// The list and current tab go under the keys MainAppGridActivity reads on restore.
		saved.putSerializable(MainAppGridActivity.PELREFEN_CURRENT_MODULES, modules);
		saved.putString(MainAppGridActivity.PELREFEN_CURRENT_TAB, "FuncTab0");

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		((MainAppGridActivity) again.getLocalActivityManager().getActivity("layout1")).onRestoreInstanceState(saved);
		// The lacking entry is skipped: only FuncTab0 reopens, and currentModules holds just the
		// entry that was open before.
		assertEquals(List.of("layout1", "FuncTab0"), tabTags(again.getTabHost()));
		assertEquals(List.of(modules.get(1)), MainAppGridActivity.currentModules);
	}
}
