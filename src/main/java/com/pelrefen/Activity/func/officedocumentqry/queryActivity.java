/*
 * Lets the user search a paged list of office documents held on a server, open a row in
 * editActivity, and save either an .xls file from a URL that dsr.download builds or one document's
 * PDF under /sdcard/pelrefen. The search dialog turns its inputs into a condition list pushed into
 * dsr, and QueryTask then runs doQuery off the main thread, which appends rows to list1 and
 * decides whether tapping the footer may fetch the next page through nextPage. The two download
 * tasks stream bytes to a timestamped file while the progress dialog from onCreateDialog shows a
 * percentage. Both tasks outlive a configuration change because onRetainNonConfigurationInstance
 * hands them to the new screen and onCreate points them at it.
 */
package com.pelrefen.Activity.func.officedocumentqry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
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

public class queryActivity extends BaseActivity{
	
	/**
	 * Created only by onCreateDialog for DOWNLOAD_ID, and the download tasks write their progress
	 * into it.
	 */
	private ProgressDialog 	mProgressDialog;
	private ProgressDialog 	mSearchingDialog;
	/**
	 * DOWNLOAD_ID has three roles: the context menu item id, the progress dialog id and the
	 * request code for editActivity. CHECK_ID is the cancel menu item and also the result code
	 * that onActivityResult acts on.
	 */
	public static final int DOWNLOAD_ID = 0;
	public static final int CHECK_ID = 1;
	private DownloadPdfAsync mPdfTask;// with downloadJob, handed to the screen recreated while they run
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The array layout is set by onRetainNonConfigurationInstance, with the PDF task at index
		// 0 and the file job at index 1. It is null when the screen starts fresh.
		AsyncTask[] tasks = (AsyncTask[]) getLastNonConfigurationInstance();
		if (tasks != null) {
			mPdfTask = (DownloadPdfAsync) tasks[0];
			downloadJob = tasks[1];
			// Repointing activity sends the running tasks' later UI callbacks to this screen
			// instead of the destroyed one.
			if (mPdfTask != null) mPdfTask.activity = this;
			if (downloadJob != null) ((DownloadFileAsync) downloadJob).activity = this;
		}
		    setContentView(R.layout.querylistview);
		    appstate = (PelrefenApp)getApplicationContext();
	    	String gridcode = "func-officedocumentqry-grid" ;
	    	String queryType = "table";
	    	String dataSource = "office_document_v";
	    	String querymoduleid = "FuncOfficedocumentqryNorQuery";
	    	String sumfieldnames="";
	    	String stagetype = "";
	    	String stageid = "";
	    	// Every query and the export URL go through dsr, built once per screen from these
	    	// names and the session id. Search conditions are pushed into it later by the search
	    	// dialog.
	    	dsr = new DataSetRequest( null, gridcode, queryType, dataSource, querymoduleid,sumfieldnames,stagetype,stageid,appstate.getSessionid());
		    mTextview = (TextView) findViewById(R.id.TextView01);
		    mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		    mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		    mButtonClose = (Button) findViewById(R.id.ButtonClose);
		    mButtonDownload.setVisibility(View.GONE);
		    mButtonDownload.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		download();
		        }
		    });
		    mButtonDownload.setVisibility(View.GONE);
		    mButtonQuery.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		showDialog(DIALOG_SEARCH);
		        }
		    });
		    mButtonClose.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		onBackPressed();
		        }
		    });
		    // The list starts empty, and rows appear only after a search.
		    list1.clear();
		    mListview =  (ListView) findViewById(R.id.ListView01);
	    	adapter = new ExtendSimpleAdapter(this, 
	    			list1,
	       			R.layout.officedocumentqry_listitem,
	       			new String[] {"fwcompany" , "referencenumber", "summary","readdate"},
	       			new int[] {R.id.textViewfwcompany, R.id.textViewreferencenumber,R.id.textViewsummary,R.id.textViewreaddate});
	        // The footer is added before setAdapter, which older platform versions require. It
	        // sits at position list1.size(), which the click handler tests for.
	        mListview.addFooterView(footerLayout);
	    	mListview.setAdapter(adapter);
		    registerForContextMenu(mListview);
		    mListview.setOnCreateContextMenuListener(new  View.OnCreateContextMenuListener(){
		    	@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// These ids are the ones onContextItemSelected switches on.
					menu.add(0,DOWNLOAD_ID,0,"下载文档");
					menu.add(0,CHECK_ID,0,"取消");
				}
		    });
		    mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		    mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    	@Override
		    	public boolean onItemLongClick(AdapterView<?> parent, View view,
		    			int position, long id) {
		    		// Checking the long-pressed row is how onContextItemSelected finds it, and
		    		// returning false lets the context menu still open.
		    		mListview.setItemChecked(position, true);	
		    		return false;
		    	}
			});

		    mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	@Override
				public void onItemClick(AdapterView<?> paremt, View v,
						int position, long id) {
		    		// Data rows take positions 0 to size-1, so with 20 rows the footer is position
		    		// 20. Tapping it loads more only while the last query reported further pages.
		    		if( position == list1.size()){
		    			if( lastitem_requestmore ){
		    				nextPage();
		    			}
		    		}else{
		    			HashMap tmp = list1.get(position);
				    	String oddocid = (String) tmp.get("oddocid" );
				    	// The summary row is stored as an empty map, so it has no oddocid and is
				    	// not opened.
				    	if( oddocid != null ){
				    		// The row stays checked so that onActivityResult can remove it when
				    		// editActivity returns.
				    		mListview.setItemChecked(position, true);	
				    		Intent intent = new Intent(queryActivity.this,editActivity.class);
							Bundle myBundelForName = new Bundle();
							myBundelForName.putSerializable("row",tmp);
							intent.putExtras(myBundelForName);
				    		startActivityForResult(intent,DOWNLOAD_ID);
				    	}
		    		}
				}
			});

	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean rtn = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		String pdfpath = null;
		String docid = null;
		int id = item.getItemId();
		switch(id){
		case DOWNLOAD_ID:
			// The row comes from the checked position, not the menu info, so it relies on the
			// long-click handler having checked it. The footer has no row and downloads nothing.
			int position = mListview.getCheckedItemPosition();
			HashMap<String,String> tmp = position < list1.size() ? list1.get(position) : new HashMap<String,String>();
			pdfpath = tmp.get( "pdfpath");
			docid = tmp.get( "oddocid" );
			if( pdfpath != null ){
				if( this.beforeDownload()){
					// The arguments are the full URL built from ConstSet.base and the row's path,
					// the document id and the module id. DownloadPdfAsync builds its request from
					// the second and third. The task starts only when beforeDownload returns true.
					mPdfTask = (DownloadPdfAsync) new DownloadPdfAsync().execute(ConstSet.base+pdfpath,docid,"FuncOfficedocumentqryDownLoad");
				}
			}
			break;
		case CHECK_ID:
			break;
		default:
			// Any id other than these two goes to the base class, and its answer is returned.
			rtn = super.onContextItemSelected(item);
		}
		return rtn;
	 
	}
	@Override
	protected Dialog onCreateDialog(int id) {        
        switch(id) {
        case DOWNLOAD_ID:
	         // showDialog creates this and reuses it until the document download removes it. The
	         // download tasks' onProgressUpdate
	         // writes to mProgressDialog, so it must exist before any progress is published.
	         mProgressDialog = new ProgressDialog(this);
	         mProgressDialog.setMessage("下载文件...");
	         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	         mProgressDialog.setCancelable(false);
	         mProgressDialog.show();
	         return mProgressDialog;
	    // A spinner the user can dismiss with back, because it is cancelable.
	    case DIALOG_SEARCHING:
	        mSearchingDialog = new ProgressDialog(this);
	        mSearchingDialog.setMessage("正在查询数据...");
	        mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mSearchingDialog.setCancelable(true);
	        mSearchingDialog.show();
	        return mSearchingDialog;
	    // showDialog builds this once and reuses it for the same id, so the text, toggle and dates
	    // keep their last values when the dialog is opened again.
	    case DIALOG_SEARCH: {
	    	    ScrollView scrollview = new ScrollView(this);
	        	final EditText input = new EditText(this);
	    	    TextView mTv1 = new TextView(this);
	    	    TextView mTv2 = new TextView(this);
	        	final DatePicker dstart = new DatePicker(this);
	        	final DatePicker dend = new DatePicker(this);
	        	final ToggleButton yesOrNoButton = new ToggleButton(this); 
	    	    // Both pickers start at the current day.
	    	    Calendar c = Calendar.getInstance();
	    	    dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

	    	    	@Override
	    	    	public void onDateChanged(DatePicker arg0, int arg1, int arg2, int arg3) {
	    	    	}
	    	    });
	    	    dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

	    	    	@Override
	    	    	public void onDateChanged(DatePicker arg0, int arg1, int arg2, int arg3) {
	    	    	}
	    	    });
	    	    mTv1.setText(R.string.startdate);
	    	    mTv1.setTextColor(Color.WHITE);
	    	    mTv2.setText(R.string.enddate);
	    	    mTv2.setTextColor(Color.WHITE);
	        	String st = "文件名称(可不填)";
	        	input.setHint(st);
	        	yesOrNoButton.setTextOn("已阅读");
	        	yesOrNoButton.setTextOff("未阅读");
	        	yesOrNoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        			yesOrNoButton.setChecked(isChecked);
	        		}
	        	});

        	    yesOrNoButton.setChecked(false);
        	    LinearLayout ll = new LinearLayout(this);
        	    ll.setOrientation(LinearLayout.VERTICAL);
        	    ll.addView(input);
        	    ll.addView(yesOrNoButton);
        	    ll.addView(mTv1);
        	    ll.addView(dstart);
        	    ll.addView(mTv2);
        	    ll.addView(dend);
        	    scrollview.addView(ll) ;
	        	    return new AlertDialog.Builder(this).setTitle(R.string.str_search)
	                                                    .setView(scrollview) 
	                                                    .setPositiveButton(R.string.ok,
	                                                        new DialogInterface.OnClickListener() {
	                                                            public void onClick(DialogInterface dialog, int whichButton) {
	                                                            	String theinput = input.getText().toString();
	                                                            	// The typed text gets a leading "%" before it goes
	                                                            	// to clike, so empty input gives just "%".
	                                                            	String filename = "%"+theinput ; 
	                                                            	ArrayList<HashMap> cons = new ArrayList<HashMap>();
	                                                            	cons.add(MakeupConditions.clike("summary", filename));
	                                                            	// The toggle always adds exactly one readflag
	                                                            	// condition, "1" when checked and "0" otherwise, so
	                                                            	// there is no option that matches both.
	                                                            	if(yesOrNoButton.isChecked())
	                                                            		cons.add(MakeupConditions.ceq("readflag", "1"));
	                                                            	else
	                                                            		cons.add(MakeupConditions.ceq("readflag", "0"));
	    	                                                        // DatePicker months are zero-based, hence the +1,
	    	                                                        // and the parts are not zero-padded. For example,
	    	                                                        // month index 8 and day 7 give "-9-7" at the end.
	    	                                                        String credate = ( dstart.getYear()) + "-" +(dstart.getMonth() + 1)	+  "-" + dstart.getDayOfMonth() ;
	    	                                                        String credate2 = ( dend.getYear()) + "-" +(dend.getMonth() + 1)+  "-" + dend.getDayOfMonth();
	    	                                                        // creation date range, the end day included up to its last second
	    	                                                        HashMap condition = new HashMap();
	    	                                                        condition.put("fieldName", "credate");
	    	                                                        condition.put("opera", "oper_between");
	    	                                                        condition.put("value1", credate);
	    	                                                        condition.put("value2",credate2+" 23:59:59");                                                            
	    	                                                        cons.add(condition);
	    	                                                        // A second condition on credate__2 carries the same
	    	                                                        // end-of-day value as value2 above.
	    	                                                        cons.add(MakeupConditions.ceq("credate__2", credate2+" 23:59:59"));
	                                                            	// Each search restarts paging at index 0 with 20
	                                                            	// rows and clears both flags. The list is emptied
	                                                            	// and the old conditions are dropped before the new
	                                                            	// ones are pushed.
	                                                            	startidx = "0";
	                                                            	pagerownum = "20";
	                                                            	requery = false;
	                                                            	lastitem_requestmore = false;
	                                                                list1.clear();
	                                                            	dsr.clearCondition();
	                                                            	dsr.pushConditions(cons);
	                                                                // The query runs only when netCheckin passes. If it
	                                                                // fails, the list stays empty.
	                                                                if( NetworkUtil.netCheckin(queryActivity.this)){
	                                                                	new QueryTask().execute();	
	                                                                	Log.v("testquery","theinput----->"+filename);
	                                                                }
	                                                            }
	                                                        }
	                                                    )
	                                                    .setNegativeButton(R.string.cancel, null)
	                                                    .create();
	    	    
	    }
    	default:
    		return null;
        }
	}
	
	/**
	 * doQuery runs on a worker thread, and the pre and post hooks run on the UI thread. The footer
	 * gets state 3 while loading, then 2 if doQuery left more pages flagged, or 4 otherwise.
	 */
	class QueryTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return doQuery();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if( lastitem_requestmore ){
				showFooter(2);
			}else{
				showFooter(4);
			}
			// doQuery returns "" after a successful load, so the message line clears. Otherwise it
			// shows the error, JSON message or no-data text.
			mTextview.setText(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showFooter(3);
			mTextview.setText("");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}
	
	public void nextPage(){
		// The next start index is the current one plus the page size, so "20" and "20" give "40".
		int nextidx = new Integer(startidx).intValue()+ new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if( NetworkUtil.netCheckin(queryActivity.this)){
			// no further page is asked for while this one loads; doQuery sets the flag again
			lastitem_requestmore = false;
			new QueryTask().execute();	
        }
	}

	@Override
	public String doQuery(){
		String rtn = "";
		JSONObject obj= dsr.requestData(startidx,pagerownum,needpagecount);
		JSONArray jsa = null;
		String totalpage = null;
		String totalrows = null;
		StringBuffer detail = null;
		// Before any rows are read, the keys are scanned for "error". If one is found, its text is
		// returned and nothing is added to the list.
		Iterator<String> it = obj.keys();
		try{
			while( it.hasNext()){
					String key = it.next();
					if( key.equals("error")){
						rtn = obj.get(key).toString();
						return rtn;
					}
			}
			// getJSONArray and getString throw JSONException when a key is missing. The catch
			// below turns that into the returned message.
			jsa = obj.getJSONArray("rows");
			totalpage = obj.getString("totalpage");			
			totalrows = obj.getString("totalrows");			
			if( jsa.length()>0){
				Log.v("queryActivity","simpleAdapter");
				for(int j=0;j<jsa.length();j++){
					JSONObject map = jsa.getJSONObject(j);
					Map<String,String> m = new HashMap<String,String>();
					detail = new StringBuffer();
					// the summary row is added as an empty entry
					if( map.getString("rownum_").equals("汇总合计")){
					}else{
						String fwcompany = map.getString("fwcompany");
						String referencenumber = map.getString("referencenumber");
						String summary = map.getString("summary");
						String pdfpath = map.getString("pdfpath");
						String readdate = map.getString("readdate");
						String readflag = map.getString("readflag");
						String oddocid = map.getString("oddocid");
						String oddtlid = map.getString("oddtlid");
						m.put("fwcompany", fwcompany);
						m.put("referencenumber", referencenumber);
						m.put("summary", summary);
						m.put("pdfpath", pdfpath);
						m.put("readdate", readdate);
						// A readflag of "1" is shown as "是" and anything else as "否". The raw
						// value is kept under _readflag.
						m.put("readflag","1".equals(readflag)?"是":"否");
						m.put("_readflag",readflag);
						m.put("oddocid", oddocid);
						m.put("oddtlid", oddtlid);
					}
					// Every JSON row adds one list entry, the summary row included, so list
					// positions match the order of the server rows.
					addRow(list1, m, adapter);
				} 
				// Integer division gives the page just loaded. With totalpage 3, startidx 20 and
				// pagerownum 20, that is 20/20+1 = 2, and 3 > 2 means more pages remain. At
				// startidx 40 it is 3, so no more remain.
				if( (new Integer(totalpage).intValue() > new Integer(startidx).intValue()/new Integer(pagerownum).intValue()+1 )){
					lastitem_requestmore = true;
				}else{
					lastitem_requestmore = false;
				}
			} else {
				// With no rows, lastitem_requestmore keeps the false value the caller set before
				// starting the task.
				rtn = "没有查找到文档信息";
			}
		}catch(JSONException e){
			e.printStackTrace();
			rtn = e.getMessage();
		}
		return rtn;
	}
	/**
	 * Refuses with a message while no rows have been loaded. Otherwise it asks dsr for an export
	 * URL for this module and the listed columns.
	 */
	public void download(){
		if( list1.size() == 0){
			mTextview.setText("还没有查询到数据，不能下载!");
		}else{
			String urlstr = dsr.download("FuncOfficedocumentqryDownLoad","fwcompany,referencenumber,summary,pdfpath,readdate,readflag");
			if( NetworkUtil.netCheckin(queryActivity.this)){
				if( this.beforeDownload()){
					// Stored in downloadJob so that onRetainNonConfigurationInstance can pass it
					// to a recreated screen.
					downloadJob = new DownloadFileAsync().execute(urlstr);
				}
	        }
		}
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {
		queryActivity activity = queryActivity.this;// the screen showing the task, the new one after a recreation
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown before the background work starts, so mProgressDialog
			// exists once progress is published.
			queryActivity.this.showDialog(DOWNLOAD_ID);
		}
		@Override
		protected String doInBackground(String... aurl) {
		HttpGet request = new HttpGet(aurl[0]);
		// The session id travels as the Cookie header, so the server sees the same session as the
		// queries.
		request.setHeader("Cookie", appstate.getSessionid());
		try {
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request) ;
			// Any status other than 200 returns the failure text. onPostExecute ignores its
			// argument and only closes the dialog.
			if( response.getStatusLine().getStatusCode() == 200 ){
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				long lenghtOfFile = entity.getContentLength();

				  final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				  final Calendar calendar = Calendar.getInstance();
				  // mkdir creates only this last directory level.
				  File f = new File("/sdcard/pelrefen/");
				  if (!f.exists() && !f.isDirectory()) {
					  f.mkdir();
				  }
				  // The name carries a timestamp down to the second, so downloads in different
				  // seconds do not overwrite each other.
				  OutputStream output = new FileOutputStream("/sdcard/pelrefen/customarrearage"+sdf.format(calendar.getTime())+".xls");
	
			      // getContentLength gives -1 when the length is unknown, and 29696 bytes are then
			      // assumed. After 1024 bytes, 102400/29696 reports 3 percent.
			      if( lenghtOfFile == -1 )lenghtOfFile = 1024*29;
			      byte data[] = new byte[1024];
			      long total = 0;
			      int count;
			      while ((count = inputStream.read(data)) != -1) {
			              total += count;
			              // With a known length of 4096, the first 1024-byte read publishes "25".
			              publishProgress("" + (int)((total*100)/lenghtOfFile));
			              output.write(data, 0, count);
			      }
			      output.flush();
			      output.close();
			      inputStream.close();

			} else{
				return "下载文件失败!";
			}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Exceptions are only printed, and null is returned, the same as after a successful
			// download.
			return null;
		}
		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC",progress[0]);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}
		@Override
		protected void onPostExecute(String unused) {
			// Closed on the screen showing the task now (a recreated one takes the dialog over);
			// removeDialog does not throw where that screen holds no such dialog.
			activity.removeDialog(DOWNLOAD_ID);
		}
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The array order must match what onCreate reads back: the PDF task first, then the file
		// job.
		return new AsyncTask[] { mPdfTask, downloadJob };
	}
	class DownloadPdfAsync extends AsyncTask<String, String, String> {
		queryActivity activity = queryActivity.this;// the screen showing the task, the new one after a recreation
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			queryActivity.this.showDialog(DOWNLOAD_ID);
		}
		@Override
		protected String doInBackground(String... aurl) {
			
		String servletname = "/downloaddocumentpdfservlet" ;
		String url = aurl[0] ;
		int idx = url.lastIndexOf("/");
		String filename = null;
		// The request asks the servlet for the document by oddocid and downloadmoduleid, taken
		// from the second and third arguments.
		String urlRequest = ConstSet.base +"/"+servletname+"?oddocid="+aurl[1]+"&downloadmoduleid="+aurl[2];
		HttpGet request = new HttpGet(urlRequest);
		request.setHeader("Cookie", appstate.getSessionid());
		
		try {
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request) ;
			if( response.getStatusLine().getStatusCode() == 200 ){
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				long lenghtOfFile = entity.getContentLength();

				  final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				  final Calendar calendar = Calendar.getInstance();
				  File f = new File("/sdcard/pelrefen");
				  if (!f.exists() && !f.isDirectory()) {
					  f.mkdir();
				  }
				  // The full path is kept for the return value and later for opening the file.
				  filename = "/sdcard/pelrefen/doc"+sdf.format(calendar.getTime())+".pdf";
				  OutputStream output = new FileOutputStream(filename);
	
			      if( lenghtOfFile == -1 )lenghtOfFile = 1024*29;
			      byte data[] = new byte[1024];
			      long total = 0;
			      int count;
			      while ((count = inputStream.read(data)) != -1) {
			              total += count;
			              publishProgress("" + (int)((total*100)/lenghtOfFile));
			              output.write(data, 0, count);
			      }
			      output.flush();
			      output.close();
			      inputStream.close();
			} else{
				return "下载文件失败!";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Failure results contain no '#', so onPostExecute shows them as plain messages and
			// leaves downloadfilepath empty.
			return e.getMessage();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return e.toString();
		}
		// message and file path, separated by '#'
		return "文件已下载在以下路径:"+filename+"#"+filename;
	}
	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC",progress[0]);
		// Goes through activity, so progress reaches the recreated screen's dialog after a
		// configuration change.
		activity.mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	}
		@Override
		protected void onPostExecute(String xifilename) {
			// Everything goes to the screen showing the task now (a recreated one takes the dialog
			// over); removeDialog does not throw where that screen holds no such dialog.
			activity.removeDialog(DOWNLOAD_ID);
			// For a result like "message#/sdcard/pelrefen/docX.pdf", xidx is positive. The path
			// after '#' is stored, and the text before it gets the open prompt appended.
			int xidx = xifilename.indexOf("#");
			// The path is reset first, so a failed download cannot reuse the path of an earlier
			// one.
			activity.downloadfilepath = "";
			String filename = xifilename;
			if( xidx > 0 ){
				activity.downloadfilepath = xifilename.substring(xidx+1);
				filename = xifilename.substring(0,xidx);
			    filename = filename + "\n打开文件?\n(需要先安装阅读pdf文件的软件)";
			}
			new AlertDialog.Builder(  activity )
			  .setTitle("提示")
			  .setMessage(filename)
			  .setPositiveButton("确定", new DialogInterface.OnClickListener() { 

				 public void onClick(DialogInterface dialog, int whichButton) {
					 // OK opens the file only when this download produced a path. For an error
					 // message, it just closes the alert.
					 if( !"".equals(activity.downloadfilepath) ){
						  Intent intent = new Intent("android.intent.action.VIEW");
						  intent.setAction("android.intent.action.VIEW");
						  File attachFile = new File(activity.downloadfilepath);
						  // Opening needs an installed app that handles application/pdf. Without
						  // one, the message line says so.
						  intent.setDataAndType(Uri.fromFile(attachFile), "application/pdf");
						  try {
							  activity.startActivity(intent);
						  } catch (ActivityNotFoundException e) {
							  activity.mTextview.setText("没有找到阅读PDF文件的软件");
						  }
			    
					 }
				  
			  }})
			  .setNegativeButton("取消", new DialogInterface.OnClickListener() { 

				 public void onClick(DialogInterface dialog, int whichButton) {
				}})
			  .show();
		}
	}
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	    // This switches on the result code, not the request code. A result of 1, the value of
	    // CHECK_ID, removes the row that onItemClick checked before starting editActivity. Every
	    // other result leaves the list unchanged.
	    switch (resultCode) {
	    case CHECK_ID:
		    // onCreate sets single choice, so getCheckedItemPosition refers to that row.
		    if( mListview.getChoiceMode() == ListView.CHOICE_MODE_SINGLE ){
			    int pos = mListview.getCheckedItemPosition() ;
			    list1.remove(pos);
			    adapter.notifyDataSetChanged();
		    }
	    	break;
	    default:
	    	break;
	    }
        super.onActivityResult(requestCode, resultCode, data);
    }
 }
