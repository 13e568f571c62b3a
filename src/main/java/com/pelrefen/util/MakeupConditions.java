/*
 * Builds query-condition maps that hold a field name, an operator code and a value under the three
 * fixed keys, and returns null instead of a map when there is nothing to filter on.
 */
package com.pelrefen.util;

import java.util.HashMap;

/**
 * 组装查询条件
 */
public class MakeupConditions {
	static final String fieldName ="fieldName";
	static final String opera ="opera";
	static final String value1 ="value1";
	/**
	 * @description: 添加等于的查询条件;
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static HashMap ceq(String field,String values){
		HashMap<String,String> tmpcond=null;
		// Null or empty values yield null; for example, ceq("name", "abc") gives {fieldName=name,
		// opera=oper_equal, value1=abc}.
		if(values!=null && !"".equals(values)){
			tmpcond = new HashMap<String,String>();
			tmpcond.put(fieldName, field);
			tmpcond.put(opera, "oper_equal");
			tmpcond.put(value1, values); 
		}
		return tmpcond;
	}
	
	/**
	 * @description: 添加模糊查询条件
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static HashMap clike(String field,String values){
		// Unlike ceq and cstr, only null is rejected, so an empty string still yields an oper_like
		// condition.
		if(values==null){
			return null;
		}
		HashMap<String,String> tmpcond = new HashMap<String,String>();
		tmpcond.put(fieldName, field);
		tmpcond.put(opera, "oper_like");
		tmpcond.put(value1, values);
		return tmpcond;
	}
	
	/**
	 * @description: 添加sql字符串查询条件
	 */
	@SuppressWarnings("rawtypes")
	public static HashMap cstr(String sql){
		HashMap tmpcond = null;
		if(sql!=null && !"".equals(sql)){
			tmpcond=new HashMap<String,String>();
			tmpcond.put(fieldName, "");
			tmpcond.put(opera, "oper_str");
			tmpcond.put(value1, sql);
		}
		return tmpcond;
	}

}
