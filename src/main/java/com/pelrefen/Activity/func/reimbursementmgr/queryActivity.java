/*
 * Lists the reimbursement bills that wait for approval and lets the user agree or disagree with
 * one through a context menu. QueryTask runs doQuery on a worker thread, which calls the backend
 * through ba.invoke and turns each returned row into a map that ends up in list1 for the adapter.
 * The query can start at creation, from the query button, from the search dialog's date range, or
 * from the footer for the next page; the search and next-page paths share the condition map. A
 * chosen menu item builds an approval request for the checked row and runs it in CheckTask, which
 * removes that row on success. CheckTask is handed to the recreated screen across a configuration
 * change, and DownloadFileAsync saves an HTTP response to a file with a progress dialog.
 */
package com.pelrefen.Activity.func.reimbursementmgr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;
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
import java.util.Properties;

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
	/**
	 * Built in onCreate with the session id and used by both QueryTask and CheckTask off the UI
	 * thread.
	 */
	private BAMethod ba;
	private CheckTask mCheckTask;// the decision under way, handed to the screen recreated while it runs
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int DIALOG_SEARCHING = 2;
	public static final int DIALOG_CHECK = 3;
	private ProgressDialog mProgressDialog,mSearchingDialog,mCheckDialog;
	
	private static final int DIALOG_SEARCH=256;
	
	/**
	 * Context-menu item ids; onContextItemSelected switches on them to choose the decision sent.
	 */
	public static final int DISAGREE_ID=0;
	public static final int AGREE_ID=1;
	public static final int VIEW_DETAIL=2;
	
	/**
	 * Moves the page start forward by one page, stores it in the shared condition and queries
	 * again. With startidx "1" and pagerownum "20" the next start is "21". Both strings must parse
	 * as integers, or new Integer throws NumberFormatException. The request reuses the dates left
	 * in condition by the search dialog.
	 */
	public void nextPage(){
		int nextidx=new Integer(startidx)+new Integer(pagerownum);
		startidx=String.valueOf(nextidx);
		condition.put("startidx", startidx);
		if(NetworkUtil.netCheckin(this))
			new QueryTask().execute(condition);
	}
	
	/**
	 * Runs on the QueryTask worker thread. It hands rows to the UI thread, which appends them to
	 * list1; it never clears list1, so callers clear list1 before a fresh query. It returns ""
	 * when rows were added, the server's error text when the reply has an "error" key, a fixed
	 * message when there are no rows, and the parse message on a JSON failure.
	 */
	public String doQuery(Map condition){
		// Request shape for ba.invoke: module, method name, an empty callback and a params list
		// whose first element is an empty map and whose second is the query condition.
		Map properties=new HashMap();
		properties.put("moduleid", "FuncPhonereimbursementmgr");
		properties.put("methodName", "searchBxList");
		properties.put("callbackRely", "");
		List ls=new ArrayList();
		ls.add(new HashMap());
		ls.add(condition);
		properties.put("params", ls);
		JSONObject obj=null;
		try {
			obj=(JSONObject)ba.invoke(properties);
		} catch (Exception e1) {
			e1.printStackTrace();
			return e1.toString();
		}
		String errReturn="";
		try {
			// Any "error" key wins: its text is returned before "data" is read.
			Iterator   it   =   obj.keys();
			while   (it.hasNext()){
				String key=(String) it.next();
				if("error".equals(key)){
						Object err=obj.get("error");
						errReturn=err.toString();
						return errReturn;
				}
			}			
			Object data=obj.get("data");
			JSONArray jsa=((JSONObject)data).getJSONArray("rows");			
			if(jsa.length()>0){
				Log.v("queryActivity","simpleAdapter");
				for(int j=0;j<jsa.length();j++){
					JSONObject map=jsa.getJSONObject(j);
					Map m=new HashMap();
					StringBuffer tmp=new StringBuffer();
					// getString throws JSONException when a row lacks one of these keys. The catch
					// below then returns its message, while the rows already added stay in list1.
					String BILL_ID=map.getString("BILL_ID");
					String BILL_NO=map.getString("BILL_NO");
					String BILL_TYPE_NAME=map.getString("BILL_TYPE_NAME");
					String USER_NAME=map.getString("USER_NAME");
					String DEPARTMENT_NAME=map.getString("DEPARTMENT_NAME");
					String SUM_AMOUNT=map.getString("SUM_AMOUNT");
					String REMARK=map.getString("REMARK");
					String PROJECT_NAME=map.getString("PROJECT_NAME");
					String CREATE_DATE=map.getString("CREATE_DATE");
					String approve_flow_id=map.getString("approve_flow_id");
					m.put("BILL_ID", BILL_ID);
					m.put("BILL_NO", BILL_NO);
					m.put("BILL_TYPE_NAME",BILL_TYPE_NAME);
					m.put("SUM_AMOUNT", SUM_AMOUNT);
					// The memo cell shows project, bill type and remark on three lines.
					m.put("REMARK",PROJECT_NAME+"\n"+BILL_TYPE_NAME+"\n"+REMARK);
					// Name and department share one cell: USER_NAME "A" with DEPARTMENT_NAME "B"
					// becomes "A(B)".
					m.put("USER_NAME", USER_NAME+"("+DEPARTMENT_NAME+")");
					m.put("DEPARTMENT_NAME", "("+DEPARTMENT_NAME+")");
					m.put("PROJECT_NAME", PROJECT_NAME);					
					m.put("CREATE_DATE", CREATE_DATE);
					// BILL_ID and approve_flow_id are kept only so onContextItemSelected can send
					// them back with a decision.
					m.put("approve_flow_id", approve_flow_id);
					addRow(list1, m, adapter);
				}
				return "";
			}else{
				return "没有查找到需要审批的报销单信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errReturn=e.getMessage();
			return errReturn;
		}
	}
	
	public void download(){
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks up a CheckTask still running for the screen before a configuration change and
        // points it at this one, so its result lands on the visible screen.
        mCheckTask = (CheckTask) getLastNonConfigurationInstance();
        if (mCheckTask != null) mCheckTask.activity = this;
        setContentView(R.layout.reimbursementmgr_querylistview);
        appstate=(PelrefenApp)getApplicationContext();
        ba=new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", appstate.getSessionid(),ConstSet.base);
        mTextview=(TextView)findViewById(R.id.TextView01);
        mButtonQuery=(Button)findViewById(R.id.ButtonQuery);
        mButtonClose=(Button)findViewById(R.id.ButtonClose);
        mButtonQuery.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Clears the rows before a fresh query, since doQuery only appends. An empty map
				// is sent, so no date range or paging is applied.
				list1.clear();
				if(NetworkUtil.netCheckin(queryActivity.this))
					new QueryTask().execute(new HashMap());
				
			}
        });
        mButtonClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				queryActivity.this.onBackPressed();
			}
        });
        list1.clear();
        mListview=(ListView)findViewById(R.id.ListView01);
        // Binds five map keys to the five text views of each row layout, in matching order.
        adapter=new ExtendSimpleAdapter(this,list1,
    			R.layout.reimbursementmgr_listitem,
    			new String[]{"CREATE_DATE","USER_NAME","DEPARTMENT_NAME","REMARK","SUM_AMOUNT"},
    			new int[]{R.id.textViewcredate,R.id.textViewemployeename,R.id.textViewdeptname,R.id.textViewmemo,
    				R.id.textViewtotal});
        // Added before setAdapter, which older ListView versions require for footers.
        mListview.addFooterView(footerLayout);
        mListview.setAdapter(adapter); 
        registerForContextMenu(mListview);
        mListview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, AGREE_ID, 0, "同意");
				menu.add(0, DISAGREE_ID, 0, "不同意");
				
			} 
        });
        mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Checking the row here is what onContextItemSelected later reads. Returning false
				// leaves the long click unconsumed, so the context menu still opens.
				mListview.setItemChecked(position, true);
				return false;
			}
        });
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the footer row sits right after the last data row
				if(position==list1.size()){
					if(lastitem_requestmore){
						nextPage();
					}
				}else if(position<list1.size()){
					mListview.setItemChecked(position, true);
					openContextMenu(view);
				}
			} 
        });
        // Queries on start only when the base class's firstCreateFlag is set and the network check
        // passes.
        if(NetworkUtil.netCheckin(this)&&firstCreateFlag){
			new QueryTask().execute(new HashMap());
        }

    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	   boolean selected=true;
    	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	   // This reads the row checked by the click or long-click that opened the menu, not
    	   // info.position. The footer has no row, so no bill is sent for it.
    	   int position=mListview.getCheckedItemPosition();
    	   HashMap<String,String> tmp=position<list1.size()?list1.get(position):new HashMap<String,String>();
    	   String BILL_ID=tmp.get("BILL_ID");
    	   String approve_flow_id=tmp.get("approve_flow_id");
    	   Map properties=new HashMap();
			properties.put("moduleid","FuncPhonereimbursementmgr");
			properties.put("methodName","ApproveBx");
			properties.put("callbackRely","");
			List ls=new ArrayList();
			ls.add(new HashMap());
			HashMap cond=new HashMap();
			cond.put("approve_flow_id",approve_flow_id);
			cond.put("bill_id", BILL_ID);
    	    // Both decisions send the same bill and flow ids. They differ only in memo, disagree
    	    // memo, flag ("1" or "10") and the extra sayno key on disagree.
    	    switch(item.getItemId()){
    	    case AGREE_ID:
    	    	if(BILL_ID!=null){
    	    		cond.put("memo","同意!");
    	    		cond.put("disagreememo","");
    	    		cond.put("flag", "1");
    	    		ls.add(cond);
    	    		properties.put("params", ls);
    	    		if(NetworkUtil.netCheckin(this))
    	    			mCheckTask = (CheckTask) new CheckTask().execute(properties);
    	    	}
    	    	break;
    	    case DISAGREE_ID:
    	    	if(BILL_ID!=null){
    	    		cond.put("memo","不同意!");
    	    		cond.put("disagreememo",":不同意!");
    	    		cond.put("flag", "10");
    	    		cond.put("sayno","no");
    	    		ls.add(cond);
    	    		properties.put("params", ls);
    	    		if(NetworkUtil.netCheckin(this))
    	    			mCheckTask = (CheckTask) new CheckTask().execute(properties);
    	    	}
    	    	break;
    	    default:selected= super.onContextItemSelected(item);
    	   }
    	   return selected;
    }
    
    /**
     * Shared paging and search condition. As a Properties (a Hashtable), it throws
     * NullPointerException on a null key or value.
     */
    private Map condition=new Properties();
    
    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		case DIALOG_SEARCHING:
			mSearchingDialog=new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			return mSearchingDialog;
		case DIALOG_CHECK:
			mCheckDialog=new ProgressDialog(this);
			mCheckDialog.setMessage("正在提交数据...");
			mCheckDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the submit spinner stays until CheckTask's onPostExecute removes
			// it.
			mCheckDialog.setCancelable(false);
			mCheckDialog.show();
			return mCheckDialog;
		case DIALOG_SEARCH:{
			EditText input=new EditText(this);
			TextView mTv1=new TextView(this);
			TextView mTv2=new TextView(this);
			
			// Both pickers start on today's date.
			final DatePicker dstart=new DatePicker(this);
			final DatePicker dend=new DatePicker(this);
			Calendar c=Calendar.getInstance();			
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
							
				}			
			});
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
							
				}			
			});
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);

			mTv2.setText(R.string.enddate);
			mTv2.setTextColor(Color.WHITE);

			input.setHint("摘要");
			LinearLayout ll=new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			
			
			AlertDialog searchDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.str_search)
			.setView(ll)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
					String s="%"+input.getText().toString();
					// DatePicker months are zero-based, so month index 0 is written as 1; dates go
					// out as year-month-day without zero padding.
					String credate=(dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth());
					String credate2=(dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth());
					// A new search restarts paging at row 1 with 20 rows per page, clears the
					// paging flags and the list, then queries with the updated condition.
					startidx="1";
					pagerownum="20";
					condition.put("credate", credate);
					// The end date gets " 23:59:59" so bills created on the last chosen day are
					// included.
					condition.put("credate__2", credate2+" 23:59:59");
					condition.put("pagerownum", pagerownum);
					condition.put("startidx", startidx);
					requery=false;
					lastitem_requestmore=false;
					list1.clear();
					if(NetworkUtil.netCheckin(queryActivity.this))
						new QueryTask().execute(condition);
		        }
		    })
		    .setNegativeButton(R.string.cancel, null)
		    .create();
		    return searchDialog;
			}

		default:
			return null;
		}
	}

	/**
	 * Wraps doQuery so the backend call runs off the UI thread. The returned string goes to the
	 * status text, where an empty result clears it.
	 */
	class QueryTask extends AsyncTask<Map,String,String>{
		protected String doInBackground(Map... params) {
			String restr=doQuery(params[0]);
			return restr;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The footer state after a query depends on lastitem_requestmore, which the base class
			// keeps; the footer's onItemClick asks for the next page only when it is set.
			if(lastitem_requestmore){
				showFooter(2);
			}else{
				showFooter(4);
			}
			mTextview.setText(result);
		}
		protected void onPreExecute() {
			super.onPreExecute();	
			// Sets the footer to its loading state and clears the old status before the request
			// starts.
			showFooter(3);
			mTextview.setText("");
		}
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mCheckTask;
	}

	class CheckTask extends AsyncTask<Map,String,String>{
		/**
		 * Reassigned by onCreate after a recreation, so onPostExecute works on the screen showing
		 * the task now.
		 */
		queryActivity activity = queryActivity.this;// the screen showing the task, the new one after a recreation
		
		@Override
		protected String doInBackground(Map... params) {
			JSONObject obj = null;
			String restr="";
			 try {
				// Any exception here, such as a missing "data" or "success" key, ends in the catch
				// and returns its message.
				obj = (JSONObject)ba.invoke(params[0]);
				

				Iterator   it   =   obj.keys();
				while   (it.hasNext()){
					String key=(String) it.next();
							if("error".equals(key)){
								Object err=obj.get("error");
								restr=err.toString();
								return restr;
							}
				}
			    Object data=obj.get("data");
			    String result=((JSONObject)data).getString("success");
                // Only the exact string "true" counts as approved; any other value yields the
                // failure text.
                if("true".equals(result)){
                	return "审批成功!";
                }else{
                	return "审批失败!";
                }
			 }catch (Exception e) {
				e.printStackTrace();
				restr=e.getMessage();
			}
			 return restr;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);	
			// Paired with showDialog in onPreExecute. The dialog is dismissed on every outcome,
			// including an error string. All of it goes to the screen showing the task now (a
			// recreated one takes the dialog, rows and checked row over), and removeDialog does not
			// throw where that screen holds no such dialog.
			activity.removeDialog(DIALOG_CHECK);
			if("审批成功!".equals(result)){
				// Removes the row checked when the decision was chosen, so the checked position
				// must still point at that bill when the reply arrives.
				int position=activity.mListview.getCheckedItemPosition();
				activity.list1.remove(position);
				activity.adapter.notifyDataSetChanged();
			}
			// The result, whether success, failure or error text, is always shown in a one-button
			// alert.
			new AlertDialog.Builder(activity)
		      .setTitle("提示")
		      .setMessage(result)
		      .setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
										
					}
		       })
		       .show();				
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the non-cancelable submit spinner on the instance that started the task.
			showDialog(DIALOG_CHECK);
			mTextview.setText("");
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}

	
	/**
	 * Streams an HTTP GET to a timestamped .xls file, updating a horizontal progress dialog as it
	 * goes.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			
			InputStream inputStream=null;
            HttpGet request = new HttpGet(aurl[0]);
            // Sends the session id as the Cookie header so the server sees the logged-in session.
            request.setHeader("Cookie", appstate.getSessionid());
            
			try {
				HttpClient client=new DefaultHttpClient();
				HttpResponse response=client.execute(request);
				int status = response.getStatusLine().getStatusCode();   
				if (status == HttpStatus.SC_OK) {   
				    HttpEntity entity = response.getEntity();				   
				    inputStream = entity.getContent();
				
				long lenghtOfFile = entity.getContentLength();

				SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
				Calendar calendar = Calendar.getInstance();
				// Named from the current time by the pattern yyyyMMddHHmmss, so names differ from
				// one second to the next.
				String filename=sdf.format(calendar.getTime());
                        
				File f=new File("/sdcard/pelrefen/");
				// mkdir creates only the last level of the directory path.
				if (!f.exists() && !f.isDirectory()) {
	                 f.mkdir();
				}
				// Output stream to write file
				OutputStream output = new FileOutputStream("/sdcard/pelrefen/" + "customarrearage"+filename+".xls");

				// unknown length: assume a fixed size for the progress bar
				if (lenghtOfFile == -1) {
					// An unknown length counts as 29696 bytes, so after 2048 bytes the bar reads
					// 2048*100/29696 = 6 percent.
					lenghtOfFile = 29*1024;
				}
				byte data[] = new byte[1024];

				long total = 0;

				int count=0;
				while ((count=inputStream.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();
				// closing streams
				output.close();
				inputStream.close();
				}else{
					// A non-200 status returns the failure text; success and caught exceptions
					// return null.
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

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// Progress arrives as a percent string and is parsed back to an int for the dialog.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {

			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);

		}
	}

	/**
	 * Overrides the base class's no-argument form with a null result; queries here go through
	 * doQuery(Map).
	 */
	@Override
	public String doQuery() {
		return null;
	}

	
}
