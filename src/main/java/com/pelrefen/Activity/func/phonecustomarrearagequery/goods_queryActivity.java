/*
 * Shows the goods lines of one sales record, fetched page by page from a server through a
 * DataSetRequest, and can save the whole result as a spreadsheet file. onCreate builds the request
 * with a salesid condition and starts a QueryTask. The task runs doQuery on a worker thread, which
 * fetches the page at startidx, appends its rows to list3 and sets lastitem_requestmore.
 * onPostExecute then picks the footer state, and a tap on the footer calls nextPage to move
 * startidx one page on. The search dialog resets the paging state, list and conditions in the same
 * order before it queries. download asks dsr for a file URL, and DownloadFileAsync streams that
 * file to a timestamped file under /sdcard/pelrefen.
 */
package com.pelrefen.Activity.func.phonecustomarrearagequery;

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
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.MakeupConditions;
import com.pelrefen.util.NetworkUtil;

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

public class goods_queryActivity extends BaseActivity {

	/** The screen now shown; a download finishing after the screen was recreated reports to it. */
	static goods_queryActivity current;

	public ExtendSimpleAdapter adapter1;
	private Button mButtonClose;
	public ListView mListview3;
	private TextView mTextview;
	private Button mButtonQuery;
	private Button mButtonDownload;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mSearchingDialog;	
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int DIALOG_SEARCHING = 2;
	private PelrefenApp appstate;
	/**
	 * Kept as decimal strings and parsed whenever paging arithmetic is needed. Each query is reset
	 * to "0" and "20".
	 */
	private String startidx;  //加载的记录起始位置，计划每次加载20条
	private String pagerownum;
	private DataSetRequest dsr;
	public ArrayList<HashMap<String, String>> list3 = new ArrayList<HashMap<String, String>>();
	private boolean requery = false;
	private String needpagecount = "true"; //告诉服务器是否计算一共有多少页
	/**
	 * True only after doQuery has seen more pages than the one just loaded. It gates the footer
	 * tap and chooses the footer state.
	 */
	private boolean lastitem_requestmore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.querylistview);
		appstate = (PelrefenApp) getApplicationContext(); 
		Bundle myBundle = this.getIntent().getExtras();
		// The launching intent must carry extras, since getExtras is dereferenced at once.
		String salesid = myBundle.getString("salesid");
		String store = null;
		String gridcode = "func-phonecustomarrearagequery-3g-goods-grid";
		String queryType = "query";
		String dataSource = "phonecustomarrearagequery3g-goods";
		String querymoduleid = "FuncPhonecustomarrearagequeryNorQuery";
		String sumfieldnames = "";
		String stagetype = "BMS";
		String stageid = "1";
		// Every query and the download URL come from this request. It carries fixed grid and data
		// source ids plus the session id.
		this.dsr = new DataSetRequest(store, gridcode, queryType, dataSource,querymoduleid, sumfieldnames, stagetype, stageid,
				appstate.getSessionid());
		ArrayList cons = new ArrayList();
		cons.add(MakeupConditions.ceq("salesid", salesid));
		mTextview = (TextView) findViewById(R.id.TextView01);
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) findViewById(R.id.ButtonClose);

		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				download();
			}
		});

		mButtonQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});
		// While hidden, the button cannot be pressed, so this listener is not reached through it.
		mButtonQuery.setVisibility(View.GONE);
		
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});	
	
		list3.clear();
		mListview3 = (ListView) findViewById(R.id.ListView01);
		adapter1 = new ExtendSimpleAdapter(this, list3,
				R.layout.customarrearage_goods_listitem,
				new String[] { "goods", "invno" },
				new int[] { R.id.textViewgoods, R.id.textViewinvno });
		// The footer sits at position list3.size(), which the item-click check below relies on. It
		// is added before setAdapter.
		mListview3.addFooterView(footerLayout);
		mListview3.setAdapter(adapter1);
		mListview3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,int index, long id) {
						// Taps on data rows do nothing. Only the footer row, at index
						// list3.size(), can load another page.
						if(index == list3.size()){
							if(lastitem_requestmore){
							    nextPage();
							}
						}						
					}
				}
		);			
		
		// Paging starts at row 0 with 20 rows per page. The list and conditions are cleared before
		// the salesid condition is pushed, so no stale rows or filters remain.
		startidx = "0";
		pagerownum = "20";
		requery = false;
		lastitem_requestmore = false;
		list3.clear();
		dsr.clearCondition();
		dsr.pushConditions(cons);
		// Without a network the screen stays empty and no task starts.
		if (NetworkUtil.netCheckin(this)) {
			new QueryTask().execute();	
		}
	}
	
	private static final int DIALOG_SEARCH = 256;
	/**
	 * The activity creates each managed dialog once per id and reuses it. So the search dialog
	 * keeps its text and dates between uses.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		case DIALOG_SEARCHING:
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			return mSearchingDialog;
		case DIALOG_SEARCH:
			final EditText input = new EditText(this);
			final TextView mTv1 = new TextView(this);
			final TextView mTv2 = new TextView(this);
			final DatePicker dstart = new DatePicker(this);
			final DatePicker dend = new DatePicker(this);
			final Calendar c = Calendar.getInstance();
			// Both pickers start at today's date. Their listeners do nothing because the dates are
			// only read when OK is pressed.
			dstart.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker arg0, int year,int month, int day) {
						}
					});
			
			dend.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker arg0, int year,int month, int day) {
						}
					});
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setText(R.string.enddate);
			mTv2.setTextColor(Color.WHITE);			
			input.setHint(R.string.salesflow_searchstr);
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.str_search)
					.setView(ll) 
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									// dismissDialog keeps the cached dialog, so the entered text
									// survives for the next search.
									dismissDialog(DIALOG_SEARCH);
									showDialog(DIALOG_SEARCHING);
									String value = input.getText().toString();
									// Input "abc" becomes "%abc", and empty input becomes "%".
									value = "%"+ value;
									ArrayList cons = new ArrayList();
									cons.add(MakeupConditions.ceq("goodsname", value));
									// DatePicker months are zero-based, hence the +1. Parts are
									// not zero-padded, so month index 2 and day 5 give "-3-5".
									String credate = dstart.getYear() + "-"+ (dstart.getMonth() + 1) + "-"+ dstart.getDayOfMonth();
									String credate2 = dend.getYear() + "-"+ (dend.getMonth() + 1) + "-"+ dend.getDayOfMonth();
									
									// The start condition spans the whole start day: value1 is the
									// bare date and value2 is that date plus " 23:59:59". The end
									// bound is added separately as credate__2.
									HashMap condition = new HashMap();
									condition.put("fieldName", "credate");
									condition.put("opera", "oper_equal");
									condition.put("value1", credate);
									condition.put("value2", credate +" 23:59:59");									
									
									cons.add(condition);
									cons.add(MakeupConditions.ceq("credate__2", credate2+" 23:59:59"));
									// Same reset as onCreate. The search always restarts at the
									// first page with an empty list and only its own conditions.
									startidx ="0";
									pagerownum= "20";
									requery = false;
									lastitem_requestmore = false;
									list3.clear();
									dsr.clearCondition();
									dsr.pushConditions(cons);
									if (NetworkUtil.netCheckin(goods_queryActivity.this)) {
										new QueryTask().execute();	
										Log.v("testquery", "theinput----->"	+ value);
									}
								}
				    }).setNegativeButton(R.string.cancel, null).create();
		}
		return dialog;
	}

	public void nextPage(){
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// Moves one page on, for example startidx "0" plus pagerownum "20" gives "20".
		int nextidx = (new Integer(startidx)).intValue() + (new Integer(pagerownum)).intValue();
		startidx = String.valueOf(nextidx);
		if (NetworkUtil.netCheckin(this)) {
			new QueryTask().execute();	
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public String doQuery() {
		// Blocking network call, which is why doQuery runs only from QueryTask.doInBackground.
		JSONObject obj = this.dsr.requestData(startidx, pagerownum, needpagecount);
		try {
			// A reply with an "error" key ends the call at once. Its value becomes the status
			// text, and neither list3 nor lastitem_requestmore changes.
			Iterator<String> it= obj.keys();
			for(String tmp=null;it.hasNext();){
				tmp = it.next();
				if("error".equals(tmp)){
					return obj.get("error").toString();
				}					
			}
			// If rows, totalpage or totalrows is missing, a JSONException is thrown. Its message
			// is returned as the status text.
			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			String totalpagerow = obj.getString("totalrows");
			if (jsa.length() > 0) {
				Log.v("queryActivity", "simpleAdapter");
				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					Map m = new HashMap();
					String invno = map.getString("invno");
					String total_line = map.getString("total_line");					
					String rownum = map.getString("rownum_");
					// The summary row only sets sumfieldString to its total and is never added to
					// the list.
					if(rownum.equals("汇总合计")){
						sumfieldString = "汇总金额:" + total_line;
					  continue;
					}					
					String opcode = map.getString("opcode");
					String goodsname = map.getString("goodsname");
					String goodstype = map.getString("goodstype");
					// For example opcode "A1", name "Pen" and type "Blue" give "A1/Pen/Blue".
					String gstr = opcode + "/"+ goodsname+"/"+goodstype;
					m.put("goods", gstr);
					String tmpstr="发票:"+invno+"\n";
					tmpstr += "金额:"+total_line;
					m.put("invno", tmpstr);
					addRow(list3, m, adapter1);
				}
				// The current page number is startidx/pagerownum + 1. With totalpage 3 and
				// pagesize 20, startidx 20 is page 2 < 3, so more is allowed. At startidx 40 it is
				// page 3, so no more.
				if(new Integer(totalpage).intValue() > ((new Integer(startidx).intValue()/(new Integer(pagerownum).intValue())) + 1)){
					lastitem_requestmore = true;
				}
				else{
					lastitem_requestmore = false;
				}
				return "销售单品种";
			} else {
				// An empty page ends paging and replaces the status text, even on later pages.
				lastitem_requestmore = false;
				return "没有查找到相关品种信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
		
	}

	public void download() {
		// A download is only offered once at least one row has been listed.
		if(this.list3.size() == 0){
			mTextview.setText("还没有查询到数据，不能下载!");
		}		
		else{
			// The URL asks for all rows with these five columns, in this order.
			String urlstr = this.dsr.download("all","opcode,goodsname,goodstype,invno,total_line");
		    new DownloadFileAsync().execute(urlstr);
		}	
	}		
	
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			HttpGet request = new HttpGet(aurl[0]);
			// The session id is sent as the Cookie header so the server accepts the request.
			request.setHeader("Cookie", appstate.getSessionid());
			InputStream inputStream = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response;
				response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity;
					entity = response.getEntity();
					inputStream = entity.getContent();
					long lenghtOfFile = entity.getContentLength();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					Calendar calendar = Calendar.getInstance();
					// mkdir creates only this last directory level and needs /sdcard to exist.
					File f = new File("/sdcard/pelrefen/");
					if (!f.exists() && !f.isDirectory()) {
						f.mkdir();
					}
					// The name carries a yyyyMMddHHmmss stamp, so downloads in different seconds
					// get separate files.
					OutputStream output = new FileOutputStream(
							"/sdcard/pelrefen/customarrearage" 
									+ sdf.format(calendar.getTime())
									+ ".xls");
					// When the server sends no length, 29 KB is assumed for the percentage. For
					// example, 14848 bytes read then gives 50.
					if (lenghtOfFile == -1) {
						lenghtOfFile = 29 * 1024;
					}
					// Reads up to 1024 bytes at a time. count is the number actually read, and
					// only that many bytes are written.
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = inputStream.read(data)) != -1) {
						total += count;
						// publishing the progress....
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						// writing data to file
						output.write(data, 0, count);
					}

					// flushing output
					output.flush();
					output.close();

					// closing streams
					inputStream.close();
					return null;
				} else {
					return "下载文件失败!";
				}
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (final ClientProtocolException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			// I/O and protocol errors are only printed. The task then returns null, as on success.
			return null;

		}

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// The percentage travels as a string and is parsed back to an int here.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog closes.
			closeDialog(goods_queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
		}
	}
	
	/**
	 * Runs doQuery off the UI thread. doQuery hands each row to the UI thread, which adds it to list3
	 * before onPostExecute runs.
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
			// lastitem_requestmore was set by doQuery on the worker thread before this UI callback
			// runs.
			if(lastitem_requestmore){
			    showFooter(2);
			}
			else{			
			    showFooter(4);
			}			
			mTextview.setText(result);
			// Refreshes the list after the rows from this page have been added.
			adapter1.notifyDataSetChanged();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The status text is cleared so the previous result does not stay shown while the page
			// loads.
			showFooter(3);
			mTextview.setText("");
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}

}
