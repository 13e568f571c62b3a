/*
 * A sales-flow query screen: it gathers filters in a search dialog, fetches matching records page
 * by page off the UI thread, lists them, and can export the same query as an Excel file. Pressing
 * OK in the search dialog resets the paging, loads the filters into dsr and starts QueryTask,
 * whose doQuery appends rows to list1 and sets lastitem_requestmore. Tapping the list footer then
 * calls nextPage, which moves startidx on by one page and runs the query again. The stage field
 * starts retStageTask, which fills list_stage through doQueryStage and then offers a single-choice
 * list. Every request first needs beforeQuery to return true, and background tasks and UI
 * callbacks share the same fields.
 */
package com.pelrefen.Activity.func.salesflowdz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.graphics.Color;
import android.content.Intent;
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
	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static queryActivity current;

	private PelrefenApp appstate;
	private TextView mTextview;
	
	private Button mButtonQuery;
	private Button mButtonDownload;
	private Button mButtonClose;
	private ProgressDialog mProgressDialog;	
	private ProgressDialog mSearchingDialog; 
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog switches on them, and 256 keeps the search
	 * dialog apart from 0, 2 and 3.
	 */
	private static final int DIALOG_SEARCH = 256; 
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int DIALOG_SEARCHING = 2;
	public static final int DIALOG_STAGE = 3;
	
	private BAMethod ba;
	private DataSetRequest dsr;
	
	/**
	 * Both are kept as decimal strings and parsed on each use; startidx is the row offset of the
	 * page being asked for and pagerownum the page size, and the search dialog's OK sets them to
	 * "0" and "20".
	 */
	private String pagerownum;
	private String startidx;
		
	/**
	 * One map per stage, with the keys "stageid" and "stagename", refilled by doQueryStage and
	 * shown through adapter_stage.
	 */
	private ArrayList<HashMap<String, String>> list_stage = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter_stage;
	private EditText input2;
	
	private boolean requery = false;
	private boolean lastitem_requestmore = false; //用于表示ListView是否需要加载更多项
	/**
	 * Passed unchanged as the third argument of every dsr.requestData call.
	 */
	private String needpagecount = "true";
	/**
	 * Set in DownloadFileAsync.onPostExecute and read when the user confirms opening; an empty
	 * string means there is no file to open.
	 */
	private String downloadfilepath = ""; //下载文件的完整路径
	

	/**
	 * Stays false until a stage has been chosen, so the first tap on the stage field fetches
	 * stages and later taps only reopen the list.
	 */
	private boolean initflag = false;
	/**
	 * Filled from the chosen list_stage row, either by the user in DIALOG_STAGE or automatically
	 * when only one stage comes back.
	 */
	private String selectedstageid = "";
	private String selectedstagename = "";
	/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    current = this;
	    setContentView(R.layout.querylistview);
	    appstate = (PelrefenApp)getApplicationContext();
	    ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface",appstate.getSessionid() ,ConstSet.base );
	
	    // Fixed settings for this query: the grid code, data source and query module, "goodsqty"
	    // as the field to sum, and the stage type with stage id "1"; store is left null.
	    String store = null;String gridcode = "func-salesflowsdzquery-3g-grid";String queryType = "query";String dataSource = "salesflowsdzqueryquery3g";
	    String querymoduleid = "FuncSalesflowsdzqueryNorQuery";String sumfieldnames = "goodsqty";
	    String stagetype = "SALESFLOWS";String  stageid = "1";
	    dsr = new DataSetRequest(store, gridcode,queryType , dataSource,querymoduleid,sumfieldnames,stagetype,stageid,appstate.getSessionid());
	    
	    // Built once here rather than inside the dialog, so retStageTask and the stage list can
	    // both write the chosen stage name into this same field.
	    input2 = new EditText(this);
	 	    
	    mTextview = (TextView) findViewById(R.id.TextView01);
	    mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
	    mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
	    mButtonClose =(Button) findViewById(R.id.ButtonClose);
	    
	    mButtonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();//直接调用封装在Activity中的函数
			}
	    });   
	    mButtonQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);//直接调用封装在Activity中的函数
			}
	    });
	
	    mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				onBackPressed();
			}
	    });
	    
	    //对一些变量进行初始化定义
	    list1.clear();
		mListview  = (ListView) findViewById(R.id.ListView01);
		
		// The six keys must match the keys doQuery puts into each row map, or the matching
		// TextView stays empty.
		adapter = new ExtendSimpleAdapter(this, list1, 
  		  R.layout.salesflowlist_item,
  		    new String[]{"credate","goods","customer","lotno","goodsqty","goodstype"},
  		    new int[]{R.id.textViewcredate,R.id.textViewgoods,R.id.textViewcustomer,R.id.textViewlotno,R.id.textViewgoodsqty,R.id.textViewGoodstype});
		
		//定义站点查询的adapter
		adapter_stage = new SimpleAdapter(this,list_stage, R.layout.salesflow_stage_listitem,
	  		    new String[]{"stagename"},new int[]{R.id.textViewStagename});
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	 // ListView numbers a footer after the data rows, so position list1.size() is the
            	 // footer; it loads the next page only while doQuery has reported more pages.
            	 if (position == list1.size() && lastitem_requestmore) {
            		 nextPage();
            	 }
            }
        });
		//设置ListView底部，增加其他View
		mListview.addFooterView(footerLayout);
		// The footer is added before setAdapter, which older Android versions require.
		mListview.setAdapter(adapter);		
	}

