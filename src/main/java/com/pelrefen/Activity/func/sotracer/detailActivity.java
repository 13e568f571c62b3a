/*
 * Shows the detail lines of one sales order, whose id arrives as the "salesid" intent extra.
 * onCreate builds a DataSetRequest for a fixed grid and data source, filters it by that id and
 * starts a QueryTask, whose background doQuery turns each returned row into a display map and
 * appends it to list2, the adapter's backing list. Paging is kept in the inherited startidx and
 * pagerownum strings: when more pages remain a "更多..." row is appended, and tapping it runs
 * nextPage, which drops that row and queries the next page. The search dialog rebuilds the
 * conditions and reruns the query from the first page, and download saves the server's spreadsheet
 * export under /sdcard/pelrefen.
 */
package com.pelrefen.Activity.func.sotracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.MakeupConditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class detailActivity extends BaseActivity {
	
	private ListView mListview1;
	
	/**
	 * Rows bound to the list view, one map per line keyed by the adapter's four from-keys; when
	 * lastitem_requestmore is true the last entry is the "更多..." placeholder.
	 */
	ArrayList<HashMap<String, String>> list2 = new ArrayList<HashMap<String, String>>();

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static detailActivity current;
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.sotracer_detaillistview);
		
		Bundle myBundle = this.getIntent().getExtras();
		// The launching intent must carry extras holding "salesid"; that value is the only
		// condition of the first query.
		String salesid = myBundle.getString("salesid");
		
		String store = null;
		
		String gridcode = "func-sotracer-phone-detailgrid";
		String queryType = "table";
		String dataSource = "eb_bms_sa_dtl_scm_v";
		String querymoduleid = "FuncSotracerNorQuery";
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		// Session id from appstate goes into the request so server calls run under the logged-in
		// session.
		dsr = new DataSetRequest(store, gridcode, queryType, dataSource, querymoduleid, sumfieldnames, stagetype, stageid, appstate.getSessionid());
		
		ArrayList<HashMap> cons = new ArrayList<HashMap>();
		cons.add(MakeupConditions.ceq("salesid", salesid));

		mTextview = (TextView)this.findViewById(R.id.TextView01);
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) findViewById(R.id.ButtonClose);
		// Query and download are hidden on this screen.
		mButtonQuery.setVisibility(View.GONE);
		mButtonDownload.setVisibility(View.GONE);
		// Listeners stay bound even though both buttons are hidden, so making a button visible is
		// enough to enable search or download.
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
		mButtonQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});
		mButtonClose.setOnClickListener(new View.OnClickListener(){
		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list2.clear();
		
		mListview1 = (ListView) findViewById(R.id.ListView01);
		// The keys "goods", "typeprodarea", "goodsqtys" and "sodtlstatus" must match those doQuery
		// puts in each row map; the placeholder row sets only "goods".
		adapter = new ExtendSimpleAdapter(this, list2, R.layout.sotracer_detaillistitem, new String[] { "goods", "typeprodarea", "goodsqtys",
				"sodtlstatus" }, new int[] { R.id.textViewGoods, R.id.textViewTypeprodarea, R.id.textViewGoodsqtys,R.id.textViewSodtlstatus });
		
		mListview1.setAdapter(adapter);
		
		// 为ListView最后一项绑定监听
		mListview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a tap whose id equals the last index of list2 counts, and only while
				// lastitem_requestmore marks that row as the placeholder.
				if (id == list2.size() - 1) {
					if (lastitem_requestmore) {
						nextPage();
					} 
				}
			}
		});
		
		
		// Paging restarts at row 0 with 20 rows per page, so page two begins at startidx "20"; the
		// values are strings because they go straight to requestData.
		startidx = "0";
		pagerownum = "20";
		requery = false;
		lastitem_requestmore = false;
		list2.clear();
		dsr.clearCondition();
		dsr.pushConditions(cons);
		
		// The query starts only when beforeQuery returns true.
		if (beforeQuery()) {
			new QueryTask().execute();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SEARCH:
			// 查询对话框
			ScrollView scrollview = new ScrollView(this);
			
			// 仅想做个简单文本查询！
			// 1.关键字文本框
			final EditText input = new EditText(this);
			final TextView mTv1 = new TextView(this);
			final TextView mTv2 = new TextView(this);
			final DatePicker dstart = new DatePicker(this);
			final DatePicker dend = new DatePicker(this);
			
			Calendar c = Calendar.getInstance();
			
			// Both pickers start at today's date; their change listeners do nothing, so the dates
			// are read only when OK is pressed.
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 
					c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
						
						@Override
						public void onDateChanged(DatePicker view, int year, int month,
								int day) {
						}
					});
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 
					c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
						
						@Override
						public void onDateChanged(DatePicker view, int year, int month,
								int day) {
						}
					});
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setText(R.string.enddate);
			mTv2.setTextColor(Color.WHITE);
			input.setHint("客户名称/编码");
			LinearLayout ll = new LinearLayout(this);
			
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			scrollview.addView(ll);
			
			dialog = new AlertDialog.Builder(this).setTitle(R.string.str_search).setView(scrollview)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 重新生成查询条件
							ArrayList<HashMap> cons = new ArrayList<HashMap>();
	 
							String value = input.getText().toString();
							// An empty box adds no customer condition, leaving only the date range
							// to filter.
							if (value != null && !"".equals(value)) {
								// 以数字开头按客户编码查询，否则按客户名称查询
								if (value.charAt(0) >= 48 && value.charAt(0) <= 57) cons.add(MakeupConditions.clike("customopcode", value));
								else cons.add(MakeupConditions.clike("customname", "%" + value));
							}
							
							// DatePicker months are zero-based, hence the +1; month 2 gives "-3-",
							// and no zero padding is added to month or day.
							String credate = dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
							String credate2 = dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth(); 
							// Date range condition: value1 is the start day and value2 the end day
							// at 23:59:59, so the whole end day is included; a second credate__2
							// condition with the same end value is added next.
							HashMap condition = new HashMap();						
							condition.put("fieldName", "credate");							
							condition.put("opera", "oper_equal");							
							condition.put("value1", credate);							
							condition.put("value2", credate2+" 23:59:59");							
							cons.add(condition);
							cons.add(MakeupConditions.ceq("credate__2", credate2+" 23:59:59"));
							// Same reset as in onCreate, so the new results replace list2 and
							// start again at the first page.
							startidx = "0";
							pagerownum = "20";
							requery = false;
							lastitem_requestmore = false;
							list2.clear();
							dsr.clearCondition();
							dsr.pushConditions(cons);
							if (beforeQuery()) {
								new QueryTask().execute();
								Log.v("testquery", "theinput----->"+value);
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		case DIALOG_DOWNLOAD_PROGRESS:
			// 下载进度对话框
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so the dialog closes only in the download's onPostExecute.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;
		case DIALOG_SEARCHING:
			// 查询中对话框
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelable spinner; QueryTask.onPostExecute dismisses it.
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			dialog = mSearchingDialog;
			break;
		default:
			dialog = null;
			break;
		}
		
		return dialog;
	}

	public void nextPage() {
		// Set again by this page's answer; a tap on the last row meanwhile starts nothing.
		lastitem_requestmore = false;
		// The next page starts one page further on: startidx "20" plus pagerownum "20" gives "40".
		int nextidx = new Integer(startidx) + new Integer(pagerownum);
		startidx = String.valueOf(nextidx);
		// Drops the "更多..." placeholder; the item click handler calls this only when the last row
		// is that placeholder.
		list2.remove(list2.size() - 1);
		if (beforeQuery()) {
			new QueryTask().execute();
		}
		
	}
	
	/**
	 * Runs on QueryTask's background thread and returns the status text shown in mTextview: the
	 * server's error text, "没有查找到细单信息" for an empty page, "细单明细" on success, or a JSONException
	 * message.
	 */
	@Override
	public String doQuery() {
		String restr = "";
		
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		
		try {
			// Any key named "error" ends the query before rows are read, leaving list2 and
			// lastitem_requestmore unchanged.
			for (Iterator iter = obj.keys(); iter.hasNext();) {
				String key = (String) iter.next();
				if ("error".equals(key)) {
					String errorinfo = obj.get("error").toString();
					restr = errorinfo;
					return restr;
				}
			}
			
			JSONArray jsa = obj.getJSONArray("rows");
			
			String totalpage = obj.getString("totalpage");
			// getString throws JSONException when "totalrows" is absent, so the response must
			// carry it or its message becomes the status.
			obj.getString("totalrows");
			
			if (jsa.length() > 0) {
				Log.v("queryActivity", "simpleAdapter");
				for (int j = 0; j < jsa.length(); j++) {
					// 创建返回结果集
					JSONObject map = jsa.getJSONObject(j);
					Map<String, String> m = new HashMap<String, String>();
					
					String rownum = map.getString("rownum_");
					// 汇总合计行只加入空行
					if (!rownum.equals("汇总合计")) {
					  String opcode=map.getString("opcode");
					  String goodsname=map.getString("goodsname");
					  String goodstype=map.getString("goodstype");
					  String prodarea=map.getString("prodarea");
					  String goodsunit=map.getString("goodsunit");
					  String unitprice=map.getString("unitprice");
					  String goodsqty=map.getString("goodsqty");
					  String facqty=map.getString("facqty");
					  String total_line=map.getString("total_line");
					  String sodtlstatus=map.getString("sodtlstatus");
					  // 以中文字符串替换英文对应字段值并填入hashmap相应字段
					  m.put("goods", "(" + opcode + ")" + goodsname);
					  m.put("opcode", opcode);
					  m.put("goodsname", goodsname);
					  m.put("goodstype", goodstype);
					  m.put("prodarea", prodarea);
					  m.put("typeprodarea", goodstype+"/"+prodarea+"/"+goodsunit);
					  m.put("goodsunit", goodsunit);
					  m.put("unitprice", unitprice);
					  m.put("goodsqty", goodsqty);
					  m.put("facqty", facqty);
					  m.put("total_line", total_line);
					  m.put("sodtlstatus", "细单状态:"+sodtlstatus);
					  m.put("goodsqtys", "数量:" + goodsqty+"  实配数量:"+facqty);
					}
				
					addRow(list2, m, adapter);
				}
				
				// Integer division gives the current page: with totalpage 3 and 20 rows per page,
				// startidx 20 is page 2, so a "更多..." row is added; at startidx 40 it is page 3
				// and none is.
				if ((new Integer(totalpage)) > (new Integer(startidx) / new Integer(pagerownum) + 1)) {
					HashMap<String, String> m1 = new HashMap<String, String>();
					m1.put("goods", "更多...");
					
					addRow(list2, m1, adapter);
					lastitem_requestmore = true;
				} else lastitem_requestmore = false;
				
			} else {
				// An empty page returns before touching lastitem_requestmore, which nextPage has
				// already cleared.
				restr = "没有查找到细单信息";
				return restr;
			}
			restr = "细单明细";
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing field or bad number in the JSON ends row parsing; rows already added stay
			// in list2.
			restr = e.getMessage();
		}
		
		return restr;
	}
	
	/**
	 * Download is refused while list2 is empty; otherwise dsr builds the export URL from the
	 * module id and the listed columns, and DownloadFileAsync fetches it.
	 */
	public void download(){
		if (list2.size() == 0) {
			mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			String urlstr = dsr.download("FuncSotracerDownLoad", "opcode,goodsname,goodstype,prodarea,goodsunit,unitprice,goodsqty,facqty");
			if (beforeQuery()) {
				new DownloadFileAsync().execute(urlstr);
			}
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back asks for confirmation; the negative button only closes the dialog.
		new AlertDialog.Builder(detailActivity.this).setTitle("提示").setMessage("确定退出？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				detailActivity.this.finish();
				} 	
	    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
	} 	}).show();
	}
	
	/**
	 * onPreExecute shows the spinner and clears the status on the UI thread, doInBackground runs
	 * doQuery, and onPostExecute shows the result and refreshes the list.
	 */
	class QueryTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			String restr = doQuery();
			return restr;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A screen recreated meanwhile (e.g. turned) runs its own query and closes its spinner.
			if (current != detailActivity.this) {
				return;
			}
			// The querying dialog is shown in onPreExecute.
			dismissDialog(DIALOG_SEARCHING);
			mTextview.setText(result);
			Log.v("list长度:", String.valueOf(list2.size()));
			// doQuery handed its rows to the UI thread, so they are all in list2 by now.
			adapter = (SimpleAdapter) mListview1.getAdapter();
			adapter.notifyDataSetChanged();
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_SEARCHING);
			mTextview.setText("");
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * Streams the export URL into a timestamped .xls file while the progress dialog shows the
	 * percent written.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
		
		@Override
		protected String doInBackground(String... aurl) {
			HttpGet request = new HttpGet(aurl[0]);
			// Sends the session id as the Cookie header so the server sees the same session as the
			// query requests.
			request.setHeader("Cookie", appstate.getSessionid());
			try {
				// 抓取内容
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					long lenghtOfFile = entity.getContentLength();
					OutputStream output;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					Calendar calendar = Calendar.getInstance();
					File f = new File("/sdcard/pelrefen/");
					
					// mkdir creates only the last directory level, so /sdcard must already exist.
					if (!f.exists() && !f.isDirectory()) {
						f.mkdir();
					} 

					// The yyyyMMddHHmmss stamp gives each download its own file name unless two
					// start in the same second.
					output = new FileOutputStream("/sdcard/pelrefen/sotracerdetail" + sdf.format(calendar.getTime()) + ".xls");
					
					// 长度未知时按估计值计算进度
					if (lenghtOfFile == -1) lenghtOfFile = 1024 * 29;
					byte data[] = new byte[1024];
					
					long total = 0;
					int count;
					while ((count = inputStream.read(data)) != -1) {
						total += count;
						// Percent written: 14848 bytes of the 29696-byte estimate gives 50.
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						output.write(data, 0, count);
					}
					
					output.flush();
					output.close();
					inputStream.close();
				} else {
					return "下载文件失败!";
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// null is returned both on success and after a caught exception, whose stack trace is
			// only printed.
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// Turns the published percent string back into an int for the progress bar.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}
		
		@Override
		protected void onPostExecute(String unused) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog closes.
			closeDialog(detailActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
		}
		
	}
}
