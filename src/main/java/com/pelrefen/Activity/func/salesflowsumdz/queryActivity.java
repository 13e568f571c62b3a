/*
 * Lets the user search a paged sales-flow summary, browse the result rows and export them to a
 * spreadsheet file. The Query button opens a search form whose OK builds conditions into dsr,
 * resets paging and starts QueryTask. doQuery then fetches one page, turns its rows into display
 * maps in list1 and sets lastitem_requestmore, which decides whether a footer tap runs nextPage
 * for the following page. The form's stage field runs retStageTask and doQueryStage through ba to
 * fill list_stage for a picker, and Download hands the export address to DownloadFileAsync, which
 * saves the file and offers to open it.
 */
package com.pelrefen.Activity.func.salesflowsumdz;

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
import android.text.InputType;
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
import com.pelrefen.BA.BAMethod;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class queryActivity extends BaseActivity {

	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog; 
	
	public static final int DIALOG_SEARCHING = 2; 
	private ProgressDialog mSearchingDialog; 
	
	public static final int DIALOG_STAGE = 3; 
	
	/**
	 * Id of the search form dialog, a key for showDialog like the other ids; the activity keeps
	 * each dialog it has created under its id, so the form and the values typed into it are built
	 * once and kept between opens.
	 */
	private static final int DIALOG_SEARCH = 256;
	
	/**
	 * Stage rows from the last non-empty stage lookup, each map holding stageid and stagename; it
	 * backs adapter_stage and so the single-choice picker, whose tapped index selects a row here.
	 */
	private ArrayList<HashMap<String, String>> list_stage =  new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter_stage;
	
	private Button mButtonQuery;
	private Button mButtonDownload;
	private Button mButtonClose;
	private TextView mTextview;
    private boolean requery = false;
    /**
     * True only when the last page answer reported more pages than the current one; the list's
     * footer tap calls nextPage only while this holds.
     */
    private boolean lastitem_requestmore = false;
    /**
     * Paging offset and page size are kept as strings because they go as-is to requestData; the
     * search OK sets them to "0" and "20", and nextPage advances the offset by one page size.
     */
    private String startidx;
    private String pagerownum;
    private String needpagecount = "true";
    /**
     * Path of the last downloaded file, filled from the download result and read by the open-file
     * button; empty means there is nothing to open.
     */
    private String downloadfilepath = "";
    /**
     * Set once a stage has been chosen; from then on a tap on the stage field reopens the picker
     * instead of asking the server again.
     */
    private boolean initflag = false;
    
    private String selectedstageid = "";
    private String selectedstagename = "";
    
	private PelrefenApp appstate;
	private BAMethod ba;
	private DataSetRequest dsr;
	private EditText input2;

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static queryActivity current;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.querylistview);
		appstate = (PelrefenApp)getApplicationContext();
		// Backend proxy used only by doQueryStage; it carries the session id so the stage lookup
		// runs as the signed-in user.
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface",appstate.getSessionid(),ConstSet.base);
		
		String store = null;
	    String gridcode = "func-salesflowsdzsumarizequery-grid";
	    String queryType = "query";
	    String dataSource = "salesflowsdzsumarizequery";
	    String querymoduleid = "FuncSalesflowsdzqueryNorQuery";
	    String sumfieldnames = "goodsqty";
	    String stagetype = "SALESFLOWS";
	    String stageid = "1";
	    // Describes the fixed sales-flow summary query (grid, data source, module, the goodsqty
	    // sum field and stage); the search form only replaces its conditions and the paging
	    // values.
	    dsr = new DataSetRequest(store, gridcode,queryType,dataSource,querymoduleid,sumfieldnames,stagetype,stageid,appstate.getSessionid());
	    
	    // Stage field made here, not inside the search form, so both the stage task and the picker
	    // can write the chosen name into it.
	    input2 = new EditText(this);
	    
		mTextview = (TextView)findViewById(R.id.TextView01);
		mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button)findViewById(R.id.ButtonDownload); 
		mButtonClose = (Button)findViewById(R.id.ButtonClose); 
		mButtonDownload.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				download();
			}
		});
		mButtonQuery.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});
		mButtonClose.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				queryActivity.this.onBackPressed();
			}
		});
		
		list1.clear();
		mListview = (ListView)findViewById(R.id.ListView01);
		
		// Each data row map carries the four keys goods, customer, goodsqty and goodstype that
		// doQuery fills, bound in order to the four text views of the row layout.
		adapter = new ExtendSimpleAdapter( 
						queryActivity.this ,
						list1,
						R.layout.salesflowsum_listitem,
						new String[] {"goods", "customer","goodsqty","goodstype"},
						new int[] {R.id.textViewgoods, R.id.textViewcustomer, R.id.textViewgoodsqty, R.id.textViewGoodstype}
					);	
		
		adapter_stage = new SimpleAdapter( 
				queryActivity.this ,
				list_stage,
				R.layout.salesflow_stage_listitem,
				new String[] {"stagename"},
				new int[] {R.id.textViewStagename}
			);	
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
              public void onItemClick(AdapterView<?> parent, View view, 
            		  int position, long id){
            	  // The footer comes after the data rows, so its position equals list1.size();
            	  // with 20 rows shown the footer is position 20, and a tap there loads the next
            	  // page only when the server reported more.
            	  if (position == list1.size() && lastitem_requestmore)
            		  nextPage();
              }           
        });
		
		// The footer is added before setAdapter, because older ListView versions reject
		// addFooterView once an adapter is set.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DIALOG_SEARCH:
	        ScrollView scrollview = new ScrollView(this);
	        final EditText input = new EditText(this);
	        final EditText input3 = new EditText(this);
	        TextView mTv1 = new TextView(this);
	        TextView mTv2 = new TextView(this);
			final DatePicker dstart = new DatePicker(this);
			final DatePicker dend = new DatePicker(this);
			Calendar c = Calendar.getInstance();
			// Both pickers start on today; their change listeners do nothing because the dates are
			// read only when OK is pressed.
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){
				public void onDateChanged(DatePicker arg0, int year, int month, int day) {
				}
			});
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){
				public void onDateChanged(DatePicker arg0, int year, int month, int day) {
				}
			});
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setText(R.string.enddate);
			mTv2.setTextColor(Color.WHITE);
		    input.setHint(R.string.salesflow_searchstr);
		    input3.setHint("客户名称");
		    input2.setHint("请选择站点");
		    input2.setInputType(InputType.TYPE_NULL);
		    // The field accepts no typing; the first tap fetches the user's stages in the
		    // background, and taps after a choice only reopen the picker.
		    input2.setOnClickListener(new Button.OnClickListener(){
		    	public void onClick(View view) {
		    		if (!initflag){
		    			if ((beforeQuery())) {
		    				new retStageTask().execute();
		    			}
	    			} else {
	    				showDialog(DIALOG_STAGE);
	    			}
		    	}
		    });
		    
		    LinearLayout ll = new LinearLayout(this);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    ll.addView(input);
		    ll.addView(input3);		    
		    ll.addView(mTv1);
		    ll.addView(dstart);
		    ll.addView(mTv2);
		    ll.addView(dend);

		    
		    scrollview.addView(ll);
		    
	        return new AlertDialog.Builder(this)
		        .setTitle(R.string.str_search)
		        .setView(scrollview)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		        {
		          public void onClick(DialogInterface dialog, int whichButton)
		          {
		            String value = input.getText().toString();
		        	ArrayList<HashMap> cons = new ArrayList();
		            // A blank box adds no condition; a filled one is sent with a leading percent
		            // sign, so a product search for abc sends %abc.
		            if (value!=null && !"".equals(value))
		            	 cons.add(MakeupConditions.ceq("goodsname", "%"+value));
		            
		            String value3 = input3.getText().toString();
		            if (value3!=null && !"".equals(value3))
		            	 cons.add(MakeupConditions.ceq("customname", "%"+value3));
		            
		            // DatePicker months start at zero, hence the +1; the parts are not
		            // zero-padded, so the fifth day of month index 2 in year Y becomes Y-3-5.
		            String credate = dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
		            String credate2 = dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth();
		            // The start condition is built by hand: value1 holds the start date and value2
		            // the same date with 23:59:59 appended, while a separate credate__2 entry
		            // carries the end date with 23:59:59.
		            HashMap condition = new HashMap();
		            condition.put("fieldName", "credate");
		     	    condition.put("opera", "oper_equal"); 
		     	    condition.put("value1", credate); 
		     	    condition.put("value2", credate+" 23:59:59");
		     	    cons.add(condition);
		     	    cons.add(MakeupConditions.ceq("credate__2", credate2+" 23:59:59"));
		            
        	    
		            // A new search restarts at offset 0 with 20 rows per page and drops the
		            // previous rows; the old conditions are cleared before the new ones are pushed
		            // so none carry over.
		            startidx = "0";
		            pagerownum = "20";
		            requery = false;
		            lastitem_requestmore = false;
		            list1.clear();
		            dsr.clearCondition();
		            dsr.pushConditions(cons);

				      // beforeQuery acts as a gate; when it returns false the new conditions stay
				      // stored in dsr but no query task starts.
				      if ((beforeQuery())) {
				        new QueryTask().execute();
						Log.v("testquery", "theinput----->"+value);
				      }
		          }}
		        )
		        .setNegativeButton(R.string.cancel,null)
		        .create();
	    // Horizontal bar filled from 0 to 100 by DownloadFileAsync.onProgressUpdate; it cannot be
	    // cancelled, so it stays up until the task's onPostExecute closes it.
	    case DIALOG_DOWNLOAD_PROGRESS:
            mProgressDialog = new ProgressDialog(this);        
            mProgressDialog.setMessage("下载文件...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);        
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            return mProgressDialog;
	    // Spinner shown while retStageTask looks up stages; the user may cancel it, which only
	    // hides it and leaves the task running.
	    case DIALOG_SEARCHING:
	    	mSearchingDialog = new ProgressDialog(this);        
	        mSearchingDialog.setMessage("正在查询数据...");
	        mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);        
	        mSearchingDialog.setCancelable(true);
	        mSearchingDialog.show();
	        return mSearchingDialog;
	    case DIALOG_STAGE:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("请选择站点");
	    	// No item starts checked (-1); which is the index into list_stage, and the choice
	    	// closes the picker and marks a stage as chosen.
	    	builder.setSingleChoiceItems(adapter_stage, -1, new DialogInterface.OnClickListener() { 
	    	
			public void onClick(DialogInterface dialog, int which) { 
				HashMap m = list_stage.get(which);
				
				selectedstageid = (String) m.get("stageid");
				selectedstagename = (String) m.get("stagename");
				input2.setText(selectedstagename);
				dialog.dismiss();
				initflag = true;
		        }
		    }); 
	    	return builder.create();
	    }
	    return null;
	}
	
	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;

		// Advances by one page: with startidx "20" and pagerownum "20" the next request asks for
		// offset 40.
		int nextidx = new Integer(startidx).intValue() + new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		adapter.notifyDataSetChanged();
		mListview.setSelection(list1.size()+1);
   		
		if ((beforeQuery())) {
			new QueryTask().execute();
		}
	}
	
	/**
	 * Runs on QueryTask's background thread and returns the text shown under the list: the
	 * server's error, a no-data message, a JSON error message, or an empty string on success.
	 */
	@Override
	public String doQuery() {
		
		JSONObject obj = dsr.requestData(startidx,pagerownum,needpagecount); 
		
		Iterator iter = null;
		String key = "";
		try {
			// Any error key in the answer wins over its rows; its value is returned as the message
			// and no rows are added.
			for (iter = obj.keys(); iter.hasNext();) {
				key = (String)iter.next();
				if ("error".equals(key)){
					return obj.get("error").toString();
				} 
			}   
			
			JSONArray jsa = obj.getJSONArray("rows"); 
			String totalpage = obj.getString("totalpage");
			// Read only as a check: getString throws JSONException when totalrows is absent, so
			// such an answer ends in the catch below.
			obj.getString("totalrows");
			if (jsa.length()>0){
				Log.v("queryActivity","simpleAdapter");
				for(int j=0;j < jsa.length();j++){
					JSONObject map = jsa.getJSONObject(j);
				    Map<String,String> m=new HashMap<String,String>();
				    StringBuffer str = new StringBuffer();
				    String goodsqty = map.getString("goodsqty");
				    // The summary row, marked by a fixed rownum_ value, is not listed; its
				    // quantity goes into sumfieldString instead.
				    if (map.getString("rownum_").equals("汇总合计"))
				    	sumfieldString = "合计:"+goodsqty;
				    else{
				    String customname = map.getString("customname");
				    String customopcode = map.getString("customopcode");
				    String opcode = map.getString("opcode");
				    // The product line shows opcode/goodsname, the spec line
				    // goodstype/prodarea/goodsunit and the customer line (customopcode)customname,
				    // each after a fixed label.
				    str.append(opcode+"/");
				    	String gn = map.getString("goodsname");
				    	str.append(gn);
				    String gt = map.getString("goodstype");
				    String gu = map.getString("goodsunit");
				    String cd = map.getString("prodarea");
				    m.put("goodstype", "规格:"+gt+"/"+cd+"/"+gu);
				    m.put("goods", "品名:"+str.toString());
				    m.put("customer", "客户:"+"("+customopcode+")"+customname);

				    m.put("goodsqty", "数量:"+goodsqty);
				    addRow(list1, m, adapter);
				    }
				    
				}
				// More pages exist when totalpage exceeds the current 1-based page,
				// startidx/pagerownum + 1; at offset 20, page size 20 and 3 total pages the
				// current page is 2, so more are offered, while at offset 40 they are not.
				if (new Integer(totalpage).intValue()>((new Integer(startidx).intValue()/new Integer(pagerownum).intValue())+1))
					lastitem_requestmore = true;
				else
					lastitem_requestmore = false;
					
			} else {
				// An empty page returns before lastitem_requestmore is updated, so it stays false
				// as set by the search or by nextPage.
				return "没有查找到相关品种信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
		return "";
		
		
	}
	
    /**
     * Refuses while the list is empty; otherwise asks dsr for an address for the export module and
     * the seven listed columns and fetches it with DownloadFileAsync.
     */
    public void download() {

    	if (list1.size() == 0){
    		mTextview.setText("还没有查询到数据，不能下载!");
    	} else {
    		String urlstr = dsr.download("FuncSalesflowsdzqueryDownLoad","goodsname,goodstype,goodsunit,prodarea,customname,customopcode,goodsqty");
    		if ((beforeQuery())) {
    			new DownloadFileAsync().execute(urlstr);
			}
			
    	}
    	
    }
    
    /**
     * Runs on retStageTask's background thread, calling the backend's retStage method with one
     * empty parameter map; it returns "success" only when stages were loaded into list_stage,
     * otherwise a message for the alert.
     */
    public String doQueryStage() {
		Map properties=new HashMap();
		properties.put("moduleid", "FuncSalesflowsqueryNorQuery");
		properties.put("methodName", "retStage");
		properties.put("callbackRely", "");
		List ls = new ArrayList();
		ls.add(new HashMap()); 
		properties.put("params",ls); 
		JSONObject obj = null;
		try {
			// Any failure of the call, including an answer that is not a JSONObject and so fails
			// the cast, returns the exception message.
			obj = (JSONObject)ba.invoke(properties);
		} catch (Exception e1) {
			e1.printStackTrace();
			return e1.getMessage();
		}
		
		Iterator iter = null;
		String key = "";
		try {
			for (iter = obj.keys(); iter.hasNext();) {
				key = (String)iter.next();
				if ("error".equals(key)){
					return obj.get("error").toString();
				} 
			}   
			
			JSONObject data = (JSONObject)obj.get("data");
			JSONArray jsa = data.getJSONArray("rows"); 
			// list_stage is cleared only when the answer holds rows, so an empty answer keeps the
			// stages of an earlier lookup.
			if (jsa.length()>0){
				list_stage.clear();
				for(int j=0;j < jsa.length();j++){
					JSONObject map = jsa.getJSONObject(j);
				    Map<String,String> m=new HashMap<String,String>();
				    String stageid = map.getString("stageid");
				    String stagename = map.getString("stagename");
				    m.put("stageid", stageid);
				    m.put("stagename", stagename);
				    
				    // list_stage backs the picker, so it shows the stages of this answer.
				    this.list_stage.add((HashMap) m); 
				      
				}
			} else {
				return "没有查找到该用户的站点信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
		return "success";
    }
    
    /**
     * Fetches the export address in the background into a timestamped .xls file, reports percent
     * progress, and ends with an alert offering to open the file.
     */
    class DownloadFileAsync  extends AsyncTask<String, String, String> {
    	 
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
  
        @Override
        protected String doInBackground(String... aurl)
        {
        	HttpGet request = new HttpGet(aurl[0]);
        	// The session id is sent as the Cookie header so the download runs in the user's
        	// server session.
        	request.setHeader("Cookie",appstate.getSessionid());
            int count;
            try
            {
            	HttpClient client = new DefaultHttpClient();
    			HttpResponse response = client.execute(request);
    			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    	    		 
    	    	     
    	      	    HttpEntity entity = response.getEntity();
    	      	    InputStream inputStream = entity.getContent();
    	      	    
    	    		long lenghtOfFile = entity.getContentLength();
    	        	  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	        	  Calendar calendar = Calendar.getInstance();
    	        	
    	        	  File f = new File("/sdcard/pelrefen/");
    	              if (!f.exists() && !f.isDirectory()) {
    	            	  f.mkdir();
    	              }
    	              // The name carries the time to the second (yyyyMMddHHmmss), so each download
    	              // writes a new file instead of overwriting the last one.
    	              String filename = "/sdcard/pelrefen/liuxiangdzhuizhong" + sdf.format(calendar.getTime()) + ".xls";
                     
	                  OutputStream output = new FileOutputStream(filename);
	                  
	                  // A server that sends no length gives -1; progress is then computed against
	                  // an assumed 29 KiB (29696 bytes).
	                  if (lenghtOfFile == -1){
	                	  lenghtOfFile = 29*1024;
	                  }
	                  
	                  byte data[] = new byte[1024];
	
	                  long total = 0;
	                  
	                  int downloadCount = 0;
	                  while ((count = inputStream.read(data)) != -1) {
	                	  
	                      total += count;
	                      // Publishes when the percent exceeds the number of updates already sent:
	                      // for a 10240-byte file the first 1024-byte chunk gives 10 and is sent,
	                      // and the next gives 20, above 1, and is sent too.
	                      if (downloadCount==0 || (int)((total*100)/lenghtOfFile) - downloadCount >0){
	
		                      downloadCount += 1;
		                      publishProgress(""+(int)((total*100)/lenghtOfFile));
	                      }
	                      
	                      output.write(data, 0, count);
	                  }
	
	                  output.flush();
	                  output.close();
	                  inputStream.close();
	                  
	              
	              
	                  // Message and path are joined by '#', which onPostExecute splits to keep the
	                  // path for the open-file button.
	                  return "文件已下载在以下路径:" + filename + "#" + filename;
	              
    	      	    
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
            
            // Any request or file error is only logged and yields null, which onPostExecute turns
            // into the failure message.
            return null;
        }
  
        protected void onProgressUpdate(String... progress) 
     	{
        	 Log.d("ANDRO_ASYNC",progress[0]);
        	 // The string carries the percent; the dialog's bar uses its default maximum of 100.
        	 mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
   
        @Override
        protected void onPostExecute(String result) 
        {
        	// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
        	// closes; the answer is shown there.
        	closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
        	
        	// a failed request yields no result
        	if (result == null) {
        		result = "下载文件失败!";
        	}
        	// pos > 0 holds only for the success text; the failure text has no '#', so
        	// downloadfilepath stays empty and OK opens nothing.
        	int pos = result.indexOf("#");
        	downloadfilepath = "";
        	if (pos > 0) {
        		downloadfilepath = result.substring(pos+1);
        		result = result.substring(0, pos);
        		result = result + "\n打开文件?\n(需要先安装阅读Excel文件的软件)";
        	}
        	
        	new AlertDialog.Builder(current)
            .setTitle("提示")
            .setMessage(result)
            .setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					if (!"".equals(downloadfilepath)) {
			            // Asks any installed app that views Excel sheets to open the file; if
			            // there is none, the result line of the current screen says so.
			            Intent intent = new Intent(Intent.ACTION_VIEW);
			            intent.setAction(Intent.ACTION_VIEW);
			            File attachFile = new File(downloadfilepath);
			            intent.setDataAndType(Uri.fromFile(attachFile), "application/vnd.ms-excel");
			            try {
			            	current.startActivity(intent);
			            } catch (ActivityNotFoundException e) {
			            	current.mTextview.setText("没有找到阅读Excel文件的软件");
			            }
					}
				
				}
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}
			})
            .show();
           
        }
    }
    
    /**
     * Runs doQuery off the main thread; before it starts the footer is set to state 3 and the
     * message cleared, and afterwards the footer state follows lastitem_requestmore and the
     * returned text is shown.
     */
    class QueryTask extends AsyncTask<String,String,String>{
    	protected String doInBackground(String... params){
    		String restr = doQuery();
    		return restr;
    	}    	
    	
    	protected void onPostExecute(String result){
    		super.onPostExecute(result); 
    		if (lastitem_requestmore)
    			showFooter(2);
    		else
    			showFooter(4);
    		mTextview.setText(result);
    	}
    	
    	protected void onPreExecute(){
    		super.onPreExecute(); 
    		showFooter(3);
    		mTextview.setText("");
    	}
    	
    	protected void onProgressUpdate(String... values){
    		super.onProgressUpdate(values); 
    	}    	
    }
    
    /**
     * Fetches the stages behind the searching spinner; several stages open the picker, and a
     * failure shows its message in an alert.
     */
    class retStageTask extends AsyncTask<Map,String,String>{
    	protected String doInBackground(Map... params){
    		String ret = doQueryStage();
    		return ret;
    	}    	
    	
    	protected void onPostExecute(String result){
    		super.onPostExecute(result); 
    		// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog
    		// closes; a tap on its stage field looks up there.
    		if (current == queryActivity.this) {
    			dismissDialog(DIALOG_SEARCHING);
    		} else {
    			current.removeDialog(DIALOG_SEARCHING);
    			return;
    		}
    		if ("success".equals(result)) {
        		// With a single stage there is nothing to choose, so it is taken at once and
        		// initflag stops later lookups.
        		if (list_stage.size() == 1){
        			HashMap m = list_stage.get(0);
        			selectedstageid = (String) m.get("stageid");
    				selectedstagename = (String) m.get("stagename");
    				input2.setText(selectedstagename);
    				initflag = true;
        		}else {
        			showDialog(DIALOG_STAGE);
        		}
        	} else {
            	new AlertDialog.Builder(queryActivity.this)
                .setTitle("提示")
                .setMessage(result)
                .setPositiveButton("确定", new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int which) {
    				}
                })
    	        .show();
        		}
    	}
    	
    	protected void onPreExecute(){
    		super.onPreExecute(); 
    		showDialog(DIALOG_SEARCHING);
    	}
    	
    	protected void onProgressUpdate(String... values){
    		super.onProgressUpdate(values); 
    	}    	
    }}
