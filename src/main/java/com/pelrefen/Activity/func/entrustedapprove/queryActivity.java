/*
 * Queries records page by page through a DataSetRequest, shows them in a list, and lets the user
 * approve or reject one row through a remote BAMethod call. onCreate wires the buttons and runs
 * the first QueryTask. Each QueryTask calls doQuery on a background thread, which appends rows to
 * list1 and sets lastitem_requestmore. A tap on the footer then calls nextPage. The paging fields
 * and list1 are inherited from BaseActivity and shared by every query path. CheckTask and
 * DownloadFileAsync survive a configuration change: onRetainNonConfigurationInstance hands them
 * over, and onCreate reattaches them.
 */
package com.pelrefen.Activity.func.entrustedapprove;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.pelrefen.BA.BAMethod;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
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
import java.util.List;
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
 * list1, adapter, dsr, startidx, pagerownum, lastitem_requestmore and the other unqualified fields
 * are not declared here, so they come from BaseActivity.
 */
public class queryActivity extends BaseActivity {
	private Button mButtonAppend;// 打开编辑页面的按钮

	/**
	 * Menu.NONE is 0 and Menu.FIRST is 1, so the two ids stay distinct; onContextItemSelected
	 * switches on them to pick the approval text.
	 */
	public static final int	DISAGREE_ID = Menu.NONE,AGREE_ID=Menu.FIRST;
	/**
	 * Passed to showDialog and removeDialog and matched in onCreateDialog, so it must differ from
	 * the other dialog ids switched on there.
	 */
	public static final int	DIALOG_CHECK = 3;
	/**
	 * mProgressDialog is created in onCreateDialog and read by DownloadFileAsync.onProgressUpdate
	 * to move the bar.
	 */
	private ProgressDialog mProgressDialog,mCheckDialog;
	private ProgressDialog mSearchingDialog;
	/**
	 * Built in onCreate with the current session id and used only by CheckTask.doInBackground.
	 */
	private BAMethod ba;
	private CheckTask mCheckTask;// with downloadJob, handed to the screen recreated while they run
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holds the array built in onRetainNonConfigurationInstance, or null on a fresh start;
		// index 0 is the check task and index 1 the download job.
		AsyncTask[] tasks = (AsyncTask[]) getLastNonConfigurationInstance();
		if (tasks != null) {
			mCheckTask = (CheckTask) tasks[0];
			downloadJob = tasks[1];
			// Re-pointing activity lets onPostExecute close the dialog and show its alert on the
			// live screen rather than the destroyed one.
			if (mCheckTask != null) mCheckTask.activity = this;
			if (downloadJob != null) ((DownloadFileAsync) downloadJob).activity = this;
		}
		setContentView(R.layout.entrustedapprove_querylistview);
		this.appstate = (PelrefenApp) this.getApplicationContext();
		//定义远程访问数据库对象
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", this.appstate.getSessionid() ,ConstSet.base);

