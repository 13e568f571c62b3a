/*
 * Shows a paged list of queried records, lets the user filter them by apply id and an input-date
 * range, open one row in editActivity, download the listed columns, and send a batch agree or stop
 * for the selected rows. onCreate wires the buttons, pairs each field name in sbname with a view
 * id for the adapter, and runs the first query. doQuery appends one page to list1 and sets
 * lastitem_requestmore, which a footer tap reads before calling nextPage. Paging lives in the
 * startidx and pagerownum strings, which every new search resets to "0" and "20". CommitTask makes
 * the approval call off the UI thread and reports to the screen held in current.
 */
package com.pelrefen.Activity.func.overbatchapply;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.Activity.BatchApproveActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.MakeupConditions;
import com.pelrefen.util.NetworkUtil;
import com.pelrefen.util.SimpleUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class queryActivity extends BatchApproveActivity {
	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static queryActivity current;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate. The batch agree and stop buttons are used below
		// without being looked up here, so this code relies on the superclass having found them in
		// this layout.
		setContentView(R.layout.overbatchapply_querylistview);
		
	   super.onCreate(savedInstanceState);
	   // Must be set before any CommitTask can finish, because onPostExecute builds its result
	   // dialog on current rather than on the task's own outer instance.
	   current = this;
	   
	   String store=null;
	   String gridcode = "func-overbatchapply-grid-3g";
	   String queryType = "query";
	   String dataSource = "zx_bms_su_overbatch_apply_v_query";
	   String querymoduleid = "FuncOverbatchapplyNorQuery";
	   String sumfieldnames = "";
	   String stagetype="";
	   String stageid="";
	   // Holds the grid, data source and query module for the list, and the conditions pushed by
	   // the search dialog; doQuery and download both read from it.
	   dsr = new DataSetRequest(store,gridcode,queryType,dataSource,querymoduleid,sumfieldnames,stagetype,stageid,appstate.getSessionid());
	   // Only CommitTask uses this, to send the batch approval call with the current session id.
	   ba = new BAMethod("com.ebig.wf.OverBatchApplyUtil",appstate
				.getSessionid(), ConstSet.base);
	   
	   mTextview = (TextView) findViewById(R.id.TextView01);
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) findViewById(R.id.ButtonClose);
		
		
		    mButtonBatchAgree.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With nothing selected, only a toast is shown and no confirmation dialog
					// opens.
					List rows = getSelectRows();
					if(rows.size()==0){
						Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
					}else{
						new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("确定同意?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The rows are read again when the user confirms, so the request
								// carries the selection as it stands at that moment.
								List rows = getSelectRows();
								Map properties = new HashMap();
								properties.put("moduleid", "FuncOverbatchapplyBatchAgree");
								properties.put("methodName", "batchCheckByMan");
								properties.put("callbackRely", "");
								List ls = new ArrayList();
								// The positional parameters are an empty map, true for agree, and
								// the selected rows; the stop button sends the same list with
								// false, so their order must match what batchCheckByMan expects.
								ls.add(new HashMap()); ls.add(true);ls.add(rows);
								properties.put("params", ls);
								
								// If the network check fails, no task starts and nothing is sent.
								if(NetworkUtil.netCheckin(queryActivity.this)) {
									new CommitTask().execute(properties);
								}
								
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				}
			});
		    
		    
		    mButtonBatchDisagree.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					List rows = getSelectRows();
					if(rows.size()==0){
						Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
					}else{
						new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("确定终止?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								List rows = getSelectRows();
								Map properties = new HashMap();
								properties.put("moduleid", "FuncOverbatchapplyBatchStop");
								properties.put("methodName", "batchCheckByMan");
								properties.put("callbackRely", "");
								List ls = new ArrayList();
								ls.add(new HashMap()); ls.add(false);ls.add(rows);
								properties.put("params", ls);
								
								if(NetworkUtil.netCheckin(queryActivity.this)) {
									new CommitTask().execute(properties);
								}
								
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				}
			});
		
		
		mButtonDownload.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				download();
			}
		});
		
		mButtonQuery.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// A plain query restarts at row 0 with pages of 20 and clears both the loaded rows
				// and any conditions left by the search dialog, so it always lists without a
				// filter.
				cancelSelectModule();
				startidx = "0";
				pagerownum = "20";
				requery = false;
				lastitem_requestmore = false;
				
				list1.clear();
				dsr.clearCondition();
				if (beforeQuery()) {
					  // The handle is kept in queryJob, and the task starts only when beforeQuery
					  // allows it.
					  queryJob = new QueryTask().execute();
				}
			}
		});
		
		mButtonClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onBackPressed();
			}
		});
		
		
		list1.clear();
		
		mListview = (ListView) findViewById(R.id.ListView01);
	   
		// sbname and sbid are parallel lists: the field at index i is shown in the view at index
		// i, and doQuery also uses sbname to pick the fields it copies from each JSON row.
		sbname.add("applyid");
		sbid.add(R.id.textView_obapplyid);
		
		sbname.add("batchqty");
		sbid.add(R.id.textView_batchqty);
		
		sbname.add("jhreason");
		sbid.add(R.id.textView_jhreason);
		
		sbname.add("cgreason");
		sbid.add(R.id.textView_cgreason);
		
		sbname.add("memo");
		sbid.add(R.id.textView_memo);
		
		
		sbname.add("targetrgdate");
		sbid.add(R.id.textView_targetrgdate);
		
		sbname.add("targetsadate");
		sbid.add(R.id.textView_targetsadate);
		
		sbname.add("inputdate");
		sbid.add(R.id.textView_inputdate);
		
		
		sbname.add("inputmanname");
		sbid.add(R.id.textView_inputmanname);
		
		
		sbname.add("applymanname");
		sbid.add(R.id.textView_applymanname);
		
		sbname.add("curlv");
		sbid.add(R.id.textView_curlv);
		
		sbname.add("needlv");
		sbid.add(R.id.textView_needlv);
		
		sbname.add("finishqty");
		sbid.add(R.id.textView_finishqty);
		
		sbname.add("unitprice");
		sbid.add(R.id.textView_unitprice);
		
		sbname.add("busidtlqty");
		sbid.add(R.id.textView_busidtlqty);
		
		sbname.add("jhyname");
		sbid.add(R.id.textView_jhyname);
		
		sbname.add("cgyname");
		sbid.add(R.id.textView_cgyname);
		
		sbname.add("goodsname");
		sbid.add(R.id.textView_goodsname);
		
		sbname.add("goodstype");
		sbid.add(R.id.textView_goodstype);
		
		sbname.add("prodarea");
		sbid.add(R.id.textView_prodarea);
		
		sbname.add("goodsopcode");
		sbid.add(R.id.textView_goodsopcode);
		
		
		sbname.add("goodsunit");
		sbid.add(R.id.textView_goodsunit);
		
		
		sbname.add("checkimg");
		sbid.add(R.id.checkflag);
		
		
		// from is copied while "checkimg" is still in the list, so the adapter binds it to
		// R.id.checkflag. Removing it afterwards means doQuery no longer reads it from server
		// rows; it is filled locally instead.
		String[] from = sbname.toArray(new String[0]);
		sbname.remove("checkimg");
		// to lines up with from only when sbname and sbid held the same number of entries before
		// this method added to them.
		int[] to = new int[sbid.size()];
		for (int i = 0; i < sbid.size(); i++)
			to[i] = sbid.get(i);
		
		adapter = new ExtendSimpleAdapter(this, list1, R.layout.overbatchapply_listitem,
		    from, to);
		
		adapter.setViewBinder(new CustomViewBinder());
		
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position,
			    long id) {
		    	// The footer added below sits at index list1.size(), just after the last data row.
		    	// A tap on it loads the next page only when the last answer said more pages exist.
		    	if (position == list1.size()) {
					if(lastitem_requestmore){
						nextPage();
					}
				} else {
					// In multi-choose mode a tap only toggles the row's selection. Otherwise the
					// row's map is passed to editActivity with request code 0.
					if(multiChoose){
						toggleSelectOneRow(position);
					}else{
						HashMap tmp = (HashMap) list1.get(position);
						String applyid = (String) tmp.get("applyid");
						
						// A row without an applyid does not open the editor.
						if (applyid != null) {
							mListview.setItemChecked(position, true);
							Intent intent = new Intent();
							intent.setClass(queryActivity.this, editActivity.class);
							Bundle myBundelForName = new Bundle();
							myBundelForName.putSerializable("row", (HashMap<String, String>)tmp);
							intent.putExtras(myBundelForName);
							startActivityForResult(intent, 0);
						}
					}
				}
		    }
		});
		
		// The footer must be added before setAdapter so that the ListView shows it.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);


		// This is the same reset as the query button, but the automatic search runs only when
		// firstCreateFlag is set.
		startidx = "0";
		pagerownum = "20";
		requery = false;
		lastitem_requestmore = false;
		
		list1.clear();
		dsr.clearCondition();
		if (beforeQuery()&&firstCreateFlag) {//第一次启动才自动搜索
			  queryJob = new QueryTask().execute();
		}
		
	}
	
	
	/**
	 * Android creates a managed dialog once per id and reuses it on later showDialog calls, so the
	 * pickers and text fields keep the values from the last search.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SEARCH:
		    ScrollView scrollview = new ScrollView(this);
		    final EditText input = new EditText(this);
		    final EditText input2 = new EditText(this);
		    
		    TextView mTv1 = new TextView(this);
		    TextView mTv2 = new TextView(this);
		    final DatePicker dstart = new DatePicker(this);
		    final DatePicker dend = new DatePicker(this);
		    
		    // Both pickers start on today's date, so confirming without changes filters to records
		    // entered today.
		    Calendar c = Calendar.getInstance();
		    dstart.init(
			    c.get(Calendar.YEAR), c.get(Calendar.MONTH), 
			    c.get(Calendar.DAY_OF_MONTH), 
			    new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int month, int day) {
				}
				    });
		    
		    
		    dend.init(
			    c.get(Calendar.YEAR), c.get(Calendar.MONTH), 
			    c.get(Calendar.DAY_OF_MONTH), 
			    new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int month, int day) {
				}
				    });
		    
		    
		    mTv1.setText(R.string.startdate);
		    mTv1.setTextColor(Color.WHITE);
		    mTv2.setText(R.string.enddate);
		    mTv2.setTextColor(Color.WHITE);
		    input.setHint("");
		    input2.setHint("");
		    
		    LinearLayout ll = new LinearLayout(this);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    ll.addView(input);
		    ll.addView(input2);
		    ll.addView(mTv1);
		    ll.addView(dstart);
		    ll.addView(mTv2);
		    ll.addView(dend);
		    
		    scrollview.addView(ll);
		    dialog = new AlertDialog.Builder(this).setTitle(R.string.str_search).setView(
			    scrollview).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				  ArrayList<HashMap> cons = new ArrayList<HashMap>();
				  String value = input.getText().toString();
				  // The apply-id condition is added only when the text is non-empty; the date
				  // range is always added.
				  if (value == null || "".equals(value));
				  else
				    cons.add(MakeupConditions.clike("obapplyid", value));
				  // DatePicker months are zero-based, hence the +1. Nothing is zero-padded: month
				  // index 2 and day 5 give "-3-5".
				  String credate = new StringBuilder()
				    .append(dstart.getYear()).append("-")
				    .append(dstart.getMonth() + 1).append("-")
				    .append(dstart.getDayOfMonth()).toString();
				  String credate2 = new StringBuilder()
				    .append(dend.getYear()).append("-")
				    .append(dend.getMonth() + 1).append("-")
				    .append(dend.getDayOfMonth()).toString();
				    
				  HashMap condition = new HashMap();
				  condition.put("fieldName", "INPUTDATE");
				  condition.put("opera", "oper_between");
				  condition.put("value1", credate);
				  // Appending 23:59:59 to the end bound keeps every record entered during the end
				  // day inside the range.
				  condition.put("value2", new StringBuilder().append(credate2).append(" 23:59:59").toString());
				  cons.add(condition);
				  
				  startidx = "0";
				  pagerownum = "20";
				  requery=false;
				  lastitem_requestmore=false;
				  list1.clear();
				  dsr.clearCondition();
				  // The old conditions are cleared first so that only this dialog's filters apply
				  // to the new first page.
				  dsr.pushConditions(cons);
				  if (beforeQuery()) {
					  queryJob = new QueryTask().execute();
				  }
				}
			    }).setNegativeButton(R.string.cancel, null).create();
		    break;
		default:
		    dialog = super.onCreateDialog(id);
		}
		return dialog;
	    }
	
	
	  public void nextPage(){
		  // Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		  lastitem_requestmore = false;
		  // The next start row is start plus page size: startidx "20" with pagerownum "20" becomes
		  // "40".
		  int nextidx = (new Integer(startidx).intValue()+new Integer(pagerownum).intValue());
			  startidx = String.valueOf(nextidx);
			  
			  if (beforeQuery()) {
				  queryJob = new QueryTask().execute();
			  }
		  }
	  
	    /**
	     * Returns an empty string on success, otherwise the server's error text or the JSON
	     * parser's message. Rows are appended to list1 through addRow rather than replacing it.
	     */
	    public String doQuery() {
		// needpagecount is passed through unchanged. The answer must contain rows, totalpage and
		// totalrows.
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		String s;
		try {
		    // An "error" key anywhere in the answer stops processing before any row is added.
		    for (Iterator<String> it = obj.keys(); it.hasNext();) {
			String key = it.next();
			if ("error".equals(key)) {
			    Object err = obj.get("error");
			    s = err.toString();
			    return s;
			}
		    }
		    
		    
		    JSONArray jsa = obj.getJSONArray("rows");
		    String totalpage = obj.getString("totalpage");
		    // The value is discarded, but getString throws JSONException when the key is missing,
		    // so an answer without totalrows ends in the catch block.
		    obj.getString("totalrows");
		    
		    if (jsa.length() > 0) {
			for (int j = 0; j < jsa.length(); j++) {
			    JSONObject map = jsa.getJSONObject(j);
			    // skip the summary row
			    if(!map.getString("rownum_").equals("汇总合计")){
				    Map<String, String> m = new HashMap<String, String>();
				    SimpleUtils.getJsonValue(sbname, map, m);
				    addRow(list1, m, adapter);
			    }
			}
			// The current page number is startidx / pagerownum + 1. For startidx 20 and page size
			// 20 that is page 2, so with totalpage 3 another page is offered, and with totalpage 2
			// it is not.
			if(  new Integer(totalpage).intValue()>
			(new Integer(startidx).intValue()/new Integer(pagerownum).intValue())+1){
				lastitem_requestmore=true;
			}
			else{
				lastitem_requestmore=false;
			}
		    }else{
		    	lastitem_requestmore=false;
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		    s = e.getMessage();
		    return s;
		}
		return "";
	    }
	
	
	public void download(){
		// With nothing loaded, only a message is shown and no download request is built.
		if(list1.size()==0){
			mTextview.setText("还没有查询到数据，不能下载!");			
		}else{
			StringBuffer sb = new StringBuffer();
			// These columns follow the sbname order without checkimg.
			sb.append("applyid");
			sb.append(",");
			sb.append("batchqty");
			sb.append(",");
			sb.append("jhreason");
			sb.append(",");
			sb.append("cgreason");
			sb.append(",");
			sb.append("memo");
			sb.append(",");
			sb.append("targetrgdate");
			sb.append(",");
			sb.append("targetsadate");
			sb.append(",");
			sb.append("inputdate");
			sb.append(",");
			sb.append("inputmanname");
			sb.append(",");
			sb.append("applymanname");
			sb.append(",");
			sb.append("curlv");
			sb.append(",");
			sb.append("needlv");
			sb.append(",");
			sb.append("finishqty");
			sb.append(",");
			sb.append("unitprice");
			sb.append(",");
			sb.append("busidtlqty");
			sb.append(",");
			sb.append("jhyname");
			sb.append(",");
			sb.append("cgyname");
			sb.append(",");
			sb.append("goodsname,");
			
			
			sb.append("goodstype,");
			sb.append("prodarea,");
			sb.append("goodsopcode,");
			sb.append("goodsunit,");
			
			String columns = sb.toString();
			// Every column is followed by a comma, so the last character is cut to drop the
			// trailing one.
			columns = columns.substring(0, columns.length()-1);

			// dsr turns the module id and column list into a URL, which DownloadFileAsync then
			// fetches.
			String urlstr = dsr.download("FuncOverbatchapplyDownLoad",columns);
			if (beforeQuery()) {
			    downloadJob = new DownloadFileAsync().execute(urlstr);
			}		
		}
	}
	
	
	 /**
	  * Sends one approval request described by a properties map of module id, method name and
	  * positional params, and sets approveresult from the answer. The returned string is shown as
	  * the message of the result dialog.
	  */
	 public class CommitTask extends AsyncTask<Map, String, String> {

			@Override
			protected String doInBackground(Map... params) {
				String string;
				JSONObject ret;
				try {
					// Any failure here, such as a network error, a wrong cast or a missing data,
					// success or retmsg key, is caught below and its message is returned as the
					// text to show.
					ret = (JSONObject) ba.invoke(params[0]);
					for (Iterator<String> it = ret.keys(); it.hasNext();) {
					    String key = it.next();
					    if ("error".equals(key)) {
					    	Object err = ret.get("error");
					    	string = err.toString();
							return string;
						    }
						}

					JSONObject j = (JSONObject) ret.get("data");

					// 获取审批结果
					String result = j.getString("success");
					string = j.getString("retmsg");
					// Success requires the exact string "true"; any other value leaves
					// approveresult false, and retmsg is still shown.
					if("true".equals(result)){
						approveresult = true;
					} else {
						approveresult = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					string = e.getMessage();
					return string;
				}
				return string;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Closes the progress dialog shown in onPreExecute.
				// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
				closeDialog(queryActivity.this, current, DIALOG_COMMIT);
				
				// The OK button calls afterApprove on the live screen only after a successful
				// commit, so a failed one leaves the list as it is.
				new AlertDialog.Builder(current).setTitle("提示").setMessage(result)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(approveresult){
							current.afterApprove();
						}
					}
				}).show();
			}

			// 显示处理进度条
			protected void onPreExecute() {
				super.onPreExecute();
				// Reset before each commit so that a failed request cannot reuse the success flag
				// of an earlier one.
				approveresult = false;
				showDialog(DIALOG_COMMIT);
			}

			// 可以通过publishProgress()方法来显示处理进度
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		}
}
