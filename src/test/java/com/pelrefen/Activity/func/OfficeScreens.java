package com.pelrefen.Activity.func;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.fakes.RoboMenuItem;

/** Helpers of the office and people screens' tests: list rows, long press and context menu, dialog views. */
public final class OfficeScreens {
	private OfficeScreens() {
	}

	/** The list's data rows (the footer left out). */
	public static List<Map<?, ?>> rows(ListView lv) {
		List<Map<?, ?>> out = new ArrayList<Map<?, ?>>();
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			out.add((Map<?, ?>) lv.getAdapter().getItem(i));
		}
		return out;
	}

	/** Long-presses row pos as the list does, then picks the context menu item with this id. */
	public static void longPressMenu(Activity a, ListView lv, int pos, int itemId) {
		View row = lv.getAdapter().getView(pos, null, lv);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
		a.onContextItemSelected(new RoboMenuItem(itemId));
	}

	/** Every view of this class under root, in layout order. */
	public static <T extends View> List<T> views(View root, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		if (cls.isInstance(root)) {
			out.add(cls.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
			}
		}
		return out;
	}
}
