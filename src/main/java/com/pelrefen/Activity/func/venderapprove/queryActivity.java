/*
 * Shows a paged list of vendor approval records, lets the user open one record in editActivity,
 * and lets the user approve or reject several records at once. Queries reset the inherited paging
 * fields (startidx, pagerownum, lastitem_requestmore), clear list1 and the conditions on dsr, and
 * then start a QueryTask; doQuery reads each page of 20 rows into list1. In batch mode each row
 * map holds a "checkimg" key with a drawable id as a string, and every selection method reads or
 * writes that key. A confirmed batch action hands a parameter map to CommitTask, which calls ba in
 * the background. On success the OK button of the result dialog calls afterApprove, which drops
 * the checked rows from list1.
 */
package com.pelrefen.Activity.func.venderapprove;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.MakeupConditions;
import com.pelrefen.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields used below, such as list1, adapter, dsr, startidx, pagerownum, lastitem_requestmore,
 * footerLayout and the query and download buttons, are not declared here, so they come from
 * BaseActivity.
 */
public class queryActivity extends BaseActivity {
	/**
	 * The id used by onPreExecute with showDialog, by onCreateDialog to build the spinner, and by
	 * onPostExecute to close it.
	 */
	public static final int DIALOG_COMMIT = 3;
	/**
	 * Built and shown inside onCreateDialog for DIALOG_COMMIT; it cannot be cancelled, so it stays
	 * up until onPostExecute closes it.
	 */
	public ProgressDialog mCommitDialog;
	/**
	 * Created in onCreate with the current session id; only CommitTask calls it, and always on the
	 * background thread.
	 */
	public BAMethod ba;
	
	/**
	 * Holds the batch buttons; the doBatch button makes it visible and cancelSelectModule sets it
	 * to GONE.
	 */
	public LinearLayout mButtomBar;
	public Button mButtondoBatch;
	public Button mButtonBatchAgree;
	public Button mButtonBatchDisagree;
	public Button mButtonSelectAll;
	public Button mButtonCancel;
	