/**
 * With showDialog the Activity calls this once per id and then reuses the dialog, so the search
 * inputs keep their text and dates between openings.
 */
protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	switch(id) {

		case DIALOG_SEARCH :
			ScrollView scrollview = new ScrollView(this);
			final EditText input = new EditText(this);
			final EditText input3 = new EditText(this);
			TextView mTv1= new TextView(this);
			TextView mTv2=new TextView(this);
			final DatePicker dstart=new DatePicker(this);
			final DatePicker dend=new DatePicker(this);
			 
			// Both pickers start at today's date; their change listeners do nothing, because the
			// dates are read only when OK is pressed.
			Calendar c=Calendar.getInstance();			 
			dstart.init(
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
				    c.get(Calendar.DAY_OF_MONTH),
				    new DatePicker.OnDateChangedListener(){
	                    @Override
	                    public void onDateChanged(DatePicker view, int year,
	                                                                int month, int day) {
	                                                     
	                    }
					});
			dend.init(
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
				    c.get(Calendar.DAY_OF_MONTH),
				    new DatePicker.OnDateChangedListener(){
	                    @Override
	                    public void onDateChanged(DatePicker view, int year,
	                                                                int month, int day) {
	                                                     
	                    }
					});
			     
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setText(R.string.enddate);
			mTv2.setTextColor(Color.WHITE);		
		
			input.setHint(R.string.salesflow_searchstr);
			input3.setHint("客户名称");
			input2.setHint("请选择站点");
			// TYPE_NULL keeps the soft keyboard away, so the field can only be filled by choosing
			// a stage.
			input2.setInputType(InputType.TYPE_NULL);
			input2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// On the first tap the stages are fetched in the background; once initflag is
					// set, the cached list_stage is shown again without a new request.
					if (!initflag){
						boolean checkret = beforeQuery();
						if (checkret) {
							 //发起请求
							new retStageTask().execute();
						}		
					}else{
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
	        
		
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.str_search)					
					.setView(scrollview)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
										
									String value = input.getText().toString();
									// Conditions are added only for non-empty text fields, so
									// leaving both boxes blank filters on the dates alone.
									ArrayList<HashMap> cons = new ArrayList<HashMap>();
									if (value != null && !"".equals(value)) {
										// The value goes to MakeupConditions.ceq with a leading
										// "%" added.
										cons.add(MakeupConditions.ceq("goodsname","%"+value));
									}
									String value3 = input3.getText().toString();
									if (value3 != null && !"".equals(value3)) {
										cons.add(MakeupConditions.ceq("customname","%"+value3));
									}
									// DatePicker months count from zero, so month index 2 becomes
									// "3", with no zero padding, giving text like "Y-3-5".
									String start_date =  dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
									String end_date =  dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth();
									HashMap condition;
									condition= new HashMap();	
	      							// A hand-built condition on credate, with the start date as
	      							// value1 and the end of that same day as value2; the end date
	      							// goes in separately below as "credate__2".
	      							condition.put("fieldName", "credate");
	    							condition.put("opera", "oper_equal");
		 							condition.put("value1",start_date);
		 							condition.put("value2",start_date+" 23:59:59");
		 							cons.add(condition);  
		 							cons.add(MakeupConditions.ceq("credate__2",end_date+" 23:59:59"));	 							
									
									// A new search always restarts at offset 0 with 20 rows per
									// page and empties the old results before the conditions are
									// replaced.
									startidx = "0";
									pagerownum = "20";
									requery = false;
									lastitem_requestmore = false;
									list1.clear();
									dsr.clearCondition();
									dsr.pushConditions(cons);
									
									// The query starts only if beforeQuery agrees; otherwise the
									// list stays cleared and no task runs.
									boolean checkret = beforeQuery();
									if (checkret) {
										 //发起请求
										new QueryTask().execute();
										Log.v("testquery", "theinput----->" + value);
									}									
								}
							}).setNegativeButton(R.string.cancel,
							null).create();
			break;
		
		case DIALOG_SEARCHING :
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        // It can be cancelled by the user, but retStageTask still closes it when the lookup
	        // ends.
	        mSearchingDialog.setCancelable(true);
	        mSearchingDialog.show();
	        dialog = mSearchingDialog;
			break;
		case DIALOG_STAGE :
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this) ; 
			builder.setTitle("请选择站点") ; 
			// -1 means no row starts checked; the stage rows come from adapter_stage over
			// list_stage.
			builder.setSingleChoiceItems(adapter_stage, -1, new DialogInterface.OnClickListener() {    
			public void onClick(DialogInterface dialog, int which) { 
				// which indexes list_stage directly, because adapter_stage shows that list in the
				// same order.
				HashMap m = (HashMap) list_stage.get(which);
				selectedstageid = (String) m.get("stageid");
				selectedstagename = (String) m.get("stagename");
				input2.setText(selectedstagename);
		    	dialog.dismiss();
		    	// From now on a tap on the stage field reopens this list instead of fetching the
		    	// stages again.
		    	initflag = true;	
			}
		});
			dialog = builder.create();
		break;
		
		case DIALOG_DOWNLOAD_PROGRESS : //we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Back cannot close it, so the bar stays until DownloadFileAsync.onPostExecute closes
			// it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;
		default:
			dialog = null;
		break;
	}	
	return dialog;
	}

	/**
	 * Advances one page and queries again; the new rows are appended to list1, not swapped in.
	 */
	public void nextPage(){
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// With startidx "0" and pagerownum "20" the next offset is 20, stored back as "20".
		int nextidx = new Integer(startidx).intValue() + 
			new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		adapter.notifyDataSetChanged();
		//选中刚加载的记录位置，索引需要加1
		mListview.setSelection(list1.size()+1);

		boolean checkret = beforeQuery();
		if (checkret) {
			 //发起请求
			new QueryTask().execute();
		}
	
	}
    /**
     * An export is refused while the list is empty; otherwise the URL comes from dsr with the
     * download module and the column list, so it follows the filters of the last search.
     */
    public void download(){
	    if (list1.size() == 0){
	 	    mTextview.setText("还没有查询到数据，不能下载!");
	    }
	    else{
	    	String urlstr = dsr.download("FuncSalesflowsdzqueryDownLoad",
	    			"credate,goodsname,goodstype,goodsunit,prodarea,customname,customkind,lotno,goodsqty");
	    	boolean checkret = beforeQuery();
			if (checkret) {
				 //发起请求
				new DownloadFileAsync().execute(urlstr);
			}	    	
	    }
    }    
	
	
	/**
	 * Runs on QueryTask's worker thread and returns the text for mTextview: the server's error
	 * text, a no-data message, a JSON error message, or "" on success.
	 */
	public String doQuery(){
		String restr="";
	    JSONObject ret =  dsr.requestData(startidx, pagerownum, needpagecount);
	    try{			
			//分析返回结果
			Iterator<String> it = ret.keys();
			while(it.hasNext()){
				String s = it.next();
				if ("error".equals(s)){
					restr=ret.get("error").toString();
					return restr;
				}
			}
			JSONArray jsa= ret.getJSONArray("rows");
			String totalpage = ret.getString("totalpage");
			String totalrows = ret.getString("totalrows");
			if (jsa.length()>0){
				Log.v("queryActivity", "simpleAdapter");
				//列表数据源是List<HashMap<String,String>>类型
				for(int j=0;j<jsa.length();j++) {
					JSONObject map = jsa.getJSONObject(j);
					//描述行数据的HashMap对象
					Map<String, String> m = new HashMap<String, String>();
					StringBuffer str = new StringBuffer();
					
					String goodsqty=map.getString("goodsqty");
					// The summary row, marked by this rownum_ value, is not listed; its quantity
					// becomes the total text in sumfieldString.
					if (map.getString("rownum_").equals("汇总合计")){
						sumfieldString = "合计:"+goodsqty;
					}
					else{
					
						String credate=map.getString("credate");
						String lotno=map.getString("lotno");
						String customname=map.getString("customname");
						String customopcode =map.getString("customopcode");
						String opcode=map.getString("opcode");
						// The goods line reads "opcode/goodsname"; the other parts of the row are
						// combined into the type and customer lines below.
						str.append(opcode+"/");
						String gn=map.getString("goodsname");
						str.append(gn);
						String gt=map.getString("goodstype");						
						String gu=map.getString("goodsunit");
						String cd=map.getString("prodarea");
						m.put("goodstype","规格:"+gt+"/"+cd+"/"+gu);
						m.put("credate","日期:"+credate);
						m.put("goods","品名:"+str.toString());
						m.put("customer","客户:"+"("+customopcode+")"+customname);
						m.put("lotno","批号:"+lotno);						
						m.put("goodsqty","数量:"+goodsqty);	
						addRow(list1, m, adapter);
					}

				}
				
				// More pages remain while totalpage is greater than the current page number: with
				// totalpage 3, startidx 20 and pagerownum 20 it checks 3 > 20/20+1 = 2, which is
				// true; at startidx 40 it checks 3 > 3, which is false.
				if (new Integer(totalpage).intValue() > (new Integer(startidx).intValue()/new Integer(pagerownum).intValue())+1){
					lastitem_requestmore = true;	
				}else{ //已经无后续项
					lastitem_requestmore = false;
				}
				
			}else{
				
				// With no rows lastitem_requestmore is left as it was, and both callers set it to
				// false before starting, so no further page is offered.
				return "没有查找到相关品种信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A row missing any of the fields read above stops the loop here; rows added before it
			// stay in list1.
			restr = e.getMessage();
		}
	    return restr;
	}
	
	/**
	 * Runs inside retStageTask.doInBackground. It refills list_stage with the stages and returns
	 * "success" only if at least one row came back.
	 */
	public String doQueryStage(){
		String restr="";
		Map properties = new HashMap();
		// The request names the module and the retStage method and carries one empty parameter map
		// in its params list.
		properties.put("moduleid","FuncSalesflowsqueryNorQuery" );
		properties.put("methodName", "retStage");
		properties.put("callbackRely","");
		List ls = new ArrayList();
		HashMap param= new HashMap();
		ls.add(param);
		properties.put("params",ls);		
		JSONObject ret = null;
		JSONObject data ;
		try {
			
			ret = (JSONObject)ba.invoke(properties);
		} catch (Exception e1) {
			e1.printStackTrace();
			return e1.getMessage();
		}
	    
	    try{
			
			//分析返回结果
			Iterator<String> it = ret.keys();
			while(it.hasNext()){
				String s = it.next();
				if ("error".equals(s)){
					Object obj = ret.get("error");
					restr = obj.toString();
					return restr;
				}
			}
			// Stage rows sit under data.rows, unlike the query reply, which has rows at its top
			// level.
			data = (JSONObject) ret.get("data");
			JSONArray jsa= data.getJSONArray("rows");
			if (jsa.length()>0){
				// The old stages are cleared only when new rows arrived, so an empty reply leaves
				// any earlier list_stage in place.
				list_stage.clear();
				//列表数据源是List<HashMap<String,String>>类型
				for(int j=0;j<jsa.length();j++) {
					JSONObject map = jsa.getJSONObject(j);
					//描述行数据的HashMap对象
					Map<String, String> m = new HashMap<String, String>();
							
					StringBuffer str = new StringBuffer();
						
					String stageid=map.getString("stageid");
					String stagename=map.getString("stagename");
					
					m.put("stageid",stageid);
					m.put("stagename",stagename);
				
					list_stage.add((HashMap<String, String>) m);
					}
				return "success";
			}else{
					return "没有查找到该用户的站点信息";
					}
			} catch (JSONException e) {
					e.printStackTrace();
					restr = e.getMessage();
			}
	    return restr;
	}
	
	/**
	 * Runs doQuery in the background; the footer shows loading while it runs and is then set by
	 * whether more pages remain.
	 */
	class QueryTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
				String restr = doQuery();
				
				return  restr;		
				
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// lastitem_requestmore was set by doQuery on the worker thread just before this runs.
			if (lastitem_requestmore) {
				showFooter(2);
			} else {
				showFooter(4);
			}			
			// An empty result clears the status line; any other result is shown as it is.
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
	
	/**
	 * Fetches the stages for the stage field while a spinner dialog is shown; its Map parameters
	 * are not read.
	 */
	class retStageTask extends AsyncTask<Map, String, String>{
		@Override
		protected String doInBackground(Map... params) {
				String ret = doQueryStage();
				
				return  ret;		
				
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Closes the spinner that onPreExecute opened. A screen recreated meanwhile (e.g. turned)
			// shows it again, which removeDialog closes; a tap on its stage field looks up there.
			if (current == queryActivity.this) {
				dismissDialog(DIALOG_SEARCHING);
			} else {
				current.removeDialog(DIALOG_SEARCHING);
				return;
			}
			if ("success".equals(result)) {
				// A single stage is chosen automatically, with no list shown; two or more open
				// DIALOG_STAGE.
				if (list_stage.size() == 1) {
					HashMap m = (HashMap) list_stage.get(0);
					selectedstageid = (String) m.get("stageid");
					selectedstagename = (String) m.get("stagename");
					input2.setText(selectedstagename);
					initflag = true;
				} else {
					showDialog(DIALOG_STAGE);
				}
			} else {
				// Any result other than "success" (a server error, the no-stage message or an
				// exception message) is shown in a plain alert.
				new AlertDialog.Builder(queryActivity.this)
				.setTitle("提示")
				.setMessage(result)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
				
			}
		}		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_SEARCHING); 
		}	
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * Downloads the export URL to a timestamped .xls file under /sdcard/pelrefen, updating the
	 * horizontal progress dialog as it goes.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        //显示进度条
	        showDialog(DIALOG_DOWNLOAD_PROGRESS);
	    }
	
	    @Override
	    protected String doInBackground(String... aurl) {
	    	HttpGet request = null;
	    	request = new HttpGet(aurl[0]);
	    	// The session id from the application object is sent as the Cookie header.
	    	request.setHeader("Cookie", appstate.getSessionid());
	    	try {
	    		HttpClient client = new DefaultHttpClient();    	
	    		HttpResponse response = client.execute(request);
	    		// Only a 200 reply is saved; any other status returns the failure message, and no
	    		// file is created.
	    		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	    			HttpEntity entity = response.getEntity();
	    			InputStream  inputStream = entity.getContent();
	    			long lenghtOfFile = entity.getContentLength();
	    			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	    			Calendar calendar = Calendar.getInstance();
                    
	    			// mkdir creates only this last directory level, and the FileOutputStream below
	    			// then fails with an IOException if the directory is still missing.
	    			File f = new File("/sdcard/pelrefen/");  if (!f.exists() && !f.isDirectory()){ f.mkdir();}
	    			
	    			String filename = "/sdcard/pelrefen/salesflow"+ sdf.format(calendar.getTime())+".xls";
	    					
	    			OutputStream output = new FileOutputStream(filename);
	    			// When the server gives no length, 1024*29 = 29696 bytes is assumed, and the
	    			// percent is computed against that guess.
	    			if (lenghtOfFile == -1) {
	    				lenghtOfFile = 1024*29; //取一个默认值
	    			}
	    			byte data[] = new byte[1024];
	    	        long total = 0;
	    	        int downloadCount = 0;
	    	        int count=0;
	    	        while ((count = inputStream.read(data)) != -1) {
	    	                total += count;
	    	                // downloadCount counts the updates sent, not the percent: with the
	    	                // 29696 guess, the first 1024 bytes send 3 and set the count to 1, and
	    	                // at 2048 bytes 204800/29696 = 6 is over 1, so 6 is sent.
	    	                if (downloadCount==0 || ((int)(total*100/lenghtOfFile) - downloadCount)>0){
	    	                	downloadCount++;
	    	                	publishProgress(""+(int)((total*100)/lenghtOfFile));
	    	                }
	    	                output.write(data, 0, count);
	    	        }
	    	  		output.flush();
	    	  		output.close();
	    	  		inputStream.close();
	    	  		// The path appears twice around '#': onPostExecute shows the part before it
	    	  		// and keeps the part after it as the file to open.
	    	  		return "文件已下载在以下路径:"+filename+"#"+filename;
	    		}
	            else{
	          		return "下载文件失败!";
	    		}
	          
	    	} catch (UnsupportedEncodingException e) {
	    		e.printStackTrace();
	    	} catch (ClientProtocolException e) {
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    	// Reached only after one of the exceptions above; onPostExecute turns null into the
	    	// failure message.
	    	return null;
	    }
	    protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC",progress[0]);
            // The argument is the percent text sent by doInBackground, parsed back to an int for
            // the bar.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	    }
	
	 	@Override
	    protected void onPostExecute(String result) {
	        //关闭进度条
	        // A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
	        // closes; the answer is shown there.
	        closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
	
	        if (result == null) {
	        	result = "下载文件失败!";
	        }
	        // For the success text, '#' sits after the message, so pos > 0 splits it into message
	        // and path; the failure text has no '#', so indexOf gives -1 and downloadfilepath
	        // stays empty.
	        int pos = result.indexOf("#");
	        downloadfilepath = "";
	        if (pos > 0){
	        	downloadfilepath = result.substring(pos+1);
	        	result = result.substring(0,pos);
	        	result = result+"\n打开文件?\n(需要先安装阅读Excel文件的软件)";
	        }
	        
	        // Built on current, so the question appears on whichever screen is showing when the
	        // download ends.
	        new AlertDialog.Builder(current)
	        .setTitle("提示")
	        .setMessage(result)
	        .setPositiveButton("确定",
        	new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			// With no path, OK only closes the alert.
        			if ( !"".equals(downloadfilepath)){
        				Intent intent = new Intent(Intent.ACTION_VIEW);
        				intent.setAction(Intent.ACTION_VIEW);
        				File attachFile = new File(downloadfilepath);
        				//用文件Uri调起系统中注册的能打开Excel文件的应用程序
        				Uri uri = Uri.fromFile(attachFile); 
        				// The view intent asks for any installed app that handles the Excel MIME
        				// type for this file Uri.
        				intent.setDataAndType(uri, "application/vnd.ms-excel");
        				try {
        					current.startActivity(intent);
        				} catch (ActivityNotFoundException e) {
        					// Without such an app, the message goes to the current screen's status
        					// line instead.
        					current.mTextview.setText("没有找到阅读Excel文件的软件");
        				}
        			}
        			
        		}
           }).setNegativeButton("取消",
    		new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
				
			}}).show();
	    }
	}

}
