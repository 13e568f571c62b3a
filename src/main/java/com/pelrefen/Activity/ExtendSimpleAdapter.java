package com.pelrefen.Activity;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 列表界面使用的适配器：按 from 中的键把每行数据绑定到 to 中的视图。
 */
public class ExtendSimpleAdapter extends SimpleAdapter {
	/** The row count the list was last told about. */
	private int told;

	public ExtendSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		told = data.size();
	}

	/**
	 * The screens' query tasks add rows to the data list off the UI thread and never notify; the
	 * list asks for the count on the UI thread, so a changed count is announced here first.
	 */
	@Override
	public int getCount() {
		int n = super.getCount();
		if (n != told) {
			told = n;
			notifyDataSetChanged();
		}
		return n;
	}
}
