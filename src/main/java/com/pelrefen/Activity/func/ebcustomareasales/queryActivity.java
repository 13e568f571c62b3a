/*
 * Shows a paged list of rows with an ebcustommemo_sa value and a total, filtered by a group text
 * and a date range, and exports the same query as a spreadsheet file. The search dialog fills the
 * shared request object dsr with conditions and resets paging. QueryTask then runs doQuery off the
 * UI thread, which adds rows to list1 and uses the server's page count to decide whether the
 * footer row may load the next page. nextPage moves startidx forward by one page and runs the same
 * request again. download asks dsr for an export URL, and DownloadFileAsync saves the response
 * under a timestamped name, shows progress and offers to open the file through the static current
 * screen.
 */
package com.pelrefen.Activity.func.ebcustomareasales;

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

public class queryActivity extends BaseActivity {
	/** The screen now shown; a download finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so that a running download's onPostExecute reports to this
		// instance and not to one the system has already destroyed.
		current = this;
		setContentView(R.layout.ebcustomareasales_querylistview);
		String store=null,gridcode="func-ebcustomareasales-grid-3g",querytype="query",tablename="zx_custommemo_sales";
		String querymoduleid="FuncEbcustomareasalesNorQuery",sumfieldnames="",stagetype="",stageid="";
		// dsr holds the grid, table and module ids for this screen; the search dialog and nextPage
		// change only its conditions and paging, and download reuses it to build the export URL.
		dsr = new DataSetRequest(store,gridcode,querytype,tablename,querymoduleid,sumfieldnames,stagetype,stageid,
				appstate.getSessionid());
		mTextview = (TextView)findViewById(R.id.TextView01);
		mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button)findViewById(R.id.ButtonDownload);
		mButtonClose = (Button)findViewById(R.id.ButtonClose);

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
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
 
		// list1 backs the adapter and is emptied so a new instance starts blank; doQuery appends
		// to it, and the footer test below compares the tapped position against its size.
		list1.clear();
		mListview = (ListView)findViewById(R.id.ListView01);
		List<String> sbname = new ArrayList<String>();
		List<Integer> sbid = new ArrayList<Integer>();
		sbname.add("ebcustommemo_sa");
		sbid.add(R.id.textView_ebcustommemo_sa);
		sbname.add("total");
		sbid.add(R.id.textView_total);

		// from and to are parallel arrays: the column name at index i is shown in the view id at
		// the same index, so each pair of add calls above must stay together.
		String []from = sbname.toArray(new String[] {});
		int []to = new int[sbid.size()];
		for (int i = 0; i < sbid.size(); i++)
			to[i] = sbid.get(i);
		adapter = new ExtendSimpleAdapter(this,list1,R.layout.ebcustomareasales_listitem,
				from,to);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the footer row requests the next page
				if (position==list1.size()){
					// lastitem_requestmore is true only after doQuery saw more pages than the
					// current one, so footer taps after the last page do nothing.
					if(lastitem_requestmore==true){
						nextPage();
					}
				}
			}
		});
		// The footer is added before setAdapter because older ListView versions reject
		// addFooterView once an adapter is set. Its position is list1.size(), which the click test
		// above relies on.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    // showDialog calls this only the first time for each id and then reuses the cached dialog,
	    // so the search dialog keeps its typed text and picker dates between openings.
	    switch (id) {
	        case DIALOG_DOWNLOAD_PROGRESS:
	            this.mProgressDialog = new ProgressDialog(this);
	            this.mProgressDialog.setMessage("下载文件...");
	            this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            // The dialog cannot be cancelled. It is removed only by
	            // closeDialog(..., DIALOG_DOWNLOAD_PROGRESS) once the download finishes.
	            this.mProgressDialog.setCancelable(false);
	            this.mProgressDialog.show();
	            return this.mProgressDialog;
	        case DIALOG_SEARCHING:
	        	mSearchingDialog = new ProgressDialog(this);
	        	mSearchingDialog.setMessage("正在查询数据...");
	        	mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	// Unlike the download dialog, this spinner can be dismissed by the user.
	        	mSearchingDialog.setCancelable(true);
	        	mSearchingDialog.show();
	        	return mSearchingDialog;
	        	
	        case DIALOG_SEARCH:
	        {
	        	ScrollView scrollview =  new ScrollView(this); 
	        	final EditText groupInput = new EditText(this);
	        	final EditText secondInput = new EditText(this);
	        	TextView startLabel = new TextView(this),endLabel = new TextView(this);
	        	final DatePicker dstart = new DatePicker(this);
	        	final DatePicker dend= new DatePicker(this);
	        	Calendar calendar = Calendar.getInstance();
	        	// The start picker defaults to the first day of the current month.
	        	calendar.set(Calendar.DATE, 1);
	        	dstart.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), new DatePicker.OnDateChangedListener(){
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					}	        		
	        	});
	        	// Adding a month and then subtracting a day gives the last day of the current
	        	// month: from the 1st of month index 1, +1 month is the 1st of index 2, and -1 day
	        	// lands on the last day of index 1, whatever its length.
	        	calendar.add(Calendar.MONTH, 1);
	        	calendar.add(Calendar.DATE, -1);
	        	dend.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), new DatePicker.OnDateChangedListener(){
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					}	        		
	        	});

	        	startLabel.setText(R.string.startdate);
	        	startLabel.setTextColor(Color.WHITE);
	        	startLabel.setTextColor(Color.WHITE);
	        	endLabel.setText(R.string.enddate);
	        	startLabel.setTextColor(Color.WHITE);
	        	endLabel.setTextColor(Color.WHITE);
	        	groupInput.setHint("区组");
	        	secondInput.setHint("");
	        	
	        	LinearLayout ll = new LinearLayout(this);
	        	ll.setOrientation(LinearLayout.VERTICAL);
	        	ll.addView(groupInput);
	        	ll.addView(startLabel);
	        	ll.addView(dstart);
	        	ll.addView(endLabel);
	        	ll.addView(dend);
	        	scrollview.addView(ll);
	        	return new AlertDialog.Builder(this)
	            .setTitle(R.string.str_search)
	            .setView(scrollview)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// Conditions are rebuilt from scratch on each OK, and the group filter is
	                	// added only when the field holds text.
	                	ArrayList<HashMap> cons = new ArrayList<HashMap>();
		                	//区组
	                	String value = groupInput.getText().toString();
	                	if (value!=null && !"".equals(value))
	                		cons.add(MakeupConditions.clike("ebcustommemo_sa", "%"+value));
	                		//时间段
                		String credate=dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
    	               	// DatePicker months are zero-based, hence the +1: month index 2 on day 5
    	               	// becomes Y-3-5 in the text.
    	               	String credate2=dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth();
    	               	// A between condition from the start date to 23:59:59 on the end date, so
    	               	// the whole end day lies inside the range.
    	               	HashMap condition = new HashMap();
    	               	condition.put("fieldName","credate");
    	               	condition.put("opera", "oper_between");
    	               	condition.put("value1", credate);
    	               	condition.put("value2",credate2+" 23:59:59");
    	               	cons.add(condition);
	                	cons.add(MakeupConditions.ceq("credate__2",credate2+" 23:59:59"));
	                	//开始查询
						startidx="0";pagerownum="100";
						// A new search restarts at row 0 with 100 rows per page, blocks footer
						// taps and empties list1 so the previous search's rows are not mixed in.
						requery=false;lastitem_requestmore=false;
						list1.clear();
                		// Old conditions are cleared before the new ones are pushed, so dsr
                		// carries only the latest search.
                		dsr.clearCondition();
                		dsr.pushConditions(cons);
                		// The query starts only if beforeQuery() returns true.
                		if (beforeQuery()) new QueryTask().execute();
	                }
	            })
	            .setNegativeButton(R.string.cancel, null)
	            .create();
	        }
	        default:
	            return null;
	    }
	}

	public void nextPage(){
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore=false;
		int oldstartidx = new Integer(startidx).intValue(),
			oldrownum = new Integer(pagerownum).intValue();
		// The next page starts where the last one ended: startidx 0 with pagerownum 100 gives 100,
		// then 200.
		int newstartidx = oldstartidx+oldrownum;
		startidx = String.valueOf(newstartidx);
		if (beforeQuery()) new QueryTask().execute();
	}
	@Override
	public String doQuery(){
		// The returned string becomes the status text in onPostExecute, so an empty string clears
		// it.
		JSONObject obj = dsr.requestData(startidx,pagerownum,needpagecount);
		try {
			// An error key anywhere in the response ends parsing, and its value is shown as the
			// message.
			Iterator<String> it = obj.keys();
			while (it.hasNext()){
				String key = it.next();
				if ("error".equals(key)){
					Object value1 = obj.get(key);
					return value1.toString();
				}
			}
			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			obj.getString("totalrows");
			if(jsa.length()>0){
				for(int i=0;i<jsa.length();i++){
					JSONObject map2 = jsa.getJSONObject(i);
					// A row whose rownum_ equals the summary marker is not listed; its total only
					// sets sumfieldString.
					if(map2.getString("rownum_").equals("汇总合计")){
						String total=map2.getString("total");
						sumfieldString="合计:"+total;
					}else{
						Map<String,String> fieldMap = new HashMap<String,String>();
						String ebcustommemo_sa = map2.getString("ebcustommemo_sa");
						fieldMap.put("ebcustommemo_sa", ebcustommemo_sa);
						String total=map2.getString("total");
						fieldMap.put("total", total);
						addRow(list1, fieldMap, adapter);
					}

				}
				// More pages remain when totalpage exceeds the current page number. With 100 rows
				// per page, startidx 0 is page 1, and 3 total pages means more remain; at startidx
				// 200 it is page 3, 3 > 3 fails and footer loading stops.
				if(new Integer(totalpage).intValue()>(new Integer(startidx).intValue()/new Integer(pagerownum).intValue()+1)){
					lastitem_requestmore=true;
				}else{
					lastitem_requestmore=false;
				}
				return "";
			}else{
				// An empty page also ends paging and returns the no-result message.
				lastitem_requestmore=false;
				return "没有查找到相关信息";
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			// A missing key or a bad value surfaces as the JSON exception message in the status
			// text.
			return e1.getMessage();
		}
	}
	public void download(){
		// Nothing is requested until a query has filled list1.
		if (list1.size()==0) mTextview.setText("还没有查询到数据，不能下载!");
		else{
			// Column names are joined with commas and the last comma is dropped, giving
			// ebcustommemo_sa,total, the same columns the list shows.
			StringBuffer sb = new StringBuffer();
			sb.append("ebcustommemo_sa").append(",");
			sb.append("total").append(",");
			String urlStr =dsr.download("FuncEbcustomareasalesDownLoad",
					sb.toString().substring(0, sb.length()-1));
			// beforeQuery() gates the export the same way it gates a query.
			if (beforeQuery()) new DownloadFileAsync().execute( urlStr);
		}
	}

	class QueryTask extends AsyncTask<String,String,String>{
    	@Override
		protected String doInBackground(String... params) {
			// doQuery runs on the background thread and hands each row to the UI thread for list1.
			String restr = doQuery();
          	return restr;
		}
    	@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Footer state 2 when doQuery found more pages, 4 otherwise; the message from doQuery
			// then replaces the status text.
			if(lastitem_requestmore==true){
				showFooter(2);
			}else{
				showFooter(4);
			}
        	mTextview.setText(result);	
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Footer state 3 is shown while the request runs, and the old message is cleared.
			showFooter(3);
			mTextview.setText("");	
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
    	
    }
	
	class DownloadFileAsync extends AsyncTask<String, String, String> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled, so it stays until onPostExecute closes it.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
 
        @Override
        protected String doInBackground(String... urlstr) {
            HttpGet request=null; 
        	request = new HttpGet(urlstr[0]); 
        	// The same session id that was given to dsr goes out as the Cookie header.
        	request.setHeader("Cookie",appstate.getSessionid());
            try { 
                HttpClient client=new DefaultHttpClient(); 
                HttpResponse httpresponse = client.execute(request); 
                int httpstatus = httpresponse.getStatusLine().getStatusCode(); 
                // Only status 200 is saved. Any other status returns "0", and an I/O or protocol
                // exception returns null; onPostExecute reports both as failure.
                if(httpstatus==200) { 
                	HttpEntity httpentity = httpresponse.getEntity(); 
                	InputStream is = httpentity.getContent(); 
                	long lenghtOfFile = httpentity.getContentLength();
                	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                	Calendar ca = Calendar.getInstance();
                	// The parent folder is made before the child because mkdir creates only one
                	// level.
                	File sddir2= new File("/sdcard/pelrefen/");  
                	if(!sddir2.exists()&&!sddir2.isDirectory())   
                	{      
                	    sddir2.mkdir();
                	}
                	File sddir = new  File("/sdcard/pelrefen/document/");  
                	if(!sddir.exists()&&!sddir.isDirectory())   
                	{      
                	    sddir.mkdir();
                	}
                	// The name is the current time to the second, so each download writes a new
                	// .xls file unless two finish within the same second.
                	String filepath = "/sdcard/pelrefen/document/"+sdf.format(ca.getTime())+".xls"; 
                	OutputStream fos = new FileOutputStream(filepath);
                	// assumed size when the server sends no content length
                	if (lenghtOfFile==-1)
                		lenghtOfFile=29*1024; 
                	long total = 0;
                	int count=-1;
                	int k=0;
                	byte[] buffer = new byte[1024];
                	while( (count = is.read(buffer)) !=-1 ) { 
                		total+=count;
                		// Progress is published when the percent has moved past k, and k rises by
                		// one each time. With the 29 KB fallback, the first 1024-byte chunk gives
                		// 3% and k becomes 1; the second gives 6% and k becomes 2. So almost every
                		// chunk reports until k catches up.
                		if (k==0 || (int)((total*100)/lenghtOfFile) - k > 0) {
                			k++;
                			publishProgress(""+(int)((total*100)/lenghtOfFile));
                		}
                		fos.write(buffer, 0, count);
                	}
                	// The file is flushed and closed only after the whole body has been read.
                	fos.flush();
                	fos.close();
                	is.close();
                	return filepath;
                }
                else  return "0";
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
            Log.d("ANDRO_ASYNC",progress[0]);
            // Progress arrives as the percent text from publishProgress and is parsed back to an
            // int to set the bar.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
       }
 
        @Override
        protected void onPostExecute(String filepath) { 
            // A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
            // closes; the answer is shown there.
            closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
            String message="";
            // Cleared first so that after a failed download the OK button cannot reopen a path
            // left from an earlier one.
            downloadfilepath="";
            if(filepath!=null && !"0".equals(filepath)){ 
            	downloadfilepath=filepath;
			    message = "下载完成!\n打开文件?\n(需要先安装阅读Excel文件的软件)"; 
			}else{ 
			    message = "文件下载失败，请重新下载"; 
			}
            // Built on current so the result appears on whichever screen instance is showing now.
            AlertDialog.Builder dialog = new AlertDialog.Builder(current); 
            dialog.setTitle("提示")
            .setMessage(message)
            .setPositiveButton("确定", new DialogInterface.OnClickListener(){ 
                public void onClick(DialogInterface dialog,int which) { 
                    // Only a successful download leaves a non-empty path to open.
                    if(!"".equals(downloadfilepath)){
                    	Intent intent = new Intent("android.intent.action.VIEW");
        				intent.setAction("android.intent.action.VIEW");
                        File attachFile=new File(downloadfilepath);
        				Uri uri=Uri.fromFile(attachFile);
        				// The Excel MIME type lets the system choose an installed spreadsheet
        				// viewer. Without one, the screen says so.
        				intent.setDataAndType(uri,"application/vnd.ms-excel");
        				try {
        					// Started from current because the screen that began the download may
        					// have been replaced since.
        					current.startActivity(intent);
        				} catch (ActivityNotFoundException e) {
        					current.mTextview.setText("没有找到阅读Excel文件的软件");
        				}
                    }
                } 
            }) 
            .setNegativeButton("取消", new DialogInterface.OnClickListener(){ 
                public void onClick(DialogInterface dialog,int which) { 
                } 
            }) 
            .show(); 
        }
	}

}
