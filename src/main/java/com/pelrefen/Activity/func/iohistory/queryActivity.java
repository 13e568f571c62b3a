/*
 * Lists goods quantity records page by page from a server dataset request and can save the
 * matching data as a spreadsheet file. The search dialog builds query conditions, resets paging
 * and starts QueryTask. QueryTask's background doQuery fetches one page, appends its rows to the
 * shared list and records whether more pages remain. Tapping the list footer then calls nextPage,
 * which moves the start index on by one page size and queries again. Once rows exist, the download
 * button asks the request object for a URL, and DownloadFileAsync streams that URL to storage
 * under a progress dialog.
 */
package com.pelrefen.Activity.func.iohistory;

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

public class queryActivity extends BaseActivity {
	/** The screen now shown; a download finishing after the screen was recreated reports to it. */
	static queryActivity current;

	/** Called when the activity is first created. */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any task can start, so a download that finishes later closes its dialog on
		// this instance or a newer one.
		current = this;
		
		setContentView(R.layout.querylistview);
		String store = null; 
		String gridcode= "func-iohistoryquery-grid";
		String queryType = "query";
		String dataSource = "bmsiohistory";
		String querymoduleid = "FuncIohistoryqueryNorQuery";
		String sumfieldnames= "";
		String stagetype ="";				
		String stageid ="";
		// One request object holds the grid, data source and module ids plus the session id;
		// searches later clear and push its conditions, so it must exist before any button is
		// used.
		dsr = new DataSetRequest(store, gridcode, queryType, dataSource, querymoduleid, sumfieldnames, stagetype, stageid, appstate.getSessionid());
		
