package com.pelrefen.Activity;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 列表界面使用的适配器：按 from 中的键把每行数据绑定到 to 中的视图。
 */
public class ExtendSimpleAdapter extends SimpleAdapter {

	public ExtendSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
