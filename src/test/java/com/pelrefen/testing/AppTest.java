/*
 * Base of the app's tests: before each test it starts the StubServer once per class loader, or
 * resets it if it already runs, refreshes the served files and points ConstSet's URLs at it. The
 * static helpers drive the Robolectric main looper while the app's background work runs on real
 * threads. waitFor polls a condition between looper runs, and idle runs one pass. signIn,
 * openModule and findText chain those steps to reach a screen.
 */
package com.pelrefen.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.R;
import com.pelrefen.sf.login;
import com.pelrefen.util.ConstSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stub.StubServer;

/**
 * Base of the app's tests: one stand-in server per test JVM sandbox with its data loaded anew and
 * the files of stubs/files copied into the folder it serves for every test, ConstSet pointed at it,
 * and the real tabs of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShimTabHost.class, ShimTabSpec.class, ShimTabActivity.class,
		ShimLocalActivityManager.class })
public abstract class AppTest {
	// Static, so one server and one files folder serve every test in the same class loader; both
	// are made on the first test and reused afterwards.
	protected static StubServer server;
	protected static File files;

	@Before
	public void startStub() throws Exception {
		if (server == null) {
			// Port 0 lets the server pick a free port, which port() reads back for the web URL
			// below.
			files = Files.createTempDirectory("stubfiles").toFile();
			server = StubServer.start(0, new File("stubs/sql"), files);
		} else {
			// Reset reloads the server's data, so a test sees none of the rows an earlier test
			// changed.
			server.reset();
		}
		// REPLACE_EXISTING restores files a test deleted or overwrote. Files a test added that
		// stubs/files does not have stay in place. stubs/files must exist under the working
		// directory, or listFiles gives null and the loop throws.
		for (File f : new File("stubs/files").listFiles()) {
			Files.copy(f.toPath(), new File(files, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Removes the non-JSON page serverAnswersNotJson may have left, so it never outlives its
		// test.
		new File(files, "bacreatorServlet").delete();
		// All three fields are set on every test because serverAnswersNotJson repoints base.
		ConstSet.base = server.base();
		ConstSet.downloadappurl = server.filesUrl();
		ConstSet.weburl = "http://127.0.0.1:" + server.port() + "/bs/ql.html";
	}

	/**
	 * From now on the stand-in answers the app's server calls with a page that is not JSON, as a web
	 * server in maintenance would (BAMethods built before keep the real server).
	 */
	protected static void serverAnswersNotJson() throws IOException {
		Files.write(new File(files, "bacreatorServlet").toPath(), "系统维护中".getBytes("UTF-8"));
		// base now points at the served files folder, where the page written above sits under the
		// name bacreatorServlet.
		ConstSet.base = server.filesUrl();
	}

	/** Runs the main looper until the condition holds (background tasks use real threads). */
	public static void waitFor(BooleanSupplier condition) {
		// Wall-clock deadline: 20000 ms from the first call, whatever the looper does.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that turns true on the
			// last pass still returns.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// A 10 ms sleep gives the background threads time between looper passes.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs what is queued on the main looper (e.g. a dialog button's listener). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the login form and taps 登录; returns the login screen. */
	public static login tryLogin(ActivityController<login> c, String user, String pass) {
		login a = c.get();
		((EditText) a.findViewById(R.id.UserName)).setText(user);
		((EditText) a.findViewById(R.id.PassWord)).setText(pass);
		((Button) a.findViewById(R.id.Login)).performClick();
		return a;
	}

	/** Signs in from the launcher screen and opens the MainActivity it starts. */
	public static MainActivity signIn(String user, String pass) {
		ActivityController<login> c = Robolectric.buildActivity(login.class).setup();
		login a = tryLogin(c, user, pass);
		// login finishes only once its sign-in answer arrives from a background thread. Its next
		// started activity must then be MainActivity's intent.
		waitFor(() -> a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertNotNull(next);
		// MainActivity is built from the intent login started, so it gets whatever extras login
		// put in it; setup runs it up to resumed.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Taps the home grid cell with this label and returns the module's activity. */
	public static Activity openModule(MainActivity main, String label) {
		// Tab 0 holds the home grid, which lives in the child activity registered under the id
		// layout1.
		main.getTabHost().setCurrentTab(0);
		GridView grid = (GridView) main.getLocalActivityManager().getActivity("layout1")
				.findViewById(R.id.GridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each cell is drawn fresh from the adapter and matched on its ItemText. The click
			// passes the position as the item id as well.
			View cell = grid.getAdapter().getView(i, null, grid);
			if (label.equals(((TextView) cell.findViewById(R.id.ItemText)).getText().toString())) {
				grid.performItemClick(cell, i, i);
				// Runs the click's queued work so the module's activity has become the tab host's
				// current activity before it is read.
				shadowOf(Looper.getMainLooper()).idle();
				return main.getCurrentActivity();
			}
		}
		fail("no module " + label);
		// Never reached, since fail throws; the method still needs a return for the compiler.
		return null;
	}

	/** Finds the first TextView (or Button) under root whose text equals text. */
	public static TextView findText(View root, String text) {
		// Depth-first, a parent before its children, and the first match wins. Button extends
		// TextView, so buttons match too.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView t = findText(g.getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
