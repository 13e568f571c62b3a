/*
 * Builds grid data requests against a query servlet and a download servlet, with every URL rooted
 * at ConstSet.base. The constructor stores the grid settings. Callers may set an order field and
 * push condition maps (fieldName, opera, value1, optional value2). They then call requestData for
 * the query's JSON reply, download for a GET URL, or initData for the grid's initial JSON. The
 * conditions list and orderfields are shared mutable state read by both requestData and download.
 * Each of those two methods first appends defaultCondition's result to the stored list.
 */
package com.pelrefen.BA;

import com.pelrefen.util.ConstSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSetRequest {
	final String OPER_LIKE = "oper_like";
	final String OPER_EQUAL = "oper_equal";
	final String OPER_IN = "oper_in";
	final String OPER_BIG_EQUAL = "oper_big_equal";
	final String OPER_SMALL_EQUAL = "oper_small_equal";
	final String OPER_BIG = "oper_big";
	final String OPER_SMALL = "oper_small";
	final String OPER_BEWTEEN = "oper_between";
	final String OPER_NO_EQUAL = "oper_no_equal";

	/**
	 * Paths appended to ConstSet.base. The query and init actions are joined onto SERVLET_URL,
	 * which already ends in a slash, while ACTION_DOWNLOAD is a full path by itself.
	 */
	private String SERVLET_URL = "/extjsgridQueryServlet/";
	private String ACTION_INIT = "init";
	private String ACTION_QUERY = "query";
	private String ACTION_DOWNLOAD = "/downloadservlet";
	public String base;
	public String orderfields = "";
	/**
	 * Holds HashMap conditions. Null entries are skipped when encoding but still count toward the
	 * field index and oper_length.
	 */
	public ArrayList conditions = new ArrayList();
	public String startidx;
	public String pagerownum;

	public String store;
	public String gridcode;
	public String queryType;
	public String dataSource;
	public String querymoduleid;
	public String sumfieldnames;
	public String stagetype;
	public String stageid;
	public String sessionId;

	/**
	 * Starts with no order field and an empty condition list. sessionid is sent verbatim as the
	 * Cookie header by requestData and initData.
	 */
	public DataSetRequest(String store, String gridcode,
			String queryType, String dataSource,String querymoduleid,String sumfieldnames,String stagetype,String stageid,String sessionid) {
		this.store = store;
		this.gridcode = gridcode;
		this.queryType = queryType;
		this.dataSource = dataSource;
		this.querymoduleid = querymoduleid;
		this.sumfieldnames = sumfieldnames;
		this.stagetype=stagetype;
		this.stageid=stageid;
		this.orderfields = "";
		this.conditions = new ArrayList();
		this.sessionId = sessionid;
	}

	/**
	 * Returns a GET URL rather than making a request. The row limit is fixed at 10000 and the
	 * string ends with a trailing &. Only the condition values pass through URLEncoder, in its
	 * one-argument form that uses the platform default charset; the other values are concatenated
	 * as they are.
	 */
	public String download(String moduleid,String visibleCol){
		String url = ConstSet.base + ACTION_DOWNLOAD + "?";
		url += "gridcode=" + gridcode + "&";
		url += "queryType=" + queryType + "&";
		url += "dataSource=" + dataSource + "&";
		url += "orderfields=" + orderfields + "&";
		url += "stagetype=" + stagetype + "&";
		url += "stageid=" + stageid + "&";
		url += "downloadmoduleid=" + moduleid + "&";
		url += "querymoduleid=" + querymoduleid + "&";
		url += "visibleFields=" + visibleCol + "&";
		url += "pageRowNum=10000&";
		// Appends to the stored list itself, so any defaults stay in conditions after this call.
		// The version here returns an empty list and adds nothing.
		ArrayList d = defaultCondition();
		conditions.addAll(d);
		ArrayList allc = conditions;
		int length = allc.size();
		url += "oper_length=" + length + "&";
		// Example: conditions [c0, null, c2] give oper_length=3 and only fieldName_0 and
		// fieldName_2. Each non-null map needs non-null fieldName, opera and value1, since
		// toString is called on them, while value2 is sent only when present.
		for (int i = 0; i < length; i++) {
			if (allc.get(i) != null) {
				url += "fieldName_" + i
						+ "="
						+ URLEncoder.encode(((HashMap) allc.get(i)).get(
								"fieldName").toString()) + "&";
				url += "opera_" + i
						+ "="
						+ URLEncoder.encode(((HashMap) allc.get(i)).get(
								"opera").toString()) + "&";
				url += "value1_" + i
						+ "="
						+ URLEncoder.encode(((HashMap) allc.get(i)).get(
								"value1").toString()) + "&";
				if (((HashMap) allc.get(i)).get("value2") != null) {
					url += "value2_"
							+ i
							+ "="
							+ URLEncoder.encode(((HashMap) allc.get(i)).get(
									"value2").toString()) + "&";
				}
			}
		}
		return url;
	}
	
	/**
	 * Posts the paging values and grid settings to the query action. orderfields is sent only when
	 * it is not the empty string. A non-200 status, an I/O failure or an unparsable body each
	 * yield an object with only an error key instead of an exception.
	 */
	public JSONObject requestData(String startIndex, String rowNum,
			String needpagecount) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("startIndex", startIndex));
		params.add(new BasicNameValuePair("pageRowNum", rowNum));
		params.add(new BasicNameValuePair("needpagecount", needpagecount));
		params.add(new BasicNameValuePair("gridcode", this.gridcode));
		params.add(new BasicNameValuePair("queryType", this.queryType));
		params.add(new BasicNameValuePair("dataSource", this.dataSource));
		params.add(new BasicNameValuePair("stagetype", this.stagetype));
		params.add(new BasicNameValuePair("stageid", this.stageid));
		params.add(new BasicNameValuePair("querymoduleid", this.querymoduleid));
		params.add(new BasicNameValuePair("sumfieldnames", this.sumfieldnames));

		if (!"".equals(orderfields)) {
			params.add(new BasicNameValuePair("orderfields", orderfields));
		}

		// Same default-condition append as in download, mutating the stored list.
		ArrayList d = defaultCondition();
		conditions.addAll(d);
		ArrayList allc = conditions;
		int length = allc.size();

		// Indices follow list positions, so a null entry leaves a gap. The oper_length added below
		// is the full list size, nulls included.
		for (int i = 0; i < length; i++) {
			if (allc.get(i) != null) {
				params.add(new BasicNameValuePair("fieldName_" + i,
						((HashMap) allc.get(i)).get("fieldName").toString()));
				params.add(new BasicNameValuePair("opera_" + i,
						((HashMap) allc.get(i)).get("opera").toString()));
				params.add(new BasicNameValuePair("value1_" + i,
						((HashMap) allc.get(i)).get("value1").toString()));
				if (((HashMap) allc.get(i)).get("value2") != null)
					params.add(new BasicNameValuePair("value2_" + i,
							((HashMap) allc.get(i)).get("value2").toString()));
			}
		}
		params.add(new BasicNameValuePair("oper_length", String.valueOf(length)));

		String httpUrl = ConstSet.base + SERVLET_URL + ACTION_QUERY;
		HttpPost request = new HttpPost(httpUrl);
		request.setHeader("Cookie", this.sessionId);
		
		JSONObject obj = null;
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(entity);
			// New client per call, with a 60 s connect timeout and a 120 s read timeout, the same
			// as initData.
			HttpClient client = new DefaultHttpClient();
			// 设置相应的超时时间
			client.getParams()
					.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							1000 * 60);
			client.getParams()
					.setParameter(
							CoreConnectionPNames.SO_TIMEOUT,
							1000 * 60 * 2);

			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String str = EntityUtils.toString(response.getEntity());
				obj = new JSONObject(str);
				
			} else {
				obj = new JSONObject();
				obj.put("error", "请求错误");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			obj = new JSONObject();
			// The put is guarded on its own, so none of these failures escapes the method; at
			// worst an empty object is returned.
			try {
				obj.put("error", "请求错误");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			obj = new JSONObject();
			try {
				obj.put("error", "请求错误");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			obj = new JSONObject();
			try {
				obj.put("error", "请求错误");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			obj = new JSONObject();
			try {
				obj.put("error", "请求错误");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		return obj;
	}

	/**
	 * Setting this to "" stops requestData from sending orderfields; download always includes it
	 * in the URL.
	 */
	public void setOrderField(String orderFields) {
		this.orderfields = orderFields;
	}

	public String getOrderField() {
		return this.orderfields;
	}

	/**
	 * Returns the live list, so changes made through it affect the next request or download URL.
	 */
	public ArrayList getConditions() {
		return this.conditions;
	}

	public void pushCondition(HashMap condition) {
		this.conditions.add(condition);
	}

	public void pushConditions(ArrayList cds) {
		this.conditions.addAll(cds);
	}

	/**
	 * Replaces the list rather than emptying it, so a list obtained earlier from getConditions
	 * keeps its entries.
	 */
	public void clearCondition() {
		this.conditions = new ArrayList();
	}

	/**
	 * Its result is appended to conditions by requestData and download. Here it returns a fresh
	 * empty list each time.
	 */
	public ArrayList defaultCondition() {
		return new ArrayList();
	}

	/**
	 * Sends only gridcode to the init action, with the same timeouts and error handling as
	 * requestData but a different error text.
	 */
	public JSONObject initData() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("gridcode", this.gridcode));

		String httpUrl = ConstSet.base + SERVLET_URL + ACTION_INIT;
		HttpPost request = new HttpPost(httpUrl);
		request.setHeader("Cookie", this.sessionId);

		JSONObject obj = null;
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			request.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			// 设置相应的超时时间
			client.getParams()
					.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							1000 * 60);
			client.getParams()
					.setParameter(
							CoreConnectionPNames.SO_TIMEOUT,
							1000 * 60 * 2);

			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String str = EntityUtils.toString(response.getEntity());
				obj = new JSONObject(str);

			} else {
				obj = new JSONObject();
				obj.put("error", "网络错误");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			obj = new JSONObject();
			try {
				obj.put("error", "网络错误");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			obj = new JSONObject();
			try {
				obj.put("error", "网络错误");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			obj = new JSONObject();
			try {
				obj.put("error", "网络错误");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			obj = new JSONObject();
			try {
				obj.put("error", "网络错误");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return obj;
	}

	public String getGridcode() {
		return this.gridcode;
	}

	public String getDataSource() {
		return this.dataSource;
	}

	public void setGridcode(String propValue) {
		this.gridcode = propValue;
	}

	public void setDataSource(String propValue) {
		this.dataSource = propValue;
	}

	public String getQueryType() {
		return this.queryType;
	}

	public void setQueryType(String propValue) {
		this.queryType = propValue;
	}

}