		// Describes the grid query; the search dialog later replaces its conditions, and doQuery
		// and download both go through it.
		dsr = new DataSetRequest(null, "func-phoneentrustedapprove-grid", "query", "phoneentrustedapprovequery3g", "FuncPhoneentrustedapproveNorQuery", "", "BMS", "1", this.appstate.getSessionid());
		// 设置界面元素引用
		mTextview = (TextView) this.findViewById(R.id.TextView01);
		mButtonQuery = (Button) this.findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) this.findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) this.findViewById(R.id.ButtonClose); 
		mButtonAppend = (Button) this.findViewById(R.id.ButtonAppend);

		mButtonAppend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(queryActivity.this,editActivity.class);
                startActivity(in);
				
			}
		});
		
		mButtonDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 下载检索的内容
				download();
			}

		});
		mButtonDownload.setVisibility(Button.GONE);
		// 点击检索按钮时，开始检索数据库....................................
		mButtonQuery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarts paging at row 0 with 20 rows per page. Clearing list1 makes the results
				// replace the old rows rather than append to them.
				startidx = "0"; pagerownum = "20"; requery = false; lastitem_requestmore = false;
				list1.clear();
				// Without a network connection nothing is started and the list stays empty.
				if (NetworkUtil.netCheckin(queryActivity.this)) {
					new QueryTask().execute();
				}

			}
		});
		mButtonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		list1.clear();
		
		mListview = (ListView) findViewById(R.id.ListView01);
		// wbdid is stored in each row map but not shown; onContextItemSelected reads it as the key
		// of the record to approve.
		adapter = new ExtendSimpleAdapter(this, list1,R.layout.entrustedapprove_listitem, new String[] { "credate",
				"employeename", "deptname", "memo" ,"chkmanname"}, new int[] {
				R.id.textViewcredate, R.id.textViewemployeename,
				R.id.textViewdeptname, R.id.textViewmemo ,R.id.textViewcheckman });

		// The footer is added before setAdapter, as older ListView versions require. It sits at
		// position list1.size(), which onItemClick tests.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);

		registerForContextMenu(mListview);
		mListview.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
						menu.add(0, AGREE_ID, 0, "同意");		//审核同意/不同意菜单
						menu.add(0, DISAGREE_ID, 0, "不同意");
					}
				});
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Marking the row checked lets onContextItemSelected find it through
		// getCheckedItemPosition. Returning false leaves the long click unhandled, so the list
		// goes on to open the context menu.
		mListview.setOnItemLongClickListener(new OnItemLongClickListener(){
		
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				mListview.setItemChecked(position, true);
				
				return false;
			}			
		});
		
		// 监听器
		mListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// With no header and one footer, 20 rows take positions 0 to 19 and the footer is
				// 20. Only a footer tap while more pages exist loads the next page.
				if(position==list1.size())
        		{
        			if(lastitem_requestmore)
        			{
        				// 点击底部，加载下一页
        				nextPage();
        			}
        			
        		}else if(position<list1.size()){
					
					mListview.setItemChecked(position, true);

					// A plain tap opens the same agree/disagree menu as a long press, with the row
					// already checked.
					openContextMenu(view);

				}

			}
		});

		// 每次进入页面自动检索一次
		startidx = "0"; pagerownum = "20"; requery = false; lastitem_requestmore = false;
		list1.clear();
		// The automatic first query also depends on firstCreateFlag from BaseActivity.
		if (NetworkUtil.netCheckin(this)&&firstCreateFlag) {
			new QueryTask().execute();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();		
		// The row comes from the list's checked position, so it relies on the tap or long-press
		// handler having checked it first.
		int position=mListview.getCheckedItemPosition();
		// 选中的可能是底部栏，此时没有对应的数据行
		String wbdid = (position >= 0 && position < list1.size()) ? list1.get(position).get("wbdid") : null;
		
		// params is sent as [empty map, wbdid, opinion text]; CheckTask passes this whole map to
		// ba.invoke.
		Map queryjsap = new HashMap();// 调用参数
		queryjsap.put("moduleid", "FuncPhoneentrustedapproveNorQuery");
		queryjsap.put("methodName", "EntrusteDapprove");
		queryjsap.put("callbackRely", "");
		List ls=new ArrayList();
		ls.add(new HashMap());
		ls.add(wbdid);
		
		
		switch (item.getItemId()) {

		case DISAGREE_ID:
			// With no data row selected nothing is sent, yet the method still returns true and so
			// consumes the selection.
			if(wbdid != null){
				ls.add("不同意!");
				queryjsap.put("params", ls);
				// The reference is kept so onRetainNonConfigurationInstance can hand a running
				// task to a recreated screen.
				mCheckTask = (CheckTask) new CheckTask().execute(queryjsap);
			}
			
			break;
		case AGREE_ID:
			if(wbdid != null){
				ls.add("同意");
				queryjsap.put("params", ls);
				mCheckTask = (CheckTask) new CheckTask().execute(queryjsap);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The order must match the reads in onCreate: CheckTask at index 0, the download job at 1.
		// QueryTask is not retained.
		return new AsyncTask[] { mCheckTask, downloadJob };
	}

	/**
	 * Sends the approval call off the UI thread. The alert then shows the server's error text, a
	 * success or failure message, or the exception message.
	 */
	class CheckTask extends AsyncTask<Map, String, String> {
		queryActivity activity = queryActivity.this;// the screen showing the task, the new one after a recreation
		@Override
		protected void onProgressUpdate(String... values) {	
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// DIALOG_CHECK is the dialog shown in onPreExecute. Both go to the screen showing the
			// task now (a recreated one takes the dialog over), and removeDialog does not throw
			// where that screen holds no such dialog.
			activity.removeDialog(DIALOG_CHECK);
			new AlertDialog.Builder(activity)
					.setTitle("提示")
					.setMessage(result)
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onCreateDialog builds this as a non-cancelable spinner, so the user waits for the
			// server's answer.
			showDialog(DIALOG_CHECK);
			mTextview.setText("");
		}
		@Override
		protected String doInBackground(Map... params) {
			String restr = "";			
			
			try {
				// An "error" key in the reply ends the task with that value's text. Otherwise
				// data.success decides the message.
				JSONObject jso = (JSONObject) ba.invoke(params[0]);
				Iterator it = jso.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					if ("error".equals(key)) {

						Object oo = jso.get("error");				
						return oo.toString();
					}
				}	
				JSONObject rtObj = (JSONObject) jso.get("data");
				
				String success=rtObj.getString("success");
				// Only the exact string "true" counts as approved; "false" or any other value
				// gives the failure text.
				if("true".equals(success)){
					restr = "审批成功!";
				}else{
					restr = "审批失败!";
				}				
		
			} catch (Exception e) {e.printStackTrace();restr = e.getMessage();}
			return restr;	
		}
	}


	/**
	 * Builds the dialog for each id used with showDialog. Unknown ids get null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ScrollView sv;
		switch (id) {
		case DIALOG_CHECK:
			mCheckDialog = new ProgressDialog(this);
			mCheckDialog.setMessage("正在提交数据...");
			mCheckDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The submit spinner cannot be cancelled, while the searching spinner below can.
			mCheckDialog.setCancelable(false);
			mCheckDialog.show();
			return mCheckDialog;
		case DIALOG_DOWNLOAD_PROGRESS:// 下载进度
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		case DIALOG_SEARCHING:// 查询中
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			return mSearchingDialog;
		// Offers a free-text field and two date pickers, both set to today when the dialog is
		// first built.
		case DIALOG_SEARCH:// 查询条件输入

			sv = new ScrollView(this);
			final EditText input = new EditText(this);
			TextView mTv1 = new TextView(this);
			TextView mTv2 = new TextView(this);
			final DatePicker dstart = new DatePicker(this);
			final DatePicker dend = new DatePicker(this);
			Calendar c = Calendar.getInstance();
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int month,int day) {
				}
			});
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int month,int day) {
				}
			});

			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			;
			mTv1.setTextColor(Color.WHITE);
			mTv2.setText(R.string.enddate);
			mTv1.setTextColor(Color.WHITE);
			;
			mTv2.setTextColor(Color.WHITE);
			;
			input.setHint("委办内容(可不填)");

			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			sv.addView(ll);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.str_search)
					.setView(sv)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 加入查询条件，并提交给服务器查询。
									// 请在字符串类型的值上加一个 % 号，否则请勿添加 % 号。
									final String theinput = "%"+ input.getText().toString();
									ArrayList<HashMap> cons = new ArrayList<HashMap>();
									cons.add(MakeupConditions.clike("memo",theinput));
									// DatePicker months count from 0, hence the +1. Month index 0
									// and day 5 give "-1-5", without zero padding.
									final String credate = dstart.getYear()+ "-" + (dstart.getMonth() + 1) + "-"+ dstart.getDayOfMonth();
									final String credate2 = dend.getYear()+ "-" + (dend.getMonth() + 1) + "-"+ dend.getDayOfMonth();
									// credate is bounded by the start day and that day's 23:59:59.
									// credate__2 carries the end date's 23:59:59.
									HashMap condition = new HashMap();
									condition.put("fieldName", "credate");
									condition.put("opera", "oper_equal");
									condition.put("value1", credate);
									condition.put("value2", credate + " 23:59:59");
									cons.add(condition);
									cons.add(MakeupConditions.ceq("credate__2", credate2 + " 23:59:59"));
									startidx = "0";
									pagerownum = "20";
									requery = false;
									lastitem_requestmore = false;
									list1.clear();
									// Clearing first keeps the conditions of earlier searches from
									// piling up on dsr.
									dsr.clearCondition();
									dsr.pushConditions(cons);
									if (NetworkUtil
											.netCheckin(queryActivity.this)) {
										new QueryTask().execute();	
										Log.v("testquery","theinput----->"+theinput);
									}
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
		}
		return null;
	}

	/* 下一页 */
	public void nextPage() {
		// startidx "20" with pagerownum "20" gives "40"; both are stored as strings and parsed on
		// each call.
		int nextidx = Integer.valueOf(startidx) + Integer.valueOf(pagerownum);
		startidx = String.valueOf(nextidx);
		if (NetworkUtil.netCheckin(this)) {
			// no further page is asked for while this one loads; doQuery sets the flag again
			lastitem_requestmore = false;
			new QueryTask().execute();
		}
	}

	@Override
	public String doQuery() {// 界面上查询按钮事件
		String restr = "";
		// This runs on QueryTask's background thread, so the network request stays off the UI
		// thread.
		JSONObject jso = dsr.requestData(startidx, pagerownum, needpagecount);

		try {
			Iterator it = jso.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				if ("error".equals(key)) {
					return jso.get("error").toString();
				}
			}
			JSONArray jsa = jso.getJSONArray("rows");
			String totalpage = jso.getString("totalpage");
			String totalrows = jso.getString("totalrows");
			if (jsa.length() > 0) {
				Log.v("queryActivity", "simpleAdapter");
				for (int i = 0; i < jsa.length(); i++) {
					JSONObject map = jsa.getJSONObject(i);
					Map<String, String> m = new HashMap();
					// For the summary row none of the fields are copied into m.
					if (map.getString("rownum_").equals("汇总合计")) {
						// Do nothing.
					} else {
						String credate = map.getString("credate");
						String memo = map.getString("memo");
						String wbdid = map.getString("wbdid");
						String employeename = map.getString("employeename");
						String deptname = map.getString("deptname");
						String chkmanname = map.getString("chkmanname");
						
						m.put("credate", credate);
						m.put("memo", memo);
						m.put("wbdid", wbdid);				
						m.put("employeename", employeename);
						// The department is wrapped in parentheses for display, e.g. "Sales"
						// becomes "(Sales)".
						m.put("deptname", "(" + deptname + ")");
						m.put("chkmanname", chkmanname);
					}
					//把当前项存在list1里了...................
					addRow(list1, m, adapter);
				}
				// The current page number is startidx / pagerownum + 1. With totalpage 3 and
				// startidx 20, page 2 < 3, so more exist; at startidx 40, page 3 is the last.
				if (Integer.valueOf(totalpage) > (Integer.valueOf(startidx)
						/ Integer.valueOf(pagerownum) + 1)) {
					// 有下一页
					lastitem_requestmore = true;
				} else {
					lastitem_requestmore = false;
				}

			} else {
				// An empty page sets this message and leaves lastitem_requestmore as it was.
				restr = "没有查找到委办单信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			restr = e.getMessage();
		}

		return restr;
	
	}

	public void download() {
		// With no rows yet, only a notice is shown and no request is made.
		if (list1.size() == 0) {
			mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			String urlstr = dsr
					.download(
							"FuncPhoneentrustedapproveDownLoad",
							"fwcompany,referencenumber,summary,pdfpath,readdate,readflag");
			if (NetworkUtil.netCheckin(this)) {
				downloadJob = new DownloadFileAsync().execute(urlstr);
			}
		}
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {
		queryActivity activity = queryActivity.this;// the screen showing the task, the new one after a recreation
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			// The session id travels as the Cookie header value.
			HttpGet request = new HttpGet(aurl[0]);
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
					// The folder is created if absent. The timestamped file name gives each
					// download its own file.
					File f = new File("/sdcard/pelrefen/");
					if (!f.exists() && !f.isDirectory()) {
						f.mkdir();
					}
					OutputStream output = new FileOutputStream(
							"/sdcard/pelrefen/customarrearage"
									+ sdf.format(calendar.getTime()) + ".xls");
					// An unknown length of -1 is replaced by 29 KiB so the percentage has a
					// divisor. For example, 14848 bytes read gives 14848*100/29696 = 50.
					if (lenghtOfFile == -1)
						lenghtOfFile = 29 * 1024;
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = inputStream.read(data)) != -1) {
						total += count;
						// The percentage is sent as a string and parsed back to an int in
						// onProgressUpdate.
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					inputStream.close();
				} else {
					// A status other than 200 skips the file entirely.
					return "下载文件失败!";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// Runs on the UI thread and moves the horizontal bar built for
			// DIALOG_DOWNLOAD_PROGRESS.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// Closed on the screen showing the task now (a recreated one takes the dialog over);
			// removeDialog does not throw where that screen holds no such dialog.
			activity.removeDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
	}

	/**
	 * Loads one page: showFooter(3) before the request, then 2 if another page exists or 4 if not.
	 */
	class QueryTask extends AsyncTask<String, String, String> {
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// lastitem_requestmore was set by doQuery on the background thread. It is read here
			// only after doInBackground has returned.
			if(lastitem_requestmore)
			{
				showFooter(2); 
			}else{
				showFooter(4); 
			}
			
			// An empty result clears the status line; an error or the no-data message is shown
			// instead.
			mTextview.setText(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showFooter(3); 
			mTextview.setText("");
		}

		@Override
		protected String doInBackground(String... params) {
			String restr = "";
			// doQuery runs on the background thread and hands the rows for list1 to the UI thread,
			// and its result string becomes the status text.
			restr = doQuery();

			return restr;
		}

	}
}
