/*
 * Binds each row map to the row layout through SimpleAdapter, but gives the base class its own
 * copy of the caller's rows rather than the caller's list. notifyDataSetChanged refreshes that
 * copy from the caller's list. getCount watches for a change in the row count, or for a different
 * first or last row, made without a notify. When it sees one, it posts a single notify to the main
 * looper, so the copy the list reads only changes on the UI thread.
 */
package com.pelrefen.Activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 列表界面使用的适配器：按 from 中的键把每行数据绑定到 to 中的视图。
 * The list is shown a copy of the screen's rows that is brought up to date only on the UI thread:
 * by notifyDataSetChanged, or by a message of its own when the rows changed without one.
 */
public class ExtendSimpleAdapter extends SimpleAdapter {
	private final List<? extends Map<String, ?>> rows;
	/**
	 * The list SimpleAdapter actually reads; only notifyDataSetChanged changes it.
	 */
	private final List<Map<String, ?>> shown;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set while a sync message is waiting, so any number of getCount calls before it runs post
	 * only one message.
	 */
	private boolean syncPosted;

	public ExtendSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		// The copy is taken here, so at first both lists hold the same row objects and getCount
		// sees no change.
		this(context, data, new ArrayList<Map<String, ?>>(data), resource, from, to);
	}

	private ExtendSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
			List<Map<String, ?>> shown, int resource, String[] from, int[] to) {
		super(context, shown, resource, from, to);
		this.rows = data;
		this.shown = shown;
	}

	@Override
	public void notifyDataSetChanged() {
		// Refilling the same list object keeps the base class pointing at it; the rows are the
		// caller's map objects, which the reference checks in getCount rely on.
		shown.clear();
		shown.addAll(rows);
		super.notifyDataSetChanged();
	}

	/** A change of the rows is handed to the list by a message of its own on the UI thread. */
	@Override
	public int getCount() {
		int n = rows.size();
		// Rows are compared by reference and only at the ends. For example, 3 rows replaced by 3
		// rows with a new first map post a sync, but a new map in the middle with the same size
		// does not.
		if (!syncPosted && (n != shown.size()
				|| (n > 0 && (rows.get(0) != shown.get(0) || rows.get(n - 1) != shown.get(n - 1))))) {
			syncPosted = true;
			handler.post(new Runnable() {
				public void run() {
					syncPosted = false;
					notifyDataSetChanged();
				}
			});
		}
		// Until the posted sync runs, the count of the old copy is returned, matching what the
		// views were built from.
		return shown.size();
	}
}
