/*
 * Runs a paged sales-total query per customer and salesman over a date range, lists the rows, and
 * can save the result as a spreadsheet file. The search dialog turns its fields into a condition
 * list that replaces the conditions held in dsr and resets paging. QueryTask then calls doQuery
 * off the UI thread, which fetches one page, appends its rows to list1 and sets
 * lastitem_requestmore; the footer row calls nextPage to fetch the next page with the same
 * conditions. The salesman field loads its choices through retSaler and doQuerySaler, and initflag
 * records that the list is filled. download builds a URL from the same dsr, and DownloadFileAsync
 * streams it to a timestamped file while driving the progress dialog.
 */
package com.pelrefen.Activity.func.salessumquery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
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

public class queryActivity extends BaseActivity 
            {
	/**
	 * Dialog id for the salesman chooser, handled in onCreateDialog next to the dialog ids the
	 * base class defines.
	 */
	public static final int DIALOG_SALER = 3;
	/**
	 * Salesman choices, each a map with "opcode" and "employeename". doQuerySaler fills it and
	 * adapter_saler displays it.
	 */
	private ArrayList<HashMap<String,String>> list_saler = new ArrayList<HashMap<String,String>>();
	/**
	 * Salesman name and operator code fields. They are created here rather than inside the search
	 * dialog so that the salesman chooser and retSaler can fill them from outside that dialog's
	 * builder.
	 */
	private EditText input2,input3;
	
	private SimpleAdapter adapter_saler;
	private BAMethod ba;
	/**
	 * Becomes true once the salesman list has loaded or a salesman was picked; after that a tap on
	 * the name field opens the chooser instead of querying again.
	 */
	private boolean initflag = false;

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so tasks started by an earlier instance of the screen can
		// reach this one.
		current = this;
		
		setContentView(R.layout.querylistview);

		String store = null;
		String gridcode = "func-salessumquery-grid";
		String queryType = "query"; 
		String dataSource = "salessumquery";
		String querymoduleid = "FuncSalessumqueryNorQuery"; 
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		
		// The request object for this grid and data source; the search dialog and nextPage change
		// its conditions, while doQuery and download read them.
		dsr = new DataSetRequest(store,gridcode,queryType,dataSource,querymoduleid,sumfieldnames,stagetype,stageid, appstate.getSessionid());	
		input2 = new EditText(this); 
		input3 = new EditText(this); 
		// Used only by doQuerySaler, which sends it a property map and expects a JSONObject back.
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", appstate.getSessionid(), ConstSet.base);
		
		mTextview = (TextView)findViewById(R.id.TextView01); 
		mButtonQuery = (Button)findViewById(R.id.ButtonQuery); 
		mButtonDownload = (Button)findViewById(R.id.ButtonDownload);
		mButtonClose = (Button)findViewById(R.id.ButtonClose);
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
				onBackPressed();
			}
		});
		
		// list1 is the adapter's backing list, so it is emptied before the adapter is built on it.
		list1.clear();
		mListview = (ListView)findViewById(R.id.ListView01); 
		// Each key on a row map feeds the TextView at the same index, so the keys doQuery puts
		// must match these five names.
		adapter = new ExtendSimpleAdapter(this,
				list1,
				R.layout.salessumquery_listitem, 
				new String[]{"customopcode","customer","employeename","custommemo","total"}, 
				new int[]{R.id.textViewcustomopcode,R.id.textViewcustomer,R.id.textViewEmployeename,R.id.textViewCustommemo,R.id.textViewTotal});

		adapter_saler = new SimpleAdapter(this,
				list_saler,
				R.layout.sns_saler_listitem,
				new String[] {"employeename"}, 
				new int[]{R.id.textViewSaler});
		
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// the footer row below the last item loads the next page
				if (position==list1.size() && lastitem_requestmore){
			    	nextPage();
				}				
			}
		});
		
		// Added before setAdapter; older Android versions accept a footer only in that order. The
		// footer's position is list1.size(), which the click handler above relies on.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter); 
		
	}
	/**
	 * Dialogs built here are cached by the Activity, so the search form keeps its entries between
	 * showings.
	 */
	protected Dialog onCreateDialog(int id) {
        // Each case builds its dialog once; showDialog then reuses it, and the progress cases also
        // show the dialog as it is built.
        switch (id) {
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
        	return mSearchingDialog;
        case DIALOG_SALER:
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle("请选择"); 
			// -1 leaves no row checked; a tap copies that row's name and operator code into the
			// form.
			builder.setSingleChoiceItems(adapter_saler,-1,new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					HashMap m = (HashMap)list_saler.get(which);
					input2.setText((String)m.get("employeename"));
					input3.setText((String)m.get("opcode"));
					dialog.dismiss();
					initflag = true;
				} 
			}); 
			return builder.create();
        case DIALOG_SEARCH:
        	ScrollView scrollview = new ScrollView(this);
    		final EditText input = new EditText(this);  
    		TextView mTv1 = new TextView(this);
    		TextView mTv2 = new TextView(this);
    		final DatePicker dstart = new DatePicker(this);
    		final DatePicker dend = new DatePicker(this);
    		Calendar c = Calendar.getInstance();
    		// The start picker defaults to the first day of the current month.
    		c.set(Calendar.DAY_OF_MONTH, 1);
    		
    		dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int month, int day) {
				}
			});
    		
    		// From the first day, adding a month and then taking away a day gives the last day of
    		// this month. For a 30-day month: day 1, then day 1 of the next month, then day 30.
    		c.add(Calendar.MONTH, 1);  
    		c.add(Calendar.DAY_OF_MONTH, -1);
    		dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
    			public void onDateChanged(DatePicker view, int year, int month, int day) {
    			}
    		});
    		
    		mTv1.setText(R.string.startdate);
    		mTv1.setTextColor(Color.WHITE);
    		mTv2.setText(R.string.enddate); 
    		mTv2.setTextColor(Color.WHITE);
    		input.setHint("客户名称/编码");
    		
    		input2.setHint("请选择业务员");
    		// TYPE_NULL keeps the soft keyboard from opening, so the name comes from the chooser.
    		input2.setInputType(InputType.TYPE_NULL);
    		input2.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
					// The first tap loads salesmen in the background; retSaler's onPostExecute
					// then fills the fields or opens the chooser.
					if (!initflag){
						new retSaler().execute(); 
					}
					else{
						showDialog(DIALOG_SALER);
					}
    			}
    		});
    		
    		// Filled from the chosen salesman, but it can also be typed in directly; at search
    		// time it wins over the name.
    		input3.setHint("操作码");
    		
    		LinearLayout ll = new LinearLayout(this);
    		ll.setOrientation(LinearLayout.VERTICAL); 
    		ll.addView(input);
    		ll.addView(input2);
    		ll.addView(input3);
    		ll.addView(mTv1);
    		ll.addView(dstart);
    		ll.addView(mTv2);
    		ll.addView(dend);
    		scrollview.addView(ll);

    	return new AlertDialog.Builder(this).setTitle(R.string.str_search).setView(scrollview).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
				int ascii=-1; 
				
				ArrayList<HashMap> cons = new ArrayList<HashMap>();
				String value = input.getText().toString();
				if (value!=null && !"".equals(value)){
					// a leading digit means a customer code, otherwise a customer name
					ascii = value.charAt(0);
					// 48 to 57 are the character codes of '0' to '9'. Input "1002" searches by
					// customer code, "Acme" by name with "%" put in front of it.
					if ((ascii >=48 && ascii<=57)){
						cons.add(MakeupConditions.clike("customopcode", value));
					} else{
						cons.add(MakeupConditions.clike("customname", "%"+value));
					}
				}
				// DatePicker months run from 0, hence the +1. Numbers are not zero-padded, so
				// month index 2 and day 5 give "...-3-5".
				String credate=dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
				String credate2=dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth();
				HashMap condition = new HashMap(); 
				condition.put("fieldName", "ratime");
				condition.put("opera", "oper_between");
				condition.put("value1", credate);
				// Time 23:59:59 makes the end day count in full rather than stop at its midnight.
				condition.put("value2", credate2+" 23:59:59");
				cons.add(condition);
				// The same end time goes in once more under the field name ratime__2, as a
				// separate equality condition.
				cons.add(MakeupConditions.ceq("ratime__2", credate2+" 23:59:59"));
				value = input3.getText().toString();
				// A typed or chosen operator code filters by employeeopcode; only when that field
				// is empty does the salesman name filter.
				if (value!=null && !"".equals(value)){
					cons.add(MakeupConditions.ceq("employeeopcode", value));
				} else {
					value = input2.getText().toString();
					if (value!=null && !"".equals(value))
						cons.add(MakeupConditions.ceq("employeename", value));
				}

				// A new search starts again at row 0 with 20 rows a page, empties the list and
				// replaces every earlier condition in dsr.
				startidx = "0";
				pagerownum = "20";
				requery = false; 
				lastitem_requestmore = false;
				list1.clear();
				dsr.clearCondition();
				dsr.pushConditions(cons);
				// The query starts only when beforeQuery returns true.
				if (beforeQuery())
					new QueryTask().execute();  
		     }
		   }).setNegativeButton(R.string.cancel, null).create();
        default:
            return null;
        }
    }
	
	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// Page offsets are kept as strings. With startidx "0" and pagerownum "20", the next
		// request starts at "20".
		int nextidx = new Integer(startidx).intValue() + new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if (beforeQuery())
			new QueryTask().execute();
	}
	/**
	 * Runs doQuery on a worker thread and shows its returned text; an empty string means rows
	 * arrived.
	 */
	class QueryTask extends AsyncTask<String,String,String>{
		
		@Override
		protected String doInBackground(String... params) {
			String restr = doQuery();
			return restr;
		}
		protected void onProgressUpdate(String...str)
		{
			super.onProgressUpdate(str);//doInBackground -> publishProgress
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			// The footer shows state 0x3 while loading; afterwards it shows 0x2 when doQuery found
			// more pages and 0x4 otherwise.
			showFooter(0x3);
			mTextview.setText("");
		}

		protected void onPostExecute(String str)
		{
			super.onPostExecute(str);
			if (lastitem_requestmore)
				showFooter(0x2);
			else
				showFooter(0x4);
			mTextview.setText(str);
		}
	}
	/**
	 * Fetches one page for the current conditions and offset. It returns the server's error text,
	 * a no-data message, a JSON error message, or "" after adding the rows to list1 and the
	 * adapter.
	 */
	public String doQuery(){
		String restr;
		JSONObject obj = dsr.requestData(startidx,pagerownum,needpagecount);

		try {
			// Any "error" key in the answer ends the call and passes that value's text on as the
			// message.
			Iterator<String> it = obj.keys();
			String key;
			while(it.hasNext())
			{
				key   = it.next();
				if ("error".equals(key)){
					Object err = obj.get("error");
					restr = err.toString();
					return restr;
				}
			}
			
			// rows, totalpage and totalrows must all be present; a missing one throws
			// JSONException, whose message is returned.
			JSONArray jsa  = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			String totalrecords = obj.getString("totalrows");
			
			
			int i;
			if (jsa.length()>0){
				for(i=0;i<jsa.length();i++){
					JSONObject map = jsa.getJSONObject(i);
					Map m = new HashMap<String, String>();					
					StringBuffer fn=new StringBuffer(); 
					String total = map.getString("total");
					// the grand total row only feeds the sum text
					if (map.getString("rownum_").equals("汇总合计")){
						sumfieldString = "销售额合计:"+total;
					} else {
						String employeename = map.getString("employeename");
						String custommemo = map.getString("custommemo");
						String customopcode = map.getString("customopcode");
						String customname = map.getString("customname");
						m.put("customopcode","("+customopcode+")");
						m.put("customer",customname);
						m.put("employeename", employeename);
						m.put("custommemo", custommemo);
						m.put("total","销售额:"+total);
						// Rows go in one at a time through addRow with the adapter, which the base
						// class defines.
						addRow(list1, m, adapter);
					}
				}
				// More pages remain when totalpage is above the current page number,
				// startidx/pagerownum+1 in integer division. With totalpage 3: startidx 20 gives
				// page 2, so 3 > 2 sets true; startidx 40 gives page 3 and sets false.
				if (new Integer(totalpage).intValue() > (new Integer(startidx).intValue()/new Integer(pagerownum)+1))
					lastitem_requestmore = true;
				else
					lastitem_requestmore = false;
				
				restr = "";
			}
			else
				restr = "没有查找到相关销售信息"; 
		
		} catch (JSONException e) {
			e.printStackTrace();	           
			restr = e.getMessage();
		}
		return restr;
	}

	/**
	 * Needs at least one listed row; the server builds the file from the conditions held in dsr,
	 * not from list1.
	 */
	public void download() {
		if (list1.size() ==0 ) {
			mTextview.setText("还没有查询到数据，不能下载!");
			return;
		}
		// The column list matches the grid's five columns, with customname in place of the
		// composed customer text.
		String urlstr = dsr.download("FuncSalessumqueryDownLoad","customopcode,customname,employeename,custommemo,total");
		if (beforeQuery())
			new DownloadFileAsync().execute(urlstr);
	}
	
	/**
	 * Takes the URL as its first argument and returns null on success or a failure message for an
	 * alert.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {

			int count;

			HttpGet request = new HttpGet(aurl[0]);
			// The session id goes in as the Cookie header, so the server sees the same session
			// that ran the query.
			request.setHeader("Cookie", appstate.getSessionid());

			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);

				// Any status other than 200 returns the failure text without reading the body.
				if(response.getStatusLine().getStatusCode() == 200){
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					// getContentLength returns -1 when the length is unknown, which the default
					// below replaces.
					long lenghtOfFile = entity.getContentLength();
					// A timestamp down to the second names each file, so a later download writes a
					// new file rather than replacing an earlier one.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); 
			    	Calendar calendar = Calendar.getInstance();			
					File f = new File("/sdcard/pelrefen/");
					if(!f.exists() && !f.isDirectory()){
						f.mkdir();
					}
					OutputStream output = new FileOutputStream("/sdcard/pelrefen/" + "recdays"+sdf.format(calendar.getTime())+".xls");
					// unknown length: assume a default size for the progress bar
					if (lenghtOfFile == -1)
						lenghtOfFile = 29696;
					byte data[] = new byte[1024];

					long total = 0;
					int rate = 0;
					while ((count = inputStream.read(data)) != -1) {
						total += count;
						// The first chunk always publishes. After that a chunk publishes while the
						// percentage is above rate, and rate goes up by one per publish. With
						// 10240 bytes read in 1024-byte chunks, the percentage goes 10, 20 and so
						// on, and every chunk publishes.
						if (0==rate || (int) (total * 100 / lenghtOfFile) - rate > 0){
							rate++;
							publishProgress("" + (int) (total * 100 / lenghtOfFile));
						}
						output.write(data, 0, count);
					}

					// flushing output
					output.flush();

					// closing streams            
					output.close();
					inputStream.close();
					// Null marks success; onPostExecute then only closes the progress dialog.
					return null;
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
			// Only a caught exception gets here. onPostExecute shows the failure text; null after
			// success shows nothing.
			return "下载文件失败!";
		}

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// The progress text is the whole-number percent built in doInBackground.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));              
		}

		@Override
		protected void onPostExecute(String result) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
			// closes; the answer is shown there.
			closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
			if (result != null)
				new AlertDialog.Builder(current).setTitle("提示").setMessage(result)
					.setPositiveButton("确定", null).show();
		}
	}

	/**
	 * Loads the salesman list on a worker thread behind the searching spinner and returns
	 * "success" or a message to show.
	 */
	class retSaler extends AsyncTask<Map,String,String>{
		
		@Override
		protected String doInBackground(Map... params) {
			String ret = doQuerySaler();
			return ret;
		}
		
		protected void onProgressUpdate(String...str)
		{
			super.onProgressUpdate(str);//doInBackground -> publishProgress
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
			// The searching spinner stays up until onPostExecute closes it on this screen or on
			// current.
			showDialog(DIALOG_SEARCHING);
		}

		protected void onPostExecute(String str)
		{
			super.onPostExecute(str);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog
			// closes; a tap on its salesman field looks up there.
			if (current == queryActivity.this) {
				dismissDialog(DIALOG_SEARCHING);
			} else {
				current.removeDialog(DIALOG_SEARCHING);
				return;
			}
			// Only "success" marks the list as loaded; any other result shows its text, and
			// initflag stays false so the next tap tries again.
			if ("success".equals(str)){
				initflag = true;
				// A single salesman fills both fields at once, skipping the chooser.
				if (list_saler.size() == 1){
					HashMap m = (HashMap)list_saler.get(0);
					input2.setText((String)m.get("employeename"));
					input3.setText((String)m.get("opcode"));
				} else{
					showDialog(DIALOG_SALER);
				}
				
			}else{
				new AlertDialog.Builder(queryActivity.this)
				.setTitle("提示")
				.setMessage(str)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButon) {
					}
				}).show();
			}
		}
	}
           
    /**
     * Asks the remote method retSaler, through ba, for the salesmen available to this session. It
     * appends them to list_saler and returns "success", or returns an error or no-data text.
     */
    public String doQuerySaler()
    {
		JSONObject obj = null;
		String restr;
		Object object = null;
		Map properties = new HashMap();
		
		// moduleid, methodName, callbackRely and a params list holding one empty map make up the
		// call; the reply must be a JSONObject.
		properties.put("moduleid","FuncSalesflowsqueryNorQuery");
		properties.put("methodName","retSaler");
		properties.put("callbackRely","");

		List ls=new ArrayList();
		HashMap map = new HashMap();
		ls.add(map);
		properties.put("params", ls);
		
		try{
   		 	// An exception from invoke ends the call, returning its message as the text to show.
   		 	obj = (JSONObject)ba.invoke(properties);
   	 } catch (Exception e) {
           e.printStackTrace();
           return e.getMessage();
   	 }
		
		try {
			Iterator<String> it = obj.keys();
			String key;
			while(it.hasNext()){
				key   = it.next();
				if ("error".equals(key)){
					object = obj.get("error");
					restr = object.toString();
					return restr;
				}
			}

			// Salesmen sit under data.rows in the reply; each row must carry opcode and
			// employeename, or JSONException ends the loop.
			object  = (JSONObject) obj.get("data");
			JSONArray jsa  = ((JSONObject) object).getJSONArray("rows");
			
			int i;

			if (jsa.length()>0){
				for(i=0;i<jsa.length();i++){
					JSONObject map1 = jsa.getJSONObject(i);
					Map m = new HashMap<String, String>();	
					StringBuffer fn=new StringBuffer();  

					String opcode = map1.getString("opcode");
					String employeename = map1.getString("employeename"); 
					
					m.put("opcode", opcode);
					m.put("employeename", employeename);
					// Rows are appended without clearing the list first.
					list_saler.add((HashMap<String, String>) m);
				}
				return "success";
			}
			else
				restr = "没有查找到该用户的信息";
			
		} catch (JSONException e) {
			e.printStackTrace();	           
			restr = e.getMessage();
		}
		return restr;
	}      

}
