/*
 * Searches sales-flow records page by page and exports them as a spreadsheet file. At start,
 * retStageTask fetches the available stages through ba. One stage must be chosen, automatically
 * when only one exists, before the search dialog loads its conditions into dsr and starts
 * QueryTask. QueryTask runs doQuery, which appends pages of rows to list1 and sets
 * lastitem_requestmore; a tap on the list footer then calls nextPage for the following page.
 * download gets an export URL from dsr, and DownloadFileAsync streams it to storage and offers to
 * open it, reporting through current so a recreated screen receives the result.
 */
package com.pelrefen.Activity.func.salesflow;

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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class queryActivity extends BaseActivity {
	/**
	 * Dialog ids passed to showDialog, removeDialog and dismissDialog and switched on in
	 * onCreateDialog; each must stay distinct so the right cached dialog is shown.
	 */
	private static final int DIALOG_SEARCH=256;
	public static final	int		DIALOG_SEARCHING = 2;
	public static final int 	DIALOG_DOWNLOAD_PROGRESS=0;
	public static final int DIALOG_STAGE=3;
	private 	ProgressDialog	mSearchingDialog;
	private ProgressDialog mProgressDialog;
	private PelrefenApp appstate;
	private BAMethod ba;
	private DataSetRequest dsr;
	/**
	 * Stage field shared by the search dialog, the stage chooser and retStageTask; it is built
	 * once here so that both the chooser's click handler and the auto-select path can write the
	 * chosen stage name into it.
	 */
	private EditText input2;
	private TextView mTextview;
	 private SimpleAdapter adapter_stage;
	private Button mButtonQuery,mButtonDownload,mButtonClose;
	/**
	 * Backs adapter_stage; each entry holds "stageid" and "stagename", and doQueryStage refills it
	 * whenever the server returns rows.
	 */
	private ArrayList<HashMap<String,String>> list_stage = new ArrayList<HashMap<String,String>>();

	private 	boolean requery = false;	
	/**
	 * True only while the latest page answer reported more pages; the footer click handler and
	 * QueryTask's footer state both read it.
	 */
	private	boolean lastitem_requestmore = false;
	/**
	 * Paging values are kept as strings because they go straight to dsr.requestData; nextPage
	 * parses them to move forward.
	 */
	private String startidx;
	private String pagerownum;
	private	String needpagecount = "true";
	private String downloadfilepath="";
	/**
	 * Becomes true once a stage has been picked; until then a tap on the stage field reloads the
	 * stages instead of opening the chooser.
	 */
	private boolean initflag=false;;
	/**
	 * An empty id means no stage is chosen; the search dialog's OK button then refuses to query.
	 */
	private String selectedstageid="";
	private String selectedstagename="";

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		this.setContentView(R.layout.querylistview);
		appstate = (PelrefenApp)getApplicationContext();
		// ba serves only the stage lookup, while dsr holds the search conditions, the stage and
		// paging for queries, and also builds the export URL.
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface",appstate.getSessionid(),ConstSet.base);
		dsr = new DataSetRequest(null,"func-salesflowsquery-3g-grid","query","salesflowsqueryquery3g","FuncSalesflowsqueryNorQuery","goodsqty","SALESFLOWS","1",appstate.getSessionid());
		input2 = new EditText(this);
		mTextview = (TextView)findViewById(R.id.TextView01);
		mButtonQuery	= (Button)findViewById(R.id.ButtonQuery);
		mButtonDownload= (Button)findViewById(R.id.ButtonDownload);
		mButtonClose 		= (Button)findViewById(R.id.ButtonClose);
		mButtonDownload.setOnClickListener(new 	android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				download();					
			}
		});
		mButtonQuery.setOnClickListener(new 	android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});

		mButtonClose.setOnClickListener(new 	android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The result list is emptied before the adapter is bound, so a recreated screen starts
		// without rows.
		list1.clear();
		mListview = (ListView) findViewById(R.id.ListView01);
		mListview.setFastScrollEnabled(true);
		// The from-keys must match the keys doQuery puts into each row map; SimpleAdapter shows an
		// empty text for a key the map lacks.
		adapter = new ExtendSimpleAdapter(
				this, 
				list1,
				R.layout.salesflowlist_item,
				new String[] {"credate","goods","customer","lotno","goodsqty","goodstype"},		
				new int[] {R.id.textViewcredate,R.id.textViewgoods,R.id.textViewcustomer,R.id.textViewlotno,R.id.textViewgoodsqty,R.id.textViewGoodstype}
				);
		adapter_stage = new SimpleAdapter(
				this, 
				list_stage,
				R.layout.salesflow_stage_listitem,
				new String[] {"stagename"},		
				new int[] {R.id.textViewStagename}
				);

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The footer is added after the rows, so its position equals list1.size(); tapping
				// it loads another page only when the last answer reported more.
				if (position==list1.size()){
					if (lastitem_requestmore){
						nextPage();	
					}
				}				
			}
		});
		
		// ListView accepts footers only before its adapter is set on older platform versions,
		// hence this order.
		this.mListview.addFooterView(footerLayout);  
		this.mListview.setAdapter(adapter);

		//加载站点列表
		if (beforeQuery()){
			new retStageTask().execute();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id){
		switch (id){
		case DIALOG_DOWNLOAD_PROGRESS:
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
				return	mSearchingDialog;
			case DIALOG_STAGE:
				AlertDialog.Builder	builder = new AlertDialog.Builder(this);
				builder.setTitle("请选择站点");
                // -1 preselects no item; the click handler looks the tapped row up in list_stage
                // by position, which works because the adapter shows that same list.
                builder.setSingleChoiceItems(
                		adapter_stage,
                		-1,
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int whichButton)
                			{
                				HashMap m = list_stage.get(whichButton);
                				selectedstageid = (String)m.get("stageid");
                				selectedstagename = (String)m.get("stagename");
    							
                				input2.setText(selectedstagename);
                				dialog.dismiss();
                				initflag=true;
                			}
                		}
                );
                return builder.create();
                
			// The search dialog is built once and cached by the managed-dialog mechanism, so its
			// local inputs and date pickers keep their values between openings.
			case DIALOG_SEARCH:
				ScrollView	scrollview = new ScrollView(this);

				final	EditText input = new EditText(this);
				final	EditText input3 = new EditText(this);
				TextView mTv1 = new TextView(this);
				TextView mTv2 = new TextView(this);
				final DatePicker dstart = new DatePicker(this);
				final DatePicker dend = new DatePicker(this);
				// Both date pickers start at the current day.
				Calendar c = Calendar.getInstance();
				dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
		            public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
		            }
				});
				dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
		            public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
		            }
				});				
				
				mTv1.setText(R.string.startdate);
				mTv1.setTextColor(Color.WHITE);
				mTv2.setText(R.string.enddate);
				mTv2.setTextColor(Color.WHITE);
				input.setHint(R.string.salesflow_searchstr);
				input3.setHint("客户名称");
				
				/*站点选择*/
				input2.setHint("请选择站点");
				// TYPE_NULL keeps the keyboard closed; the field is filled only by the chooser or
				// by retStageTask's auto-select.
				input2.setInputType(InputType.TYPE_NULL);
				input2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Before any stage is chosen, the tap reloads stages; retStageTask then
						// fills the field itself or opens the chooser.
						if (!initflag){
							if (beforeQuery()){
								new retStageTask().execute();
							}							
						}else{
							showDialog(DIALOG_STAGE);
						}
					}
				});
				
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(input2);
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
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){						
						String value = input.getText().toString();
						ArrayList<HashMap> cons = new ArrayList<HashMap>();
						// Each name field is optional; a non-empty one becomes a condition whose
						// value is prefixed with "%".
						if (value!=null && !"".equals(value)){									
							cons.add(MakeupConditions.ceq("goodsname", "%"+value));
						}
						
						String value3 = input3.getText().toString();
						if (value3!=null && !"".equals(value3)){									
							cons.add(MakeupConditions.ceq("customname", "%"+value3));
						}
						
						// Without a stage, only a prompt is shown and neither the list nor the
						// conditions are touched.
						if (!"".equals(selectedstageid) && selectedstageid!=null){
							dsr.stageid = selectedstageid;
						
							// DatePicker months are zero-based, hence the +1, and the parts are
							// not zero-padded; month index 2, day 7 gives "-3-7" after the year.
							String credate=dstart.getYear()+"-" + (dstart.getMonth()+1)+ "-" + dstart.getDayOfMonth();
							String credate2=dend.getYear()+"-" + (dend.getMonth()+1)+ "-" + dend.getDayOfMonth();

							// The start condition carries the chosen start day and that day's end
							// time, while the end day goes separately as "credate__2" with
							// 23:59:59 appended.
							HashMap condition = new HashMap();
							condition.put("fieldName", "credate");
							condition.put("opera", "oper_equal");
							condition.put("value1", credate);
							condition.put("value2", credate+" 23:59:59");
							cons.add(condition);
							cons.add(MakeupConditions.ceq("credate__2", credate2+" 23:59:59"));
							
							// A new search restarts at row 0 with 20 rows per page, dropping
							// earlier rows and conditions before the new ones are pushed.
							startidx = "0";
							pagerownum = "20";
							requery = false;
							lastitem_requestmore = false;
							list1.clear();
							dsr.clearCondition();
							dsr.pushConditions(cons);
							if (beforeQuery()){
								new	QueryTask().execute();
								Log.v("testquery","theinput----->"+value);
							}
						}else{
			          	new AlertDialog.Builder(queryActivity.this)
							.setTitle("提示")
							.setMessage("请选择站点")
							.setPositiveButton("确定", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
						}).show();								
						}
					}
				})				
				.setNegativeButton(R.string.cancel,null)
				.create();
		}
		return null;
	}

	public void nextPage(){
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// Advances by one page, e.g. startidx "20" plus pagerownum "20" gives "40".
		int nextidx = new Integer(startidx)+new Integer(pagerownum);
		startidx = String.valueOf(nextidx);
		adapter.notifyDataSetChanged();
		mListview.setSelection((list1.size()+1));
		if (beforeQuery()){
		new	QueryTask().execute();			
		}
	}

	/**
	 * Runs on QueryTask's background thread and returns an empty string on success, or otherwise a
	 * message that QueryTask shows in mTextview.
	 */
	public String	doQuery(){
		JSONObject obj = dsr.requestData(startidx,pagerownum,needpagecount);
		String errorMessage="";
		try {
			// Any "error" key in the answer ends the query with its value as the message, and no
			// rows are added.
			Iterator it = obj.keys();
			while(it.hasNext()){
				String key=(String)it.next();
				if ("error".equals(key)){
					Object err = obj.get("error");				
					errorMessage = err.toString(); 
					return	errorMessage;
				}
			}

			String totalpage;
			JSONArray jsa = obj.getJSONArray("rows");
			totalpage = obj.getString("totalpage");
			// totalrows is read only so that a missing field throws JSONException and is reported
			// as the message.
			obj.getString("totalrows");
			
			if (jsa.length()>0){
				Log.v("queryActivity","simpleAdapter");
				for (int j = 0;j<jsa.length();j++){
					JSONObject map = jsa.getJSONObject(j);
					Map<String,String> m = new HashMap<String,String>();
					StringBuffer 	goods = new StringBuffer();
					String goodsqty = map.getString("goodsqty");
					// The summary row, marked in rownum_, is not listed; its quantity goes into
					// sumfieldString instead.
					if (map.getString("rownum_").equals("汇总合计")){
						sumfieldString = "合计:" + goodsqty;
						continue;
					}
					
					String credate = map.getString("credate");
					String lotno = map.getString("lotno");
					String customname = map.getString("customname");
					String customopcode = map.getString("customopcode");
					String opcode = map.getString("opcode");
					// The goods line is "opcode/goodsname", and the spec line joins goodstype,
					// prodarea and goodsunit with slashes.
					goods.append(opcode+ "/");
					String gn = map.getString("goodsname");
					goods.append(gn);
					String gt 		= map.getString("goodstype");
					String gu   	= map.getString("goodsunit");
					String cd   	= map.getString("prodarea");
					m.put("goodstype","规格:" + gt +"/"+cd+"/"+gu);
					
					m.put("credate","日期:"+credate);
					m.put("goods","品名:"+goods.toString());
					m.put("customer","客户:(" + customopcode + ")"+customname);
					m.put("lotno","批号:"+lotno);
					m.put("goodsqty","数量:"+goodsqty);
					addRow(list1, m, adapter);
				}
				// The current page number comes from startidx: with startidx 20 and pagerownum 20
				// this is page 20/20+1 = 2, so totalpage 3 leaves more and totalpage 2 makes it
				// the last.
				if ((new Integer(totalpage).intValue())>(((new Integer(startidx).intValue())/(new Integer(pagerownum).intValue()))+1)){
					lastitem_requestmore=true;
				}else{
					lastitem_requestmore=false;
				}
			}else{
				// An empty page returns a message and leaves lastitem_requestmore false, as
				// nextPage or the search set it.
				return "没有查找到相关品种信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			return	errorMessage;
		}						
		return ""; 		
	}
	
	/**
	 * 从服务器查询站点
	 */
	public String	doQueryStage(){  
		String errorMessage;
		// Asks the backend method retStage of this module, with a single empty parameter map as
		// its only argument.
		Map properties = new HashMap();
		/** 设置模块ID */
		properties.put("moduleid","FuncSalesflowsqueryNorQuery");
		/** 设置后台基类的方法名 */
		properties.put("methodName", "retStage");
		/** 执行客户端回调函数 */
		properties.put("callbackRely", "");
		/** 设置参数，参数类型为List<Map<key,value>>，顺序为定义时的参数顺序 */
		List ls = new ArrayList();
		Map params = new HashMap();
		ls.add(params);
		properties.put("params", ls);

		JSONObject obj = null;
		try {
			// A failed call returns the exception's message, which retStageTask shows in an alert.
			obj = (JSONObject)ba.invoke(properties);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		} 
		try {
			Iterator it = obj.keys();
			while(it.hasNext()){
				String key=(String)it.next();
				if ("error".equals(key)){
					Object err = obj.get("error");				
					errorMessage = err.toString(); 
					return	errorMessage;
				}
			}
			// Stage rows sit under data.rows, unlike the search answer, whose rows are at the top
			// level.
			Object data = obj.get("data");
			JSONArray jsa = ((JSONObject) data).getJSONArray("rows");
			
			if (jsa.length()>0){
				// The list is cleared only when the answer has rows, so an empty answer keeps the
				// earlier stages.
				list_stage.clear();
				for (int j = 0;j<jsa.length();j++){
					JSONObject map = jsa.getJSONObject(j);
					Map<String,String> m = new HashMap<String,String>();
					
					String stageid = map.getString("stageid");
					String stagename= map.getString("stagename");
					m.put("stageid", stageid);
					m.put("stagename",	stagename);

					list_stage.add((HashMap) m);
				}
				// "success" is the value retStageTask compares against; any other string is shown
				// as an error.
				return "success";
			}else{
				return "没有查找到该用户的站点信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			return	errorMessage;
		}		
		
	}

	public	void download(){
		
		// With no rows on screen nothing is requested and only a message is shown.
		if (list1.size()==0){
			mTextview.setText("还没有查询到数据，不能下载!");
		}else{		
			// The module name and this column list are handed to dsr.download, and the URL it
			// returns is what DownloadFileAsync fetches.
			String	urlstr = dsr.download("FuncSalesflowsqueryDownLoad","credate,goodsname,goodstype,goodsunit,prodarea,customname,customkind,lotno,goodsqty");
			if (beforeQuery()){
			new DownloadFileAsync().execute(urlstr);
		}
		}

	}

	/**
	 * Fetches the URL with the session id as the Cookie header and writes a timestamped .xls file
	 * under /sdcard/pelrefen. It returns "message#path" on success, a failure message on a non-200
	 * status, or null when an exception is caught.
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
			request.setHeader("Cookie",appstate.getSessionid());
			try {
				HttpClient client = new DefaultHttpClient();				
				HttpResponse response = client.execute(request);	
				if(response.getStatusLine().getStatusCode()==200){	
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					long lenghtOfFile = entity.getContentLength();
					long total = 0;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					Calendar calendar = Calendar.getInstance();
					File	f = new File("/sdcard/pelrefen/");
					// The folder is created when absent so that FileOutputStream can open the file
					// inside it.
					if(!f.exists() && !f.isDirectory()){
						f.mkdir();
					}			
					// The timestamp is taken to the second, so successive downloads get different
					// names.
					String	filename = "/sdcard/pelrefen/salesflow"+sdf.format(calendar.getTime())+".xls";
					OutputStream output = new FileOutputStream(filename);
					
					int downloadCount = 0;
					// Without a Content-Length the entity reports -1; a fixed length is used
					// instead so the percentage is computed against a positive number.
					if (lenghtOfFile == -1){
						lenghtOfFile = 29696;
					}
					byte data[] = new byte[1024];
					int count;

					while ((count = inputStream.read(data)) != -1){
						total+=count;
						// Publishes on the first read and afterwards whenever the percentage
						// exceeds the number of updates so far; a 10240-byte file read in
						// 1024-byte chunks publishes 10, 20, 30 and so on, once per read.
						if (downloadCount == 0 || (int) (total*100 / lenghtOfFile) - downloadCount >0){
							downloadCount++;
							publishProgress(""+(int)((total*100)/lenghtOfFile));
						}
						output.write(data,0,count);
					}
					output.flush();
					output.close();
					inputStream.close();					
					return "文件已下载在以下路径:"+filename+"#"+filename;
				}else{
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

		/**
		 * Runs on the UI thread and moves the bar to the published percentage.
		 */
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC",progress[0]);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is closed before the result dialog is shown, on both success and
			// failure. A screen recreated meanwhile (e.g. turned) shows it again, which removeDialog
			// closes; the answer is shown there.
			closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
			if (result == null){
				result = "下载文件失败!";
			}
			// "#" separates the message from the path, and only a success result contains it, so
			// after a failure downloadfilepath stays empty and OK just closes the alert.
			int pos = result.indexOf("#");
			downloadfilepath="";
			if (pos>0){
				downloadfilepath =result.substring(pos+1);
				result = result.substring(0,pos);
				result = result+"\n打开文件?\n(需要先安装阅读Excel文件的软件)";
			}
			new AlertDialog.Builder(current)
			.setTitle("提示")
			.setMessage(result)
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The file is opened with the spreadsheet MIME type through current; without
					// an app that handles it, a message appears in the status text instead.
					if (!"".equals(downloadfilepath)){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setAction(Intent.ACTION_VIEW);
						File attachFile =new File(downloadfilepath);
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
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
				}).show();
		}
	}

	/**
	 * The footer is set to state 3 while loading, then to 2 or 4 depending on
	 * lastitem_requestmore, and doQuery's empty success string clears the status text.
	 */
	class QueryTask extends AsyncTask<String,String,String>{
		@Override
		protected String doInBackground(String...params) {
			String restr = doQuery();
			return restr;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (lastitem_requestmore){
				showFooter(2);
			}else{
				showFooter(4);
			}
			mTextview.setText(result);
		}
		
		@Override
		protected	void	onPreExecute(){
			super.onPreExecute();
			showFooter(3);
			mTextview.setText(""); 
		}

		protected void onProgressUpdate(String... values){
			super.onProgressUpdate(values);	
		}
	}
	
	/**
	 * After loading, a single stage is selected without a chooser, several stages open
	 * DIALOG_STAGE, and any failure message is shown in an alert.
	 */
	class retStageTask extends AsyncTask<Map,String,String>{
		@Override
		protected String doInBackground(Map...params) {
			String ret = doQueryStage();
			return ret;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) looks the stages up itself.
			if (current != queryActivity.this) {
				return;
			}
			// The spinner opened in onPreExecute is closed before either the chooser or the alert
			// appears.
			dismissDialog(DIALOG_SEARCHING);
			if ("success".equals(result)){
				if (list_stage.size()==1){
					HashMap m = list_stage.get(0);
					
					selectedstageid = (String)m.get("stageid");
					selectedstagename =(String) m.get("stagename");
					input2.setText(selectedstagename);
					initflag=true;
				}else{
					showDialog(DIALOG_STAGE);
				}
			}else{
				new AlertDialog.Builder(queryActivity.this)
				.setTitle("提示")
				.setMessage(result)
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
			}).show();
			}
		}
		
		@Override
		protected	void	onPreExecute(){
			super.onPreExecute();
			showDialog(DIALOG_SEARCHING);
		}

		protected void onProgressUpdate(String... values){
			super.onProgressUpdate(values);	
		}
	}	
	
}