	/**
	 * When true, a row tap toggles that row's check image instead of opening the editor.
	 */
	public boolean multiChoose = false;//设置为多选模式
	/**
	 * Written by CommitTask.doInBackground and read on the UI thread when the user presses OK on
	 * the result dialog; onPreExecute sets it to false before each commit.
	 */
	public boolean approveresult = false;//审批结果

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static queryActivity current;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.venderapprove_querylistview);
		
		String store = null;
		String gridcode = "func-venderapprove-grid-3g";
		String queryType = "query";
		String dataSource = "dw_vender_ass_v_query";
		String querymoduleid = "FuncVenderapproveNorQuery";
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		// The grid, data source and module ids are fixed for this screen, and only the conditions
		// change between queries; every query path calls clearCondition before running.
		dsr = new DataSetRequest(store,gridcode,queryType,dataSource,querymoduleid,sumfieldnames,stagetype,stageid,appstate.getSessionid());
		//初始化business agency
	    ba = new BAMethod("com.ebig.wf.FirstManagerApproveUtil",
	    					appstate.getSessionid(),
	    					ConstSet.base);
		
		//find views
        mTextview = (TextView) findViewById(R.id.TextView01);
        mButtondoBatch = (Button)findViewById(R.id.doBatch);
        mButtonBatchAgree =  (Button)findViewById(R.id.batchAgree);
        mButtonBatchDisagree = (Button)findViewById(R.id.batchDisagree);
        mButtonSelectAll = (Button)findViewById(R.id.selectAll);
        mButtonCancel = (Button)findViewById(R.id.cancel);
        mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
        mButtonDownload = (Button)findViewById(R.id.ButtonDownload);
        mButtonClose = (Button)findViewById(R.id.ButtonClose);
        mButtomBar = (LinearLayout)findViewById(R.id.ButtomBar);
        //add button listeners
        mButtonBatchAgree.setOnClickListener(new View.OnClickListener(){
	        // An empty selection only shows a toast. Otherwise a confirmation dialog opens, and
	        // the selected rows are read again when the user confirms.
	        public void onClick(View view) {
	        		List rows = getSelectRows();
	        		if(rows.size() == 0) {
	        			Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
	        		} else {
		        		AlertDialog dialog =
		                new AlertDialog.Builder(queryActivity.this)
		                    .setTitle("提示")
		                    .setMessage("确定同意?")
		                    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
		                        public void onClick(DialogInterface dialog, int which) {
		                            //用户点击确定后，启动异步线程用指定的参数提交用户请求。
		                        	List rows = getSelectRows();
		                        	// The params list is positional: index 0 holds an empty map,
		                        	// index 1 the approve flag, index 2 the selected row maps and
		                        	// index 3 the stage type. The disagree handler builds the same
		                        	// list except for its moduleid and a false flag at index 1.
		                        	Map properties = new HashMap();
		                        	properties.put("moduleid", "FuncVenderapprovebatchAgree");
		                        	properties.put("methodName", "batchCheckByMan");
		                        	properties.put("callbackRely", "");
		                        	
		                     		List ls = new ArrayList();
		                    		ls.add(new HashMap());///////////checkedParams
		                    		ls.add(true);///////////approve or disapprove
		                    		ls.add(rows);////////////rows
		                    		ls.add("DwVenderassmgr");////////stageType
		                    		
		                    		// CommitTask starts only when NetworkUtil.netCheckin returns
		                    		// true; otherwise the dialog closes and nothing is sent.
		                    		properties.put("params", ls);
		                    		
		                    		if(NetworkUtil.netCheckin(queryActivity.this))
		                    			new CommitTask().execute(properties);
		                        }
		                     })
		                    .setNegativeButton("取消",new DialogInterface.OnClickListener(){
		                        public void onClick(DialogInterface dialog, int which) {
		                        }
		                    })
		                    .show();
	        		}
	        }
	    });
        mButtonBatchDisagree.setOnClickListener(new View.OnClickListener(){
	        // Same flow as the agree button, but the request carries false as the approve flag.
	        public void onClick(View view) {
	        		List rows = getSelectRows();
	        		if(rows.size() == 0) {
	        			Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
	        		} else {
		        		AlertDialog dialog =
		                new AlertDialog.Builder(queryActivity.this)
		                    .setTitle("提示")
		                    .setMessage("确定不同意?")
		                    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
		                        public void onClick(DialogInterface dialog, int which) {
		                            //用户点击确定后，启动异步线程用指定的参数提交用户请求。
		                        	List rows = getSelectRows();
		                        	Map properties = new HashMap();
		                        	properties.put("moduleid", "FuncVenderapprovebatchDisagree");
		                        	properties.put("methodName", "batchCheckByMan");
		                        	properties.put("callbackRely", "");
		                        	
		                     		List ls = new ArrayList();
		                    		ls.add(new HashMap());///////////checkedParams
		                    		ls.add(false);///////////approve or disapprove
		                    		ls.add(rows);////////////rows
		                    		ls.add("DwVenderassmgr");////////stageType
		                    		
		                    		properties.put("params", ls);
		                    		
		                    		if(NetworkUtil.netCheckin(queryActivity.this))
		                    			new CommitTask().execute(properties);
		                        }
		                     })
		                    .setNegativeButton("取消",new DialogInterface.OnClickListener(){
		                        public void onClick(DialogInterface dialog, int which) {
		                        }
		                    })
		                    .show();
	        		}
	        }
	    });
        
        mButtonSelectAll.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View view) {
	        		selectAllItem();
	        }
	    });
        mButtonCancel.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View view) {
	        		cancelSelectModule();
	        }
	    });
        mButtondoBatch.setOnClickListener(new View.OnClickListener(){
	        // initBatch first gives every row the unchecked image, so all rows show an empty box
	        // when the bar appears.
	        public void onClick(View view) {
	        		initBatch();
	        		mButtomBar.setVisibility(View.VISIBLE);
	        		multiChoose = true;
	        }
	    });

        mButtonDownload.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View view) {
	        		//执行下载任务
	        		download();
	        }
	    });
		
        mButtonQuery.setOnClickListener(new View.OnClickListener(){
	        // Leaves batch mode, goes back to the first page of 20 rows and clears both list1 and
	        // the conditions, so this button drops any filter set in the search dialog.
	        public void onClick(View view) {
	        		//发出查询数据指令
	        		cancelSelectModule();
					// The paging values are kept as strings and parsed with Integer wherever
					// arithmetic is needed.
					startidx = "0";
					pagerownum = "20";
					requery = false;
					lastitem_requestmore = false;
					
					list1.clear();
					
					dsr.clearCondition();
					if(beforeQuery())
						queryJob = new QueryTask().execute();	
	        }
	    });
        //退出按扭的动作句柄
        mButtonClose.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View view) {
	        		//关闭当前画面,返回上一步操作
	        		onBackPressed();
	        }
	    });
        
        //初始化数据视图
		list1.clear();
		// list1 is cleared before the adapter is built on it, so the list starts empty until the
		// first query fills it.
		mListview  = (ListView)findViewById(R.id.ListView01);
		// sbname and sbid run in parallel: the map key at index i is bound to the view id at index
		// i. A new column needs an entry in both lists, plus matching code in doQuery and
		// download.
		List sbname = new ArrayList();
		List  sbid = new ArrayList();
		sbname.add("uvenderassid");
		sbid.add(R.id.textView_uvenderassid);
		
		sbname.add("vendername");
		sbid.add(R.id.textView_vendername);
		
		sbname.add("vname2");
		sbid.add(R.id.textView_vname2);
		
		sbname.add("inputman");
		sbid.add(R.id.textView_inputman);
		
		sbname.add("ywperson");
		sbid.add(R.id.textView_ywperson);
		
		sbname.add("finishflag");
		sbid.add(R.id.textView_finishflag);
		
		sbname.add("nextstep");
		sbid.add(R.id.textView_nextstep);
		
		sbname.add("addedflag");
		sbid.add(R.id.textView_addedflag);
		
		sbname.add("credate");
		sbid.add(R.id.textView_credate);
		
		sbname.add("asstype");
		sbid.add(R.id.textView_asstype);
		
		sbname.add("assid");
		sbid.add(R.id.textView_assid);
		
		sbname.add("stageid");
		sbid.add(R.id.textView_stageid);
		
		//checked imageview
		sbname.add("checkimg");
		// The check image view reads the "checkimg" drawable id string; rows without that key
		// reach CustomViewBinder with null data.
		sbid.add(R.id.checkflag);
		
		String[] from = (String[]) sbname.toArray(new String[0]);
		// SimpleAdapter needs an int[] rather than a List of Integer, so the ids are unboxed one
		// by one.
		int[] to = new int[sbid.size()];
		for ( int i = 0; i < sbid.size(); i++) 
			to[i] = (Integer)sbid.get(i);
		
		adapter = new ExtendSimpleAdapter(this, list1,R.layout.venderapprove_listitem, 
				from, to);
		//set the view binder
		adapter.setViewBinder(new CustomViewBinder());
		
		// Single-choice mode is what lets onActivityResult find the opened row through
		// getCheckedItemPosition.
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE); //listView单选
		//create the listener
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	     	public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
	     		// The footer comes after all the rows, so its position equals list1.size(). A tap
	     		// on it asks for another page only when the last page answered that more pages
	     		// exist.
	     		if(position == list1.size()) {
	     			//点击“请求更多记录”操作
	     			if(lastitem_requestmore) {
						nextPage();
					}
	     		} else {
	     			if(multiChoose) {
	     				toggleSelectOneRow(position); 
	     			} else {  //view动作
	     				// Rows without an assid open nothing; doQuery leaves the map empty for a
	     				// total line.
	     				HashMap tmp = (HashMap)list1.get(position);
	     				String assid = (String)tmp.get("assid");
	     				if(assid != null) {
	     					// Marking the row checked lets result code 1 from the editor remove
	     					// this same row.
	     					mListview.setItemChecked(position,true);
	     					Intent intent = new Intent(queryActivity.this,editActivity.class);
	     					Bundle myBundelForName = new Bundle();
	     					myBundelForName.putSerializable("row", tmp);
	     					intent.putExtras(myBundelForName);
	     					// Request code 0 carries no meaning, because onActivityResult only
	     					// switches on the result code.
	     					startActivityForResult(intent, 0);
	     				}
	     			}
	     		}
			}
		});
		// The footer is added before setAdapter because ListView requires that order on older
		// Android versions.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
		
		//set properties
		//第一步：查询主表列表数据
		startidx = "0";
		pagerownum = "20";
		requery = false;
		lastitem_requestmore = false;
		
		list1.clear();
		
		dsr.clearCondition();
		// The first query on create runs only when both beforeQuery and firstCreateFlag allow it.
		if(beforeQuery() && firstCreateFlag)
			queryJob = new QueryTask().execute();	
    }

    
	/**
	 * Sets every row to the unchecked image and replaces any checked state, but leaves the button
	 * counters as they were.
	 */
	public void initBatch() {
		
	     for(int i = 0; i < list1.size(); i++) {
	    	 HashMap<String,String> m = list1.get(i);
	    	 m.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));	    	 
	    	 list1.set(i, m);
	     }
	     adapter.notifyDataSetChanged();
	     
	}

	/**
	 * With no "checkimg", the row becomes checked; a checked row becomes unchecked and an
	 * unchecked row becomes checked. Example: a row with no key goes to on, and a second tap sets
	 * it to off. The counters are then recounted.
	 */
	protected void toggleSelectOneRow(int position) {
        //先取当前位置如果没有这个字段，则添加，
        HashMap<String,String> tmp = list1.get(position);
        String checkimg = tmp.get("checkimg");
        // The value is always a drawable id that this class wrote with String.valueOf, so it
        // parses back to the same int.
        Integer imgid = (checkimg == null) ? null : new Integer(checkimg);
        if(imgid == null) {
        	imgid = R.drawable.btn_check_on_normal;
        	tmp.put("checkimg", String.valueOf(imgid));
        } else {
        	if(imgid == R.drawable.btn_check_on_normal)
        		imgid = R.drawable.btn_check_off_normal;
        	else
        		imgid = R.drawable.btn_check_on_normal;
        	tmp.put("checkimg", String.valueOf(imgid));
        }
        
	    //重新将HashMap拷贝到原始List中
	    list1.set(position, tmp);
	    //刷新视图
	    adapter.notifyDataSetChanged();
	    //按扭计数
	    calcSelected();
	}


	/**
	 * Every row is now checked, so the counters show list1.size() directly without calling
	 * calcSelected.
	 */
	protected void selectAllItem() {
		//将所有行设为勾选状态
		//然后刷新
		//刷新视图
	    for(int i = 0; i < list1.size(); i++) {
	    	 HashMap<String,String> m = list1.get(i);
	    	 m.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));	    	 
	    	 list1.set(i, m);
	    }
	    adapter.notifyDataSetChanged();
	    mButtonBatchAgree.setText("同意(" + String.valueOf(list1.size()) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(list1.size()) + ")");
	}


	/**
	 * Removing the key, rather than setting it to unchecked, makes CustomViewBinder clear the
	 * image, so no box shows outside batch mode.
	 */
	protected void cancelSelectModule() {
		//清除所有行的勾选状态
		//然后刷新
		//刷新视图
	    for(int i = 0; i < list1.size(); i++) {
	    	 HashMap<String,String> m = list1.get(i);
	    	 m.remove("checkimg");	    	 
	    	 list1.set(i, m);
	    }
	    adapter.notifyDataSetChanged();
	    mButtonBatchAgree.setText("同意(0)");
		mButtonBatchDisagree.setText("不同意(0)");
		
		mButtomBar.setVisibility(View.GONE);
		multiChoose = false;
	}

	
	/**
	 * Counts only the rows whose "checkimg" is the checked drawable; missing keys and unchecked
	 * ids are skipped. Both buttons show the same count.
	 */
	protected void calcSelected() {
		//计数
		int ret = 0;
		for(int i = 0; i < list1.size(); i++) {
			//当前单元被选择
			HashMap<String,String> m = list1.get(i);
			String checkimg = m.get("checkimg");
			Integer imgid = (checkimg == null) ? null : new Integer(checkimg);
			if( imgid != null) {
				if(imgid == R.drawable.btn_check_on_normal)
				ret++;	
			}
        }
		//set data for the text
		mButtonBatchAgree.setText("同意(" + String.valueOf(ret) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(ret) + ")");
	}

	/**
	 * Returns the row maps themselves, in list order. CommitTask sends these maps as the rows
	 * parameter, and an empty result makes the buttons show a toast.
	 */
	protected List getSelectRows() {
		List ls = new ArrayList();
		for(int i = 0; i < list1.size(); i++) {
				//当前单元被选择
				HashMap<String,String> m = list1.get(i);
				String checkimg = m.get("checkimg");
				Integer imgid = (checkimg == null) ? null : new Integer(checkimg);
				if( imgid != null) {
					if(imgid == R.drawable.btn_check_on_normal){
						//是选择行，计入结果集ls
						ls.add(m);	
					}
				}
         }
		return ls;		
	}
	
	
	
	/**
	 * Keeps every row that is not checked, in its original order. Example: of 5 rows with 2
	 * checked, 3 remain. Batch mode and the bar stay as they were.
	 */
	protected void afterApprove() {
		ArrayList<HashMap<String,String>> newlist = new ArrayList<HashMap<String,String>>();
		for(int i = 0; i < list1.size(); i++) {
			//当前单元被选择
			HashMap<String,String> m = list1.get(i);
			String checkimg = m.get("checkimg");
			Integer imgid = (checkimg == null) ? null : new Integer(checkimg);
			if( imgid == null || imgid != R.drawable.btn_check_on_normal) {
				newlist.add(m);
			}
        }
		
		// list1 is refilled in place instead of being replaced, because the adapter was built on
		// this same list object.
		list1.clear();
		list1.addAll(newlist);
		adapter.notifyDataSetChanged();
		mButtonBatchAgree.setText("同意(0)");
		mButtonBatchDisagree.setText("不同意(0)");
	}


	@Override  
	protected Dialog onCreateDialog(int id) {
		final EditText input;
		final EditText input2;
		final DatePicker dstart;
		final DatePicker dend;
		switch (id) {
		case DIALOG_COMMIT:
			mCommitDialog = new ProgressDialog(this);
			mCommitDialog.setMessage("正在提交数据...");
			mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCommitDialog.setCancelable(false);
			mCommitDialog.show();
			return mCommitDialog;
			
		// DIALOG_SEARCH is inherited.
		case DIALOG_SEARCH://查询条件输入框
			//创建一个弹出的DialogView
			final ScrollView scrollview = new ScrollView(this);   
			input = new EditText(this);
			input2 = new EditText(this);
			
			TextView mTv1 = new TextView(this);
			TextView mTv2 = new TextView(this);

			dstart = new DatePicker(this);
			dend = new DatePicker(this);
			
			// Both pickers start at the device's current date.
			Calendar c = Calendar.getInstance();
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
	                new DatePicker.OnDateChangedListener() {
	                    public void onDateChanged(DatePicker view, int year,
	                            int monthOfYear, int dayOfMonth) {
	                    }
	               });
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
	                new DatePicker.OnDateChangedListener() {
	                    public void onDateChanged(DatePicker view, int year,
	                            int monthOfYear, int dayOfMonth) {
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
			
			//将输入布局添加到ScrollView当中
			scrollview.addView(ll);
			
			Dialog dialog = new AlertDialog.Builder(this)
	           .setTitle(R.string.str_search)
	           .setView(scrollview)	
	           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
	                        // A like condition on uvenderassid is added only when the first field
	                        // is not empty. The date range from the two pickers is always added,
	                        // and the second field is read nowhere.
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	String value;
						        ArrayList<HashMap> cons = new ArrayList<HashMap>();
						        value = input.getText().toString();
						        if(value != null && !"".equals(value)){
					        		cons.add(MakeupConditions.clike("uvenderassid", value));
					        	} 
						        
						        // DatePicker months count from 0, hence the +1. Month index 2 with
						        // day 5 gives year-3-5, with no zero padding.
						        String credate = dstart.getYear() + "-" +    (dstart.getMonth()+1) + "-" + dstart.getDayOfMonth();
				        		String credate2 = dend.getYear() + "-" + (dend.getMonth()+1) + "-" + dend.getDayOfMonth();
				        		HashMap condition = new HashMap();
				        		condition.put("fieldName","credate");
				        		condition.put("opera", "oper_between");           //操作符
				        		//取开始日期到结束日期当天结束的数据
				        		condition.put("value1",credate);
				        		condition.put("value2",credate2 + " 23:59:59");	
				        		cons.add(condition);			
						        
						        //第一步：查询主表列表数据
							    startidx = "0";
							    pagerownum = "20";
							    requery = false;
							    lastitem_requestmore = false;
							    
							    list1.clear();
							    dsr.clearCondition();
							    // The old conditions are cleared first, so only this dialog's
							    // conditions apply to the new query and to later pages.
							    dsr.pushConditions(cons);
							    if(beforeQuery())
							    	queryJob = new QueryTask().execute();	
	                        }
	                       })
	                       .setNegativeButton(R.string.cancel, null)
	                       .create();
	           return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	

	//next page 
	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// Example: startidx "20" and pagerownum "20" give a new startidx of "40".
		int nextidx = new Integer(startidx).intValue() + new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if(beforeQuery()) 
			queryJob = new QueryTask().execute();	
	}
	
	@Override
	public String doQuery() {
		JSONObject rows = dsr.requestData(startidx,pagerownum,needpagecount);
		String retmsg = "";
		try {
            //test the returned json object 
			//first test errors
        	Iterator it = rows.keys();
			// Any "error" key ends the call with its text before any row is read.
			while(it.hasNext()) {
			    	String key = (String)it.next();
					if("error".equals(key)) {
						retmsg = rows.get(key).toString();
						return retmsg;
					}
			} 
			//second add the page flag
			JSONArray jsa = rows.getJSONArray("rows");
			//test the returned pageoption object 
			String totalpage = rows.getString("totalpage");
			String totalrows = rows.getString("totalrows");
			
	        if(jsa.length() > 0 ) {
	        	//add to list data
	        	JSONObject map;
	        	for(int j = 0; j < jsa.length() ; j++) {
	        		//put it into the list
	        		map = jsa.getJSONObject(j);
	        		Map<String,String> m = new HashMap<String, String>();
	        		//parse json
	        		if(!map.getString("rownum_").equals("汇总合计")) {
	        			String uvenderassid  = map.getString("uvenderassid");
	        			m.put("uvenderassid", uvenderassid);
	        		
	        			String vendername  = map.getString("vendername");
	        			m.put("vendername", vendername);
	        			
	        			String vname2  = map.getString("vname2");
	        			m.put("vname2", vname2);
	        			
	        			String inputman  = map.getString("inputman");
	        			m.put("inputman", inputman);
	        			
	        			String ywperson  = map.getString("ywperson");
	        			m.put("ywperson", ywperson);
	        			
	        			String finishflag  = map.getString("finishflag");
	        			m.put("finishflag", finishflag);
	        			
	        			String nextstep  = map.getString("nextstep");
	        			m.put("nextstep", nextstep);
	        			
	        			String addedflag  = map.getString("addedflag");
	        			m.put("addedflag", addedflag);
	        			
	        			String credate  = map.getString("credate");
	        			m.put("credate", credate);
	        			
	        			String asstype  = map.getString("asstype");
	        			m.put("asstype", asstype);
	        			
	        			String assid  = map.getString("assid");
	        			m.put("assid", assid);
	        			
	        			String stageid  = map.getString("stageid");
	        			m.put("stageid", stageid);
	        		}
	        		addRow(list1, m, adapter);
	        	}
	        	// The page number counts from 1. Example: startidx 40 and pagerownum 20 give
	        	// 40/20+1 = 3; if totalpage is 5, more pages remain.
	        	int nowpages = (new Integer(startidx).intValue())/(new Integer(pagerownum).intValue()) + 1;
	        	if(new Integer(totalpage).intValue() > nowpages) {
	        		lastitem_requestmore = true;
	        	} else {
	        		lastitem_requestmore = false;
	        	}
	        } else {
	        	// An empty page leaves lastitem_requestmore as it was, and every caller has
	        	// already set it to false.
	        	retmsg = "没有查找到相关信息";
	        }
		} catch (JSONException e) {
			// The exception message becomes the return value, so the caller sees a message instead
			// of an empty success string.
			e.printStackTrace();
			retmsg = e.getMessage();
		}
		return retmsg;
	}
	//download the queried data
	public void  download() {
		// Without loaded rows, only the status text changes and nothing is requested.
		if(list1.size() == 0) {
			 mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			// The column names match the keys read in doQuery, in the same order. Each name is
			// followed by a comma, so the last comma has to be removed.
			StringBuffer sb = new StringBuffer();
			sb.append("uvenderassid");
	          sb.append(",");
	          
	          sb.append("vendername");
	          sb.append(",");
	          
	          sb.append("vname2");
	          sb.append(",");
	          
	          sb.append("inputman");
	          sb.append(",");
	          
	          sb.append("ywperson");
	          sb.append(",");
	          
	          sb.append("finishflag");
	          sb.append(",");
	          
	          sb.append("nextstep");
	          sb.append(",");
	          
	          sb.append("addedflag");
	          sb.append(",");
	          
	          sb.append("credate");
	          sb.append(",");
	          
	          sb.append("asstype");
	          sb.append(",");
	          
	          sb.append("assid");
	          sb.append(",");
	          
	          sb.append("stageid");
	          sb.append(",");
	          
	     	  //download module
	     	  String urlstr  = dsr.download("FuncVenderapproveDownLoad",sb.toString().substring(0,sb.length() - 1));
	     	  // The download task starts only when beforeQuery allows it, the same gate the
	     	  // queries use.
	     	  if(beforeQuery())
	     	      downloadJob = new DownloadFileAsync().execute(urlstr);
		}
	}
	 
    //Create a new class to extent view binder
    protected class CustomViewBinder implements SimpleAdapter.ViewBinder {

        //Override setViewValue() method
        //That method should return true if the suppiled data
        //was bound to the view and false otherwise   
        public boolean setViewValue(View view, Object data, 
            String textRepresentation)
        {
            	    if(view instanceof ImageView && data == null)
                    {
                        ImageView imageView = (ImageView)view;
                        imageView.setImageBitmap(null);
                        //Return true means we has bound the data to the view
                        return true;
                    } else {
                    	//not process the same data
                    	return false;
                    }
        }      
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked; the request code and the returned Intent are not used.
		switch(resultCode) {
		case RESULT_OK:
		break;
		case RESULT_CANCELED:
		//返回的值不做处理
		break;
		
		// Code 1 removes the row that was marked checked when it was opened, so the list matches
		// the data without a new query.
		case 1:
			
			//删除数据后需要更新选择行的状态
			if(mListview.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
				int pos = mListview.getCheckedItemPosition();
				list1.remove(pos);
				adapter.notifyDataSetChanged();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);	
	}
	
	
	
	//提交审批异步线程
	class CommitTask extends AsyncTask<Map, String, String> {
		@Override
		protected String doInBackground(Map... params) {
			String retmsg = "";
			try {
				// Any exception, including a failed cast of the reply, ends in the catch, and its
				// message becomes the result.
				JSONObject obj = (JSONObject) ba.invoke(params[0]);
                //test the returned json object 
				//first test errors
	        	Iterator it = obj.keys();
	        	while(it.hasNext()) {
						String key = (String)it.next();
						if("error".equals(key)) {
							Object err = obj.get(key);
							retmsg = err.toString();
							return retmsg;
                  	}
	        	} 
	        	// The reply must hold a "data" object. Its "success" text decides the outcome, and
	        	// its "result" text is added to the success message.
	        	JSONObject j = (JSONObject)obj.get("data");
	        	String result = j.getString("success");
	        	String msg = j.getString("result");
	        	if("true".equals(result)) {
	        		approveresult = true;
	        		return "审批成功!" + msg;
	        	} else {
	        		approveresult = false;
	        		return "审批失败!";
	        	}
	        		
			} catch (Exception e) {
				e.printStackTrace();
				retmsg = e.getMessage();
			}
			return retmsg;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// This pairs with showDialog(DIALOG_COMMIT) in onPreExecute. Both run on the UI
			// thread, so the spinner is shown before the request and closed before the result
			// dialog opens.
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			closeDialog(queryActivity.this, current, DIALOG_COMMIT);
			
			// The dialog is built on current, so it attaches to the screen now shown even if the
			// task's own activity was recreated.
			AlertDialog dialog =
	         new AlertDialog.Builder(current)
	             .setTitle("提示")
	             .setMessage(result)
	             .setPositiveButton("确定", new DialogInterface.OnClickListener(){
	                 public void onClick(DialogInterface dialog, int which) {
	                 	// Rows are removed only after a successful commit, when the user presses
	                 	// OK.
	                 	if(approveresult)
	                 		current.afterApprove();///////处理List数据的删除显示
	                 }//用户点击确定执行的代码
	              })
	             .show();
			
			
		}
	
		@Override
		protected void onPreExecute() {
			// update the UIView to inform user - execute task now
			//create a progress dialog
			super.onPreExecute();
			// Reset before each commit, so a success from an earlier request cannot remove rows
			// after a failed one.
			approveresult = false;
			// Opens the spinner through onCreateDialog, case DIALOG_COMMIT.
			showDialog(DIALOG_COMMIT);
		}
	
		@Override
		protected void onProgressUpdate(String... values) {
			// Nothing in this class calls publishProgress, so this method only passes the call on
			// to the superclass.
			super.onProgressUpdate(values);
		}
	}
}
