/*
 * Two static helpers: converting dip to pixels for the screen density, and copying named fields of
 * a JSON row into a list row map as text.
 */
package com.pelrefen.util;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用小工具
 */
public class SimpleUtils {

	/**
	 * dip转换为像素
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dip at density
		// 1.5 gives 4.5 + 0.5, which becomes 5.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 把服务器返回行中names列出的字段以文本形式复制到列表行中
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void getJsonValue(List names, JSONObject row, Map out)
			throws JSONException {
		for (Object name : names) {
			// getString throws JSONException for an absent name, leaving the earlier fields
			// already in out; a non-String entry in names throws ClassCastException.
			out.put(name, row.getString((String) name));
		}
	}
}
