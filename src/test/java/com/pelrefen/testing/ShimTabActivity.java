/*
 * Robolectric shadow for TabActivity that hands the tab calls back to the framework: getTabHost
 * and getTabWidget run the real TabActivity code through a reflector, and getCurrentActivity asks
 * the activity's LocalActivityManager.
 */
package com.pelrefen.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** TabActivity with the real tab host and the tab manager's current activity. */
@Implements(TabActivity.class)
public class ShimTabActivity extends ShadowTabActivity {
	@RealObject
	private TabActivity real;

	@Implementation
	@Override
	protected TabHost getTabHost() {
		// @Direct runs TabActivity's own method. Calling real.getTabHost() instead would be routed
		// back to this shadow and recurse.
		return reflector(TabActivityReflector.class, real).getTabHost();
	}

	@Implementation
	@Override
	protected TabWidget getTabWidget() {
		return reflector(TabActivityReflector.class, real).getTabWidget();
	}

	@Implementation
	@Override
	protected Activity getCurrentActivity() {
		return real.getLocalActivityManager().getCurrentActivity();
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector {
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();
	}
}
