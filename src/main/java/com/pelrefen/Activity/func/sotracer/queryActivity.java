/*
 * Lists sales orders that match a search built in a dialog, pages through them, opens a detail
 * screen for a tapped row, and saves the current results to a spreadsheet file on external
 * storage. The search dialog turns its inputs into condition maps and replaces the conditions on
 * the shared request object dsr. A QueryTask then runs doQuery off the UI thread, which fills
 * list1 and sets lastitem_requestmore, and the task's completion picks the footer state from that
 * flag. nextPage advances startidx by pagerownum and reruns whatever conditions dsr already holds,
 * so a search must come first; download asks dsr for a URL and streams it to a file behind a
 * progress dialog.
 */
package com.pelrefen.Activity.func.sotracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
 * Order search screen; list1, adapter, dsr, the paging strings startidx and pagerownum, and the
 * flag lastitem_requestmore are inherited from BaseActivity and shared by the dialog, both tasks
 * and the list click handler.
 */
public class queryActivity extends BaseActivity{

	/** The screen now shown; a download finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so a download that finishes after this screen is recreated
		// reports to the newest instance.
		current = this;
		setContentView(R.layout.querylistview);
		String store = null;
		String gridcode = "func-sotracer-phone-grid";
		String querytype = "table";
		String datasource = "eb_bms_sa_doc_scm_v";
		String querymoduleid = "FuncSotracerNorQuery";
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		// Every later query, page and download URL goes through this one request object; the
		// search dialog clears and refills its conditions.
		dsr = new DataSetRequest(store, gridcode, querytype, datasource, querymoduleid, 
				sumfieldnames, stagetype, stageid, appstate.getSessionid());
		mTextview = (TextView)findViewById(R.id.TextView01);
		mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button)findViewById(R.id.ButtonDownload);
		mButtonClose = (Button)findViewById(R.id.ButtonClose);
	    mButtonDownload.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				download();
			}});
		mButtonQuery.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				//查询对话框
				showDialog(DIALOG_SEARCH);
			}});
		mButtonClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onBackPressed();
			}});
		// The screen starts with no rows; rows appear only once a search runs.
		list1.clear();
        // Now create the adapter and set it to display using our row
		mListview = (ListView) findViewById(R.id.ListView01);
		// Each row map's seven keys are bound, in the same order, to the seven text views;
		// "salesid" and "targetpostname" are stored in the maps but never displayed.
		adapter = new ExtendSimpleAdapter(this,
        			list1,
        		    R.layout.sotracer_listitem,
        		    new String[] {"credate","customopcode","customer","total","targetdate","address","sowmsstatus"}, 

        		    new int[] {
        		    		   R.id.textViewCredate,R.id.textViewcustomopcode,
        		    		   R.id.textViewcustomer,R.id.textViewTotal,R.id.textViewTargetdate,
        		    		   R.id.textViewAddress,R.id.textViewSowmsstatus
        		    		  }
        		    );
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The footer comes after the data rows, so position list1.size() is the footer; it
				// fetches the next page only while lastitem_requestmore says more pages exist, and
				// any other position opens that row's detail.
				if(position == list1.size() && lastitem_requestmore){//联机取更多数据				   
				    nextPage();
     
				}else if(position <= (list1.size() -1 ))//明细
				{
					// Summary rows are stored by doQuery as empty maps, so their salesid is null
					// and tapping them does nothing.
					String salesid = (String) ((HashMap) list1.get(position)).get("salesid");
					if( salesid != null)
					{
						Intent intent= new Intent(queryActivity.this, detailActivity.class);
						Bundle myBundelForName = new Bundle();
						myBundelForName.putString("salesid", salesid);
						intent.putExtras(myBundelForName);
						startActivity(intent);
					}
				} 
			
			}});
		//footer要在setAdapter之前添加
		mListview.addFooterView(footerLayout);
		// The adapter is set only after the footer has been added above.
		mListview.setAdapter(adapter);
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog dialog = null;
		// showDialog builds each id only once and the Activity keeps the result, so the search
		// dialog's fields and date pickers keep the user's last values between openings; the two
		// progress dialogs call show() themselves.
		switch (id) {
			//下载进度
			case DIALOG_DOWNLOAD_PROGRESS:
				this.mProgressDialog = new ProgressDialog(this);
				this.mProgressDialog.setMessage("下载文件...");
				this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The download progress dialog cannot be dismissed by the user; it closes only in
				// DownloadFileAsync.onPostExecute.
				this.mProgressDialog.setCancelable(false);
				this.mProgressDialog.show();
				dialog = this.mProgressDialog;
				break;
			//查询中
			case DIALOG_SEARCHING:
				mSearchingDialog = new ProgressDialog(this);
				mSearchingDialog.setMessage("正在查询数据...");
				mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mSearchingDialog.setCancelable(true);
				mSearchingDialog.show();
				dialog = mSearchingDialog;
				break;
			//查询条件
			case DIALOG_SEARCH:
				ScrollView scrollview = new ScrollView(this);
				final EditText input =  new EditText(this);
				final EditText input2 =  new EditText(this);
				TextView mTv1;
				TextView mTv2;
				mTv2 = new TextView(this);
				mTv1 = new TextView(this);
				final DatePicker dstart = new DatePicker(this);	
				final DatePicker dend = new DatePicker(this);	
				Calendar c = Calendar.getInstance();
				// Both pickers start at today's date, and their change listeners do nothing; the
				// dates are read only when OK is pressed.
				dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 
						new DatePicker.OnDateChangedListener(){				
							public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {		
								}});	
				dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 
						new DatePicker.OnDateChangedListener(){				
							public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {		
								}});	
				
				mTv1.setText(R.string.startdate);
				mTv1.setTextColor(Color.WHITE);
				mTv2.setText(R.string.enddate);
				mTv2.setTextColor(Color.WHITE);
				input.setHint("客户名称/编码");
				input2.setHint("品名/编码");
				
				LinearLayout ll= new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(input);
				ll.addView(input2);
				ll.addView(mTv1);
				ll.addView(dstart);
				ll.addView(mTv2);
				ll.addView(dend);
				scrollview.addView(ll);
				
				dialog = new AlertDialog.Builder(this)
		    	.setTitle(R.string.str_search)
		    	.setView(scrollview)
		    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    				// cons gathers one condition map per filled-in field; the date range
		    				// is always added, so every search is limited by date.
		    				ArrayList<HashMap> cons = new ArrayList<HashMap>();
			    			HashMap conditionmap = null;
			    			String value = input.getText().toString();
			    			if(value != null && !"".equals(value))
			    			{
			    				int l_shift = 0;
			    				// Holds the character code of the first character; for example
			    				// "123" searches customopcode for "123", and "abc" searches
			    				// customname for "%abc".
			    				l_shift = value.charAt(0);
			    				//首字符是数字,按编码查询
			    				if(l_shift >= 48 && l_shift <= 57)
			    					cons.add(MakeupConditions.clike("customopcode", value));
			    				//否则按名称模糊查询
			    				else
			    					cons.add(MakeupConditions.clike("customname", "%"+value));
			    					
			    			}
			    			value = input2.getText().toString();
			    			if(value != null && !"".equals(value))
			    			{
			    				String sql;
			    				int l_shift = 0;
			    				l_shift = value.charAt(0);
			    				//单引号转义,防止拼入的SQL被篡改
			    				String escaped = value.replace("'", "''");
			    				// A first character in the range 'A' to 'z' makes the text an
			    				// upper-cased code prefix matched against opcode; anything else is
			    				// matched anywhere in goodsname. For example "ab'c" is escaped to
			    				// "ab''c" and becomes opcode like 'AB''C%'.
			    				if(l_shift >= 65 && l_shift <= 122)
			    				{
			    					// The subquery keeps an order when at least one of its detail
			    					// lines, joined on salesid, matches.
			    					sql = " exists (select 1 from eb_bms_sa_dtl_scm_v b where b.salesid = t.salesid and b.opcode like '"+escaped.toUpperCase()+"%')";
			    					cons.add(MakeupConditions.cstr(sql));
			    				}else{
			    					sql = " exists (select 1 from eb_bms_sa_dtl_scm_v b where b.salesid = t.salesid and b.goodsname like '%"+escaped+"%')";
			    					cons.add(MakeupConditions.cstr(sql));	
			    				}			    			
			    			}
			    			// DatePicker months are zero-based, hence the +1; nothing is
			    			// zero-padded, so month index 2 and day 5 give "...-3-5".
			    			String credate = dstart.getYear()+"-"+ (dstart.getMonth() + 1 )+"-"+dstart.getDayOfMonth();
			    			String credate2 = dend.getYear()+"-"+ (dend.getMonth() + 1 )+"-"+dend.getDayOfMonth();
			    			conditionmap = new HashMap();
			    			conditionmap.put("fieldName", "credate");
			    			conditionmap.put("opera", "oper_between");
			    			conditionmap.put("value1", credate);
			    			// The end date gets " 23:59:59" appended so that orders created on the
			    			// last chosen day fall inside the between range.
			    			conditionmap.put("value2", credate2 + " 23:59:59");
			    			cons.add(conditionmap);
			    			// A new search restarts at row 0 with 20 rows per page and clears the
			    			// old rows and conditions before pushing the new ones, so its results
			    			// never mix with an earlier search.
			    			startidx = "0";
			    			pagerownum = "20";
			    			requery = false;
			    			lastitem_requestmore = false;
			    			list1.clear();
			    			dsr.clearCondition();
			    			dsr.pushConditions(cons);
			    			if(beforeQuery())
			    			{
			    				new QueryTask().execute();
			    				Log.v("testquery", "theinput----->"+input.getText().toString());
			    				}
		    		}
		    	})
		    	.setNegativeButton(R.string.cancel, null)
		    	.create();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
    }
    //下页数据
    public void nextPage()
    {
    	// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
    	lastitem_requestmore = false;
    	// The paging values are stored as strings and parsed each time; with startidx "0" and
    	// pagerownum "20" the next request starts at "20".
    	int nextidx = new Integer(startidx).intValue() + new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if(beforeQuery())
		{
			new QueryTask().execute();
		}
    }
    
    //开始质询数据，返回值show在TextView上
    @Override
    public String doQuery()
    {
    	JSONObject jo;
    	HashMap m ;
    	JSONArray jsa ;
    	// doQuery is called from QueryTask.doInBackground, so this request runs off the UI thread.
    	jo = dsr.requestData(startidx, pagerownum, needpagecount);
    	try {
			// If the answer has any "error" key, its value becomes the message shown in mTextview
			// and no rows are read.
			for (Iterator<String> it = jo.keys(); it.hasNext();) {
				String key = it.next();
				if ("error".equals(key)) {
					return jo.get("error").toString();
				}
			}
			jsa = jo.getJSONArray("rows");
			String totalpage = jo.getString("totalpage");
			// getString throws JSONException when "totalrows" is absent, so that key must be
			// present even though its value is not kept.
			jo.getString("totalrows");
			if (jsa.length() > 0) {
				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					m = new HashMap();
					//汇总合计
					if( map.getString("rownum_").equals("汇总合计"))
					{

					}else{

						//数据
						String credate = map.getString("credate");
						String salesid = map.getString("salesid");
						String targetpostname = map.getString("targetpostname");
						String address = map.getString("address");
						String targetdate = map.getString("targetdate");
						String sowmsstatus = map.getString("sowmsstatus");
						String total = map.getString("total");
						String customopcode = map.getString("customopcode");
						String customname = map.getString("customname");
						// Semicolons in the status text become line breaks, so each stage is shown
						// on its own line.
						sowmsstatus = sowmsstatus.replaceAll(";", "\n");		
						m.put("customopcode", "("+customopcode+")");
						m.put("customer", customname);
						m.put("credate", "订单日期:"+credate);
						m.put("salesid", salesid);
						m.put("targetpostname", targetpostname);
						m.put("address", "送货地址:"+address);
						m.put("targetdate", "送达日期:"+targetdate);
						m.put("sowmsstatus", "订单处理情况:\n"+sowmsstatus);
						m.put("total", "金额:"+total);
						

					}
					// Every map, including the empty summary ones, is appended to list1 through
					// addRow.
					addRow(list1, m, adapter);
				}
	            //如果还有未读的数据
	            if(new Integer(totalpage).intValue() > (new Integer(startidx).intValue()/new Integer(pagerownum).intValue() + 1))
	            {
	            	lastitem_requestmore = true;
	            }else 
	            {
	            	lastitem_requestmore = false;
	            }
				
			} else {
				// When no rows come back, the flag stays false as set by the dialog or by
				// nextPage, so the footer shows that there is nothing more.
				return "没有查找到相关订单信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
		// An empty result string clears the message line.
		return "";
    }   
    
    //下载按钮
    public void download()
    {
    	// list1 holds rows only after a search has returned data.
    	if(list1.size() == 0){
    		mTextview.setText("还没有查询到数据，不能下载!");
    	}else{		
    		// The second argument lists the columns that the downloaded file should contain.
    		String urlstr = dsr.download("FuncSotracerDownLoad", "credate,salesid,customopcode,customname,total,address,sowmsstatus");
    		if(beforeQuery())
    			new DownloadFileAsync().execute(new String[]{urlstr});		
    	}
    	
    }

    //下载文件
	//传入的参数,和参数类型,返回值参数类型
    class DownloadFileAsync extends AsyncTask<String, String, String> {
    	@Override
        protected void onPreExecute() {
        	super.onPreExecute();
            //下载进度对话框
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
        @Override
        protected String doInBackground(String... aurl) {
          //取得网络连接  
              HttpGet request = new HttpGet(aurl[0]);  
              // The session id is sent as the Cookie header, so the server sees the same session
              // as the one that ran the queries.
              request.setHeader("Cookie", appstate.getSessionid());  
          try{  
                  HttpClient httpClient = new DefaultHttpClient();  
                 HttpResponse httpResponse = httpClient.execute(request); 
                  //http返回值为200 成功
                  if(httpResponse.getStatusLine().getStatusCode() == 200){  
                      //从相应对象取得 输入流 和 输入流的长度  
                      HttpEntity entity = httpResponse.getEntity();  
                       InputStream inputStream = entity.getContent();  
                           
                      // HttpEntity reports -1 when the length is unknown; the next lines replace
                      // it with a fixed value so the percentage is never divided by -1.
                      long lenghtOfFile = entity.getContentLength();  
                      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                      Calendar calendar = Calendar.getInstance();
                      //判断一下文件夹是否存在
                      File f = new File( "/sdcard/pelrefen/");
                      if( !f.exists() && ! f.isDirectory()){
                    	  f.mkdir();
                      }
                      // The yyyyMMddHHmmss stamp gives each download its own file name instead of
                      // overwriting an earlier one.
                      OutputStream output = new FileOutputStream( "/sdcard/pelrefen/"+"sotracer"+dateFormat.format(calendar.getTime())+".xls");
                    if(lenghtOfFile == -1) lenghtOfFile = 29696;
                      byte data[] =new byte[1024]; 
                      long total = 0; 
                      int n = 0;
                      int downloadCount = 0;	//临时计数
                      n = inputStream.read(data);
                      while (n != -1) {
                           
                          total +=n;  
                         //只要增分n%(至少1%，因为int默认0)n次以上,就发送更新消息
                         //比如10%-50%，那么就发送40次更新消息
                         if(downloadCount == 0 || (int)(total*100/lenghtOfFile) - downloadCount > 0)
                         {
                        	 downloadCount += 1;
                        	 publishProgress(""+(int)((total*100)/lenghtOfFile));
                         }
                          output.write(data, 0, n);   
                          n = inputStream.read(data);      
                      }  
                      output.flush();  
                      output.close();
                      inputStream.close();
                  }else
                  {
                	  // This message reaches onPostExecute, which only closes the dialog.
                	  return "下载文件失败!";
                  }  
          }catch (UnsupportedEncodingException e){  
                  e.printStackTrace();     
          }catch (ClientProtocolException e){  
                  e.printStackTrace();     
          }catch (IOException e){  
                  e.printStackTrace();     
          } 
            // Success and caught exceptions both end here with null, after the exceptions have
            // been printed.
            return null;
        }
        @Override
        protected void onProgressUpdate(String... progress) {  
             Log.d("ANDRO_ASYNC",progress[0]);  
             // Progress goes out as a string and is parsed back to an int for the bar.
             mProgressDialog.setProgress(Integer.parseInt(progress[0]));  
        }
        @Override
         protected void onPostExecute(String unused) {  
             // A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog closes.
             closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
             	
        }  
    }
    //查询table
    class QueryTask extends AsyncTask<String, String, String> {	
		@Override
		protected String doInBackground(String... params) {
			// doQuery runs on the worker thread; its returned message is shown by onPostExecute.
			String restr = doQuery();
			return restr;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			//2:还有更多数据, 4:没有更多数据
			if(lastitem_requestmore)
				showFooter(2);
			else
				showFooter(4);
			// The message is empty on success, or holds the error or "no orders found" text.
			mTextview.setText(result);
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//3:加载中
			showFooter(3);
			// Clears the previous message while the new page loads.
			mTextview.setText("");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

	}  
	 
	
}