		mTextview= (TextView) findViewById(R.id.TextView01);
		
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) findViewById(R.id.ButtonClose);
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
		
		mButtonQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH_ID);
			}
		});
		
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});	
		
		// Emptied before the adapter is bound, so the screen starts with no rows; doQuery later
		// appends to this same list through addRow.
		list1.clear();
		
		mListview = (ListView)findViewById(R.id.ListView01);
		// Each row map's goods, qtydate and goodsqty keys fill the three text views of the item
		// layout, in that order.
		adapter = new ExtendSimpleAdapter(this,
				list1,R.layout.iohistory_listitem,
				new String[] {"goods", "qtydate", "goodsqty"},
				new int[] {R.id.textViewGoods,R.id.textViewQtydate,R.id.textViewGoodsqty});
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
					// the footer item (one past the last row) loads the next page
					if(position == list1.size() && lastitem_requestmore){
						
							 nextPage();
							 
					}							
				}
		});
		
		// The footer is added before setAdapter, because older Android versions throw if a footer
		// is added afterwards.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SEARCH_ID:
			ScrollView scrollview = new ScrollView(this);
			final EditText input2 = new EditText(this);
			
			TextView mTv1=new TextView(this);
			TextView mTv2=new TextView(this);
			final DatePicker	dstart = new DatePicker(this);
			final DatePicker   dend = new DatePicker(this);				 
			
			 Calendar calendar = Calendar.getInstance();			    
		    // Both pickers start at today's date and their change listeners do nothing; the values
		    // are read only when OK is pressed.
		    dstart.init(calendar.get(Calendar.YEAR),
		    		    calendar.get(Calendar.MONTH),
		    		    calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {
					
				}
			});
		    dend.init(calendar.get(Calendar.YEAR),
		    		    calendar.get(Calendar.MONTH),
		    		    calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int month, int day) {
					
				}
			});   
			
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setText(R.string.enddate);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setTextColor(Color.WHITE);
			
			input2.setHint("品名/编码");
			
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input2);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			
			scrollview.addView(ll);
			
			Dialog searchDialog = new AlertDialog.Builder(queryActivity.this)
			.setTitle(R.string.str_search)
			.setView(scrollview)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ArrayList<HashMap> cons = new ArrayList<HashMap>();
					
					String value2 = input2.getText().toString();
					if(value2 != null && !"".equals(value2))
					{
						// A first character with code 65 to 122 sends the text upper-cased as a
						// like match on opcode, so "abc" becomes "ABC"; anything else, such as a
						// Chinese name, becomes a like match on goodsname with a leading "%".
						int firstChar = (int)value2.charAt(0);
						//大写字母的ASIIC范围为 ：65-90 
						//小写字母的ASIIC范围为  ：97-122
						if( firstChar>=65  && firstChar<=122 )
						{							
							cons.add(MakeupConditions.clike("opcode", value2.toUpperCase()));
						}
						else
						{
							cons.add(MakeupConditions.clike("goodsname", "%"+value2));
						}
					}
					
					
					// Picker months are zero-based, hence the +1. The parts are not zero-padded,
					// so month index 0 and day 5 give year-1-5.
					String credate = dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+ dstart.getDayOfMonth();
					String credate2 =dend.getYear()+"-"+(dend.getMonth()+1)+"-"+ dend.getDayOfMonth();
					// The range covers whole days: a between condition on bkdate from 00:00:00 on
					// the start date to 23:59:59 on the end date.
					HashMap condition = new HashMap();
					condition.put("fieldName", "bkdate");
					condition.put("opera", "oper_between");
					condition.put("value1", credate+" 00:00:00");
					condition.put("value2", credate2+" 23:59:59");
					cons.add(condition);
					
					// A second, equality condition carries the same end time under the field name
					// bkdate__2.
					cons.add(MakeupConditions.ceq("bkdate__2", credate2+" 23:59:59"));
					
					// A new search restarts paging at row 0 with 20 rows a page, and empties the
					// rows and the old conditions before the first page is requested.
					startidx = "0";
					pagerownum = "20";
					requery = false;
					lastitem_requestmore = false;
					
					list1.clear();
					dsr.clearCondition();
					dsr.pushConditions(cons);
					
					if(beforeQuery()) new QueryTask().execute();
			        }
			    })
			 .setNegativeButton(R.string.cancel, null)
			.create();			  
			 return searchDialog;
		case DIALOG_QUERY_ID:
			mSearchingDialog=new ProgressDialog(this);//实例化ProgressDialog对象
			mSearchingDialog.setMessage("正在查询数据...");//设置进度条的提示文字
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置显示的风格,这里为圆圈，就是没有进度数字的增加显示
			mSearchingDialog.setCancelable(true);//false表示不能用返回键取消
			mSearchingDialog.show();//显示对话框
			return mSearchingDialog;
		// Horizontal style, so the percentages published by DownloadFileAsync fill a bar; it is
		// not cancelable, so it stays until onPostExecute removes it.
		case DIALOG_DOWNLOAD_ID :
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}
	
	public void nextPage(){
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		
		// Both values are held as strings. For example, startidx "0" and pagerownum "20" give 20,
		// so the next request starts at row 20.
		int nextidx = (new Integer(startidx)).intValue() + (new Integer(pagerownum)).intValue();
		
		startidx = String.valueOf(nextidx);
		
		if(beforeQuery()) new QueryTask().execute();
		
	}
	
	class QueryTask extends AsyncTask<String,String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs the request off the UI thread; the returned text is the status message shown
			// when the task is done.
			String queryResult = doQuery();
			return queryResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Footer state 2 when doQuery found more pages and 4 otherwise; onPreExecute set state
			// 3 while the query ran.
			if(lastitem_requestmore) 
				showFooter(2);
			else
				showFooter(4);
			
			// Empty on success; otherwise holds the server error, the JSON exception message or
			// the no-data message.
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
	
	@Override
	public String doQuery() {

		// Fetches one page of pagerownum rows, starting at row startidx.
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		
		String message;
				
		try{
		// Any top-level error key ends the query with its text as the message, before any rows are
		// read.
		Iterator<String> it =  obj.keys();
		while (it.hasNext()) {
				String key = it.next();
				if ("error".equals(key)) {
					message=  obj.get("error").toString();
					return message;
				}
			}
		
		// If rows, totalpage or totalrows is missing, a JSONException is thrown and its message is
		// returned instead.
		JSONArray jsa = obj.getJSONArray("rows");
								
		String totalpage = obj.getString("totalpage");
		String totalrows = obj.getString("totalrows");
				
		if (jsa.length() > 0) {
			JSONObject map;
			Map<String, String> row;
			for ( int j =0; j < jsa.length(); j++ )
			{
				map = jsa.getJSONObject(j);
				row = new HashMap<String, String>();
				
			    
				// Every row goes to addRow, including the one whose rownum_ marks the summary.
				String flag = map.getString("rownum_");
				
				// the summary row is added as an empty entry
				if(!flag.equals("汇总合计")){
				
				String opcode = map.getString("opcode");
				String goodsname = map.getString("goodsname");
				String goodstype = map.getString("goodstype");
				String prodarea = map.getString("prodarea");
				String goodsunit = map.getString("goodsunit");
				String goodsqty = map.getString("goodsqty");
				
				String qtydate = map.getString("bkdate");
				
				// Label prefixes are added here, so each text view shows a label followed by the
				// value.
				row.put("qtydate", "计算日期:"+qtydate);			
				row.put("goods", opcode+"/"+goodsname+"/"+goodstype+"/"+prodarea+"/"+goodsunit);							
				row.put("goodsqty", "数量:"+goodsqty);
				}
				
				addRow(list1, row, adapter);
			}
			
			// More pages remain when totalpage exceeds the current page number. With totalpage 3
			// and 20 rows a page, startidx 20 gives page 2 and sets the flag true; startidx 40
			// gives page 3 and sets it false.
			if(new Integer(totalpage).intValue() > (new Integer(startidx).intValue() / new Integer(pagerownum).intValue()) + 1) 
				lastitem_requestmore = true;
			else
				lastitem_requestmore = false;
		} else {
			// An empty page clears the flag, so a footer tap fetches nothing more.
			lastitem_requestmore = false;
			return "没有查找到相关库存信息";
		}
		
		}
		catch (  JSONException e2 )
		{
		e2.printStackTrace();
		return e2.getMessage();
		}
			
		// An empty string means the rows were added without error.
		return "";
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_ID);
        }
 
        @Override
        protected String doInBackground(String... aurl) {
            
        	// The Cookie header carries the same session id that the request object was built
        	// with.
        	HttpGet request = new HttpGet(aurl[0]);
			
			request.setHeader("Cookie", appstate.getSessionid());

            try {
            	
            	HttpClient client = new DefaultHttpClient();
				
				HttpResponse response = client.execute(request);
				
				// Only status 200 writes a file. Other statuses return a failure message, while
				// caught exceptions are printed and fall through to return null.
				if(response.getStatusLine().getStatusCode() == 200){
				
				   HttpEntity entity = response.getEntity();
				   
	               InputStream inputStream = entity.getContent();
	               
	               // The length is -1 when the response does not state one; that case is handled
	               // below.
	               long lengthOfFile = entity.getContentLength();
 
                   	byte data[] = new byte[1024];
        			    
         			int count;
         			
         			long total = 0;
         			
         			int downloadCount = 0;
         		
         			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
         			Calendar calendar = Calendar.getInstance();
         			
         			// Files go to a fixed folder, created if it is absent. Each download gets a
         			// yyyyMMddHHmmss-stamped .xls name, so downloads in different seconds get
         			// different files.
         			File dir = new File("/sdcard/pelrefen/");
         			if(!dir.exists() && !dir.isDirectory()) {
         				dir.mkdir();
         			}

					OutputStream output = new FileOutputStream("/sdcard/pelrefen/sasettle"+dateFormat.format(calendar.getTime())+".xls");
				 	           			
         			// unknown content length: assume 29 KB for the progress estimate
         			if(lengthOfFile == -1) lengthOfFile = 29 * 1024;
         					
         			while ((count = inputStream.read(data)) != -1) {
         				
         				total += count;
         				
         				// A percentage is published when it exceeds downloadCount, which rises by
         				// one on each publish. With a 10240-byte file, a first 1024-byte read
         				// publishes 10 and sets the count to 1, and the next read publishes 20 and
         				// sets it to 2, so there is at most one update per read.
         				if (downloadCount == 0
         						|| (int) (total * 100 / lengthOfFile) - downloadCount > 0) {
         					downloadCount += 1;
         					publishProgress("" + (int) (total * 100 / lengthOfFile));
         					
         				}
         				
         				output.write(data, 0, count);
         			}
         			
         			output.flush();
         			output.close();
         			inputStream.close();		      
         		 
				}
				else
				{
					return "下载文件失败!";
				}
         		
          } catch (UnsupportedEncodingException e) {
        	  
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(String... progress) {
        	  Log.d("ANDRO_ASYNC",progress[0]);
        	         
        	  // Runs on the UI thread; the published string is parsed back to an int for the bar.
        	  mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
        
        @Override
        protected void onPostExecute(String result) {
        	// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
        	// closes.
        	closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_ID);
        }
    }
	
	public void download(){
		
	        // A download needs at least one queried row; otherwise it only shows a message.
	        if(list1.size()==0)
	        {
	        	mTextview.setText("还没有查询到数据，不能下载!");
	        }
	        else
	        {		
	          // dsr builds the URL from this download module id and the comma-separated list of
	          // fields.
	          String urlstr = dsr.download("FuncIohistoryqueryDownLoad", "qtydate,opcode,goodsname,goodstype,prodarea,goodsunit,stgoodsqty");
	        
	          if(beforeQuery()) new DownloadFileAsync().execute(new String[]{urlstr});
	        }
		
	}
	
	/**
	 * Dialog ids handled by onCreateDialog's switch; each must differ from the others for the
	 * switch to pick the right dialog.
	 */
	static final private int DIALOG_SEARCH_ID = 256;
	static final private int DIALOG_QUERY_ID = 2;
	static final private int DIALOG_DOWNLOAD_ID = 0;
}
