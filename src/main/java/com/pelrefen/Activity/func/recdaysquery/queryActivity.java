/*
 * Shows a paged list of customer rows with amount and day-count fields, filtered by a customer
 * text and a date range, and can save the same result as a spreadsheet file. The search dialog
 * builds condition maps and stores them in the inherited request object dsr. It then resets paging
 * and starts QueryTask, whose background doQuery fetches one page and appends its rows to list1
 * through addRow. Tapping the list footer calls nextPage, which moves startidx on by the page size
 * and reruns the stored search, but only after the previous answer set lastitem_requestmore.
 * Download asks dsr for a URL over the same search and streams the response to external storage
 * behind a progress dialog.
 */
package com.pelrefen.Activity.func.recdaysquery;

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

/**
 * Relies on inherited state shared by both tasks and the click handlers: startidx, pagerownum,
 * lastitem_requestmore, list1 with its adapter, and helpers such as beforeQuery, showFooter and
 * addRow.
 */
public class queryActivity extends BaseActivity {

	/** The screen now shown; a download finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.querylistview);

		String store = null;
		String gridcode= "func-recdaysquery-grid";
		String queryType ="query";		
		String dataSource="recdaysquery";
		String querymoduleid ="FuncRecdaysqueryNorQuery";
		String sumfieldnames="";
		String stagetype ="";
		String stageid="";		
	                
		// The request is built once per screen and keeps the conditions pushed later, so nextPage
		// and download reuse the last search; the fixed strings identify this query to
		// DataSetRequest.
		dsr = new DataSetRequest(store,gridcode,queryType,dataSource,querymoduleid,sumfieldnames,stagetype,stageid,appstate.getSessionid());

		mTextview = (TextView) findViewById(R.id.TextView01);
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) findViewById(R.id.ButtonClose);

		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				download();
			}
		});

		mButtonQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});
		
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				queryActivity.this.onBackPressed();
			}
		});
		
		// Clearing list1 before binding it means the screen starts empty until a search runs.
		list1.clear();
		mListview = (ListView) findViewById(R.id.ListView01);
		// Each row map's keys feed the matching text views of recdays_listitem; doQuery fills maps
		// with exactly these seven keys.
		adapter = new ExtendSimpleAdapter(this, list1,
				R.layout.recdays_listitem, new String[] { "customopcode", "customer", "employeename",
						"custommemo", "recmoney", "billdays","immedays" }, new int[] {
						R.id.textViewcustomopcode, R.id.textViewcustomer, R.id.textViewEmployeename,
						R.id.textViewCustommemo, R.id.textViewRecmoney,R.id.textViewBilldays,R.id.textViewImmedays});
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
						// The footer is added after the data rows, so its position equals
						// list1.size(); with 20 rows the footer is position 20, and a tap there
						// loads more only when the last answer reported further pages.
						if (position == list1.size()&&lastitem_requestmore) {
							nextPage();
						}
			}
		});
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
	}

	/**
	 * Activity calls this only the first time an id is shown through showDialog and reuses the
	 * dialog afterwards, so the search dialog keeps the date defaults computed when it was first
	 * opened.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SEARCH:
			final ScrollView scrollview = new ScrollView(this);
			final EditText input = new EditText(this);
			final TextView mTv1 = new TextView(this);
			final TextView mTv2 = new TextView(this);
			final DatePicker dstart = new DatePicker(this);
			final DatePicker dend = new DatePicker(this);
			final Calendar c = Calendar.getInstance();
			// The start date defaults to the first of the current month; the end date is then
			// moved on one month and back one day, giving that month's last day: on 17 March,
			// start is 1 March and end goes to 1 April, then 31 March.
			c.set(Calendar.DAY_OF_MONTH, 1);
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
					new DatePicker.OnDateChangedListener() {
						public void onDateChanged(DatePicker arg0, int year,
								int month, int day) {
						}
					});
			c.add(Calendar.MONTH, 1);
			c.add(Calendar.DAY_OF_MONTH, -1);
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
					new DatePicker.OnDateChangedListener() {
						public void onDateChanged(DatePicker arg0, int year,
								int month, int day) {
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
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.str_search).setView(scrollview).setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener() {
						@SuppressWarnings("unchecked")
						public void onClick(DialogInterface dialog,
								int whichButton) {
							ArrayList<HashMap> cons = new ArrayList<HashMap>();
							String value = input.getText().toString();
							if (value != null && !"".equals(value)) {
								// A first character from '0' to '9' (codes 48 to 57) makes the
								// text a like-match on customopcode; anything else is a like-match
								// on customname with a % put in front.
								int l_shift = value.charAt(0);
								if ((l_shift >= 48) && (l_shift <= 57)) {
									cons.add(MakeupConditions.clike( "customopcode",value));
								} else {
									cons.add(MakeupConditions.clike( "customname","%"+value));
								}
							}
// DatePicker months are zero-based, hence the +1; the parts are not zero-padded, so the fifth of
// March gives year-3-5.
String credate = new StringBuilder().append(dstart.getYear()).append("-")
							.append(dstart.getMonth()+1).append("-").append(
									dstart.getDayOfMonth()).toString();
					String credate2 = new StringBuilder().append(dend.getYear())
							.append("-").append(dend.getMonth()+1).append("-")
							.append(dend.getDayOfMonth()).toString();
					HashMap condition = new HashMap();
					condition.put("fieldName", "ratime");
					condition.put("opera", "oper_between");
					condition.put("value1", credate);
					// Appending 23:59:59 makes the range cover the whole end day instead of
					// stopping at its midnight.
					condition.put("value2", credate2+" 23:59:59");
					cons.add(condition);
// A second condition, an equality on ratime__2, carries the same end bound.
cons.add(MakeupConditions.ceq( "ratime__2",credate2+" 23:59:59"));

														// A new search restarts at offset 0 with 20 rows per
														// page and drops the earlier rows and conditions, so
														// rows from the previous search are not kept.
														startidx = "0";
							pagerownum = "20";
							requery = false;
							lastitem_requestmore = false;
							list1.clear();
							dsr.clearCondition();
							dsr.pushConditions(cons);
							if (beforeQuery()) {
								new QueryTask().execute();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		// Not cancelable, so it stays up until DownloadFileAsync's onPostExecute closes it.
		case DIALOG_DOWNLOAD_PROGRESS:
			this.mProgressDialog = new ProgressDialog(this);
			this.mProgressDialog.setMessage("下载文件...");
			this.mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.mProgressDialog.setCancelable(false);
			this.mProgressDialog.show();
			dialog = this.mProgressDialog;
			break;
		case DIALOG_SEARCHING:
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			dialog = mSearchingDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// Offsets are kept as strings; with startidx "0" and pagerownum "20", the next request
		// starts at "20".
		int nextidx = new Integer(startidx).intValue()
				+ new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if (beforeQuery()) {
			new QueryTask().execute();
		}
	}
	
	/**
	 * Runs on QueryTask's background thread. It returns "" on success, the server's text when the
	 * answer has an error key, a not-found message when rows is empty, or the JSON exception
	 * message when rows, totalpage, totalrows or a row column is missing.
	 */
	public String doQuery(){
		String restr = "";
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		try {
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String key = it.next();
				if("error".equals(key)){
					restr = obj.get("error").toString();
					return restr;
				}
			}
			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			String totalrows = obj.getString("totalrows");
			if (jsa.length() > 0) {
				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					Map<String, String> m = new HashMap<String, String>();
					// A row whose rownum_ holds the summary label gets no fields, yet its empty
					// map is still handed to addRow below.
					if(!map.getString("rownum_").equals("汇总合计")){
						String employeename=map.getString("employeename");
						String custommemo=map.getString("custommemo");
						String billdays=map.getString("billdays");
						String immedays=map.getString("immedays");
						String recmoney=map.getString("recmoney");
						String customopcode=map.getString("customopcode");
						String customname=map.getString("customname");
						// Values are decorated for display: code 1001 shows as (1001), and the day
						// counts and the amount get a text label in front.
						m.put("customopcode", new StringBuilder().append("(").append(customopcode).append(")").toString());
						m.put("customer", customname);
						m.put("employeename", employeename);
						m.put("custommemo", custommemo);
						m.put("billdays", new StringBuilder().append("实际天数:").append(billdays).toString());
						m.put("immedays", new StringBuilder().append("即冲天数:").append(immedays).toString());
						m.put("recmoney", new StringBuilder().append("回款金额:").append(recmoney).toString());
					}
					addRow(list1, m, adapter);
				}
				// More pages remain when totalpage exceeds the current page number, startidx /
				// pagerownum + 1. At startidx 20 with 20 rows that is page 2, so totalpage 3 sets
				// the flag and totalpage 2 clears it.
				if (new Integer(totalpage).intValue() > ((new Integer(startidx).intValue() / new Integer(pagerownum).intValue()) + 1)) {
					lastitem_requestmore = true;
				} else {
					lastitem_requestmore = false;
				}
				return "";
			} else {
				return "没有查找到相关回笼信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	public void download(){
		// Download needs at least one row on screen; otherwise only a message is shown.
		if(list1.size()==0)
			mTextview.setText("还没有查询到数据，不能下载!");
		else{
			String returl = "FuncRecdaysqueryDownLoad";
			// The column names follow the order of the list item fields and go to dsr.download
			// together with the server function name, which builds the URL for the current search.
			String cs = "customopcode,customname,employeename,custommemo,recmoney,billdays,immedays";
			String urlstr = dsr.download(returl,cs);
			if (beforeQuery()) {
				new DownloadFileAsync().execute(new String[] { urlstr });
			}
		}
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		protected String doInBackground(String... aurl) {
			HttpGet request = new HttpGet(aurl[0]);
			// The session id is sent as the Cookie header, so the server sees the same session as
			// the queries.
			request.setHeader("Cookie", appstate.getSessionid());
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					long lenghtOfFile = entity.getContentLength();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					Calendar calendar = Calendar.getInstance();
					// mkdir creates only this one directory level; the yyyyMMddHHmmss stamp in the
					// name keeps downloads made in different seconds in separate files.
					File f = new File("/sdcard/pelrefen/");
					if (!f.exists() && !f.isDirectory()) {
						f.mkdir(); 
					}
					OutputStream output = new FileOutputStream(
							"/sdcard/pelrefen/recdays" + sdf.format(calendar.getTime())
									+ ".xls");
					// assumed size for the progress bar when the server sends no length
					if (lenghtOfFile == -1) {
						lenghtOfFile = 29 * 1024;
					}
					byte data[] = new byte[1024];
					long total = 0;
					int downloadCount = 0;
					int count;
					while ((count = inputStream.read(data)) != -1) {
						total += count;
						// A percent is published for the first chunk, and after that whenever the
						// percent exceeds the number of updates sent so far, each send raising
						// that count by one. With a 29696-byte body read 1024 bytes at a time, the
						// first chunk sends 3 and the second sends 6.
						if (downloadCount == 0
								|| (int) ((total * 100) / lenghtOfFile)
										- downloadCount > 0) {
							downloadCount += 1;
							publishProgress(""
									+ (int) ((total * 100) / lenghtOfFile));
						}
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					inputStream.close();
				}else
				    return "下载文件失败!";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after a finished write or a caught exception; both return null, and
			// onPostExecute does not read the result.
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// Runs on the UI thread; the string published in doInBackground is parsed back into
			// the bar's integer value.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
			// closes.
			closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
		}
	}

	class QueryTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// doQuery runs here, off the UI thread; its string, empty on success, becomes the
			// status text in onPostExecute.
			String restr = doQuery();
			return restr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The flag set by doQuery picks the footer state: 2 when more pages remain, otherwise
			// 4.
			if (lastitem_requestmore) {
				showFooter(2);
			} else {
				showFooter(4);
			}
			mTextview.setText(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Footer state 3 and an empty status line are set before the request starts.
			showFooter(3);
			mTextview.setText("");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

	}

}
