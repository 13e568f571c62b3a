/*
 * Shadow of LocalActivityManager that keeps the tab children by id, in insertion order, each with
 * its controller, intent and own lifecycle state. The dispatch calls record the group's state, and
 * a child is moved step by step toward it. makeCurrent pauses the previous current child, so only
 * the current one can reach RESUMED. startActivity reuses a child whose intent filter-equals the
 * new one; otherwise it destroys the old child and builds a new one. No instance state is saved.
 */
package com.pelrefen.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tab activities built by Robolectric: each child is created with the TabActivity as its parent
 * (its decor goes into the tab content, never into a window of its own) and follows the group's
 * state; only the current child is resumed.
 */
@Implements(LocalActivityManager.class)
public class ShimLocalActivityManager {
	/**
	 * The values are ordered so moveTo can compare them with < and >=. groupState starts at 0,
	 * before dispatchCreate.
	 */
	private static final int CREATED = 1, STARTED = 2, RESUMED = 3, DESTROYED = 4;

	@RealObject
	private LocalActivityManager real;
	private final Map<String, Child> children = new LinkedHashMap<>();
	private String currentId;
	private int groupState = 0;

	private static final class Child {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int state;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Child old = children.get(id);
		// filterEquals ignores extras, so an intent differing from the old one only in extras
		// reuses the existing child.
		if (old != null && old.intent.filterEquals(intent)) {
			makeCurrent(id);
			return old.controller.get().getWindow();
		}
		if (old != null) {
			destroyActivity(id, true);
		}
		Child c = new Child();
		c.intent = intent;
		Class<? extends Activity> cls = activityClass(intent);
		c.controller = Robolectric.buildActivity(cls, intent);
		// The manager's mParent is the hosting activity. It is set on both the shadow and
		// Activity's field, so getParent answers either way.
		Activity parent = ReflectionHelpers.getField(real, "mParent");
		shadowOf(c.controller.get()).setParent(parent);
		ReflectionHelpers.setField(Activity.class, c.controller.get(), "mParent", parent);
		// Only created here. makeCurrent then raises the child to the group's state: a child added
		// after dispatchResume goes straight to RESUMED, while one added before dispatchCreate
		// stays CREATED.
		c.controller.create();
		c.state = CREATED;
		children.put(id, c);
		makeCurrent(id);
		return c.controller.get().getWindow();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void makeCurrent(String id) {
		if (currentId != null && !currentId.equals(id)) {
			Child prev = children.get(currentId);
			// Only a resumed previous child is paused; it drops to STARTED and is not stopped.
			if (prev != null && prev.state == RESUMED) {
				prev.controller.pause();
				prev.state = STARTED;
			}
		}
		currentId = id;
		moveTo(children.get(id), groupState);
	}

	/**
	 * Steps up first, then down, each step only when needed. For example, a CREATED child with
	 * target RESUMED gets start plus postCreate, then resume plus postResume. A missing or
	 * destroyed child is left alone.
	 */
	private void moveTo(Child c, int target) {
		if (c == null || c.state == DESTROYED) {
			return;
		}
		if (target >= STARTED && c.state < STARTED) {
			c.controller.start().postCreate(null);
			c.state = STARTED;
		}
		if (target == RESUMED && c.state < RESUMED) {
			c.controller.resume().postResume();
			c.state = RESUMED;
		}
		if (target < RESUMED && c.state == RESUMED) {
			c.controller.pause();
			c.state = STARTED;
		}
		if (target < STARTED && c.state == STARTED) {
			c.controller.stop();
			c.state = CREATED;
		}
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		// The child is removed first, so lookups during its teardown no longer find it.
		Child c = children.remove(id);
		if (c == null) {
			return null;
		}
		if (id.equals(currentId)) {
			currentId = null;
		}
		// Pause and stop run as needed before destroy, keeping the lifecycle order.
		moveTo(c, CREATED);
		c.controller.destroy();
		c.state = DESTROYED;
		return c.controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		Child c = currentId == null ? null : children.get(currentId);
		return c == null ? null : c.controller.get();
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		Child c = children.get(id);
		return c == null ? null : c.controller.get();
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
		groupState = CREATED;
	}

	@Implementation
	protected Bundle saveInstanceState() {
		// Returning null means the children's state is never saved or restored.
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		groupState = RESUMED;
		// Only the current child is resumed; the others stay where makeCurrent left them.
		moveTo(currentId == null ? null : children.get(currentId), RESUMED);
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		groupState = STARTED;
		for (Child c : children.values()) {
			moveTo(c, STARTED);
		}
	}

	@Implementation
	protected void dispatchStop() {
		groupState = CREATED;
		for (Child c : children.values()) {
			moveTo(c, CREATED);
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		removeAllActivities();
		groupState = DESTROYED;
	}

	@Implementation
	protected void removeAllActivities() {
		// The keys are copied because destroyActivity removes entries from the map during the
		// loop.
		for (String id : children.keySet().toArray(new String[0])) {
			destroyActivity(id, true);
		}
	}
}
