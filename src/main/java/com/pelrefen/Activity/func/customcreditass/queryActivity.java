/*
 * Shows a paged list of customer credit assessment records fetched through a DataSetRequest. The
 * user can open one record in editActivity, or mark several and submit a batch agree, disagree or
 * stop through BAMethod. Each row is a string map in list1, and its checkimg key doubles as
 * selection state: it is absent outside batch mode and holds the drawable id of the checked or
 * unchecked box while batch mode is on. The query button, footer taps and the search dialog all
 * reset or advance startidx and pagerownum before starting a QueryTask, and doQuery turns each
 * returned page into rows. Batch commits run in CommitTask or CommitStopTask, which show a
 * spinner, report through the static current screen and, on success, call afterApprove to drop the
 * submitted rows.
 */
package com.pelrefen.Activity.func.customcreditass;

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

public class queryActivity extends BaseActivity{

	/**
	 * Dialog id passed to showDialog and closeDialog around each batch commit.
	 */
	public final static int DIALOG_COMMIT = 3;	

	/**
	 * Spinner built in onCreateDialog for DIALOG_COMMIT. It is not cancelable, so the back key
	 * leaves it up until closeDialog removes it when a commit ends.
	 */
	public ProgressDialog mCommitDialog;	
	/**
	 * Server method caller bound to the session id. Every batch commit task sends its property map
	 * through invoke on this object.
	 */
	public BAMethod ba ;
	
	/**
	 * Bar holding the batch buttons. The doBatch button makes it visible and cancelSelectModule
	 * hides it again.
	 */
	public LinearLayout mButtomBar;
	public Button mButtondoBatch;
    public Button mButtonStop;
	public Button mButtonBatchAgree;
	public Button mButtonBatchDisagree;
	public Button mButtonSelectAll;
	public Button mButtonCancel;
	
    /**
     * True while batch mode is on. List taps then toggle a row's mark instead of opening
     * editActivity.
     */
    public boolean multiChoose = false;
    /**
     * Written by the commit tasks on their background thread. It ends true only when the answer
     * had no error key and its data was read, and the result dialog checks it before removing
     * rows.
     */
    public boolean approveresult = false;
    
   
    /** The screen now shown; a commit finishing after the screen was recreated reports to it. */
    static queryActivity current;

    /**
     * Builds the data request and the BAMethod from the session and wires the buttons. It then
     * binds list columns to item views, adds the paging footer and loads the first page of 20 rows
     * when beforeQuery passes and firstCreateFlag is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Recorded before anything else so that commit tasks started from an earlier instance post
    	// their result dialog on this screen.
    	current = this;
        setContentView(R.layout.customcreditass_querylistview);    	
        
		dsr = new DataSetRequest(null,
				"func-customcreditass-grid-3g",
				"query",
				"bms_customer_credit_ass_v", 
				"FuncCustomcreditassFilterNorQuery",
				"",
				"",
				"",
				appstate.getSessionid());
		ba = new BAMethod("com.ebig.wf.CustomCreditUtil", appstate.getSessionid(),ConstSet.base);
        

        mButtomBar = (LinearLayout) findViewById(R.id.ButtomBar);        
        mButtondoBatch = (Button) findViewById(R.id.doBatch);        
        mButtonStop = (Button) findViewById(R.id.batchStop);        
        mButtonBatchAgree = (Button) findViewById(R.id.batchAgree);        
        mButtonBatchDisagree = (Button) findViewById(R.id.batchDisagree);        
        mButtonSelectAll = (Button) findViewById(R.id.selectAll);        
        mButtonCancel = (Button) findViewById(R.id.cancel);        
        mTextview = (TextView)findViewById(R.id.TextView01);
		mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button)findViewById(R.id.ButtonDownload);
		mButtonClose = (Button)findViewById(R.id.ButtonClose);
		// Stop, agree and disagree share one pattern. With nothing marked they show a toast;
		// otherwise they ask for confirmation, build a property map and start a commit task only
		// when the network check passes.
		mButtonStop.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				List rows = getSelectRows(); 
				if (rows.size() == 0) {
					Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
				
				}else{
					AlertDialog.Builder ab = new AlertDialog.Builder(queryActivity.this);
					ab.setTitle("提示");
					ab.setMessage("确定终止?");
					ab.setPositiveButton("确定", new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Rows are gathered again at confirm time. They are the row maps of
							// list1 themselves, checkimg entry included, so that entry goes to the
							// server too.
							List rows = getSelectRows();
							Map properties = new HashMap();
							properties.put("moduleid", "FuncCustomcreditassBatStop");
							properties.put("methodName", "batStop");
							properties.put("callbackRely", "");
							// Stop sends three params: an empty map, the selected rows and the
							// customCredit tag, with no boolean between them.
							List ls = new ArrayList();
							ls.add(new HashMap());
							ls.add(rows);
							ls.add("customCredit");
							properties.put("params", ls);
							if (NetworkUtil.netCheckin(queryActivity.this))
								new CommitStopTask().execute(properties);
						}

					}).setNegativeButton("取消", new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}

					}).show();

				}
			}
		});
		mButtonBatchAgree.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				List rows = getSelectRows(); 
				if (rows.size() == 0) {
					Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
				
				}else{
					AlertDialog.Builder ab = new AlertDialog.Builder(queryActivity.this);
					ab.setTitle("提示");
					ab.setMessage("确定同意?");
					ab.setPositiveButton("确定", new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							List rows = getSelectRows();
							Map properties = new HashMap();
							properties.put("moduleid", "FuncCustomcreditassBatAss");
							properties.put("methodName", "batAss");
							properties.put("callbackRely", "");
							// Agree and disagree both call batAss with four params. The third one,
							// true here and false for disagree, and the moduleid are the only
							// differences between them.
							List ls = new ArrayList();
							ls.add(new HashMap());
							ls.add(rows);
							ls.add(true);
							ls.add("customCredit");
							properties.put("params", ls);
							if (NetworkUtil.netCheckin(queryActivity.this))
								new CommitTask().execute(properties);
						}

					}).setNegativeButton("取消", new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}

					}).show();

				}
			}
		});
		mButtonBatchDisagree.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				List rows = getSelectRows(); 
				if (rows.size() == 0) {
					Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
				
				}else{
					AlertDialog.Builder ab = new AlertDialog.Builder(queryActivity.this);
					ab.setTitle("提示");
					ab.setMessage("确定不同意?");
					ab.setPositiveButton("确定", new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							List rows = getSelectRows();
							Map properties = new HashMap();
							properties.put("moduleid", "FuncCustomcreditassBatNoPass");
							properties.put("methodName", "batAss");
							properties.put("callbackRely", "");
							List ls = new ArrayList();
							ls.add(new HashMap());
							ls.add(rows);
							ls.add(false);
							ls.add("customCredit");
							properties.put("params", ls);
							if (NetworkUtil.netCheckin(queryActivity.this))
								new CommitTask().execute(properties);
						}

					}).setNegativeButton("取消", new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}

					}).show();
				}
				
			
			}
			
			
		});
        
        mButtonSelectAll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectAllItem();
			}
        	
        });
        mButtonCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				cancelSelectModule();
			}
        	
        });
        // Entering batch mode gives every loaded row an unchecked box before the bar appears. Rows
        // loaded after this have no checkimg entry, so they show no box, though a tap still marks
        // them.
        mButtondoBatch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				initBatch();
				mButtomBar.setVisibility(View.VISIBLE);
				multiChoose = true;
				
			}
        	
        });
        
        
        mButtonDownload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				download();
			}
        });
		// Query starts from a clean state: batch mode is left and paging returns to offset 0 with
		// 20 rows per page. The list and the conditions on dsr are cleared, and a QueryTask runs
		// only if beforeQuery allows it.
		mButtonQuery.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//获取查询条件，执行查询
				cancelSelectModule();
		        startidx = "0";
		        pagerownum = "20";
		        requery = false;
		        lastitem_requestmore = false;
		        list1.clear();
		        dsr.clearCondition();
				if (beforeQuery()){
			        queryJob = new QueryTask().execute();
				}
			}
		});
		mButtonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					onBackPressed();
			}
		});

		// 增加ListView
		list1.clear();
		mListview = (ListView) findViewById(R.id.ListView01);

        // sbname and sbid are parallel lists: entry i of a row map is shown in view id i. There
        // are twenty record fields plus checkimg, which feeds the check image view.
        List sbname =new ArrayList(); 
        List sbid = new ArrayList();
      	sbname.add("bmsccassid");
      	sbid.add(R.id.textView_bmsccassid);
      	sbname.add("pinstanceid");
      	sbid.add(R.id.textView_pinstanceid);
      	sbname.add("filtertitle");
      	sbid.add(R.id.textView_filtertitle);
      	sbname.add("ccasstype");
      	sbid.add(R.id.textView_ccasstype);
      	sbname.add("customopcode");
      	sbid.add(R.id.textView_customopcode);
      	sbname.add("customname");
      	sbid.add(R.id.textView_customname);
      	sbname.add("credit");
      	sbid.add(R.id.textView_credit);
      	sbname.add("creditdays");
      	sbid.add(R.id.textView_creditdays);
      	sbname.add("applycredit");
      	sbid.add(R.id.textView_applycredit);
      	sbname.add("applycreditdays");
      	sbid.add(R.id.textView_applycreditdays);
      	sbname.add("memo");
      	sbid.add(R.id.textView_memo);
      	sbname.add("sjzzqkts");
      	sbid.add(R.id.textView_sjzzqkts);
      	sbname.add("mrzzqkts");
      	sbid.add(R.id.textView_mrzzqkts);
      	sbname.add("dqysk");
      	sbid.add(R.id.textView_dqysk);
      	sbname.add("zjhlje");
      	sbid.add(R.id.textView_zjhlje);
      	sbname.add("zjhlrq");
      	sbid.add(R.id.textView_zjhlrq);
      	sbname.add("inputmanid");
      	sbid.add(R.id.textView_inputmanid);
      	sbname.add("inputmanname");
      	sbid.add(R.id.textView_inputmanname);
      	sbname.add("inputdate");
      	sbid.add(R.id.textView_inputdate);
      	sbname.add("custommemo");
      	sbid.add(R.id.textView_custommemo);
      	
      	sbname.add("checkimg"); //选中
      	sbid.add(R.id.checkflag);

        // The adapter needs a String array and an int array, so both lists are converted. The
        // Integer cast holds because only resource ids were added to sbid.
        String[] from = (String[]) sbname.toArray(new String[0]);
        int[] to = new int[sbid.size()];
        for (int i=0; i<sbid.size(); i++){
        	to[i] = (Integer) sbid.get(i);
        }
        adapter = new ExtendSimpleAdapter(this, list1, R.layout.customcreditass_listitem, from, to);
        // The binder blanks the check image for rows without checkimg; every other view keeps the
        // default SimpleAdapter binding.
        adapter.setViewBinder(new CustomViewBinder()); 
        // Single choice lets setItemChecked record which row was opened, so onActivityResult can
        // find it later.
        mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                        // The footer sits after the last data row, so a position equal to
                        // list1.size() is a footer tap. That tap loads the next page only when the
                        // last page's answer set lastitem_requestmore.
                        public void onItemClick(AdapterView<?> parent, View view,
                        		int position, long id) {
                                
                        	//判断是否需要加载下一页
	                        if (position==list1.size()){
	                        	if (lastitem_requestmore){
	                        		nextPage();
	                        	}
	                        }else if(multiChoose){
	                        	//批量处理时单击只做选中标记
	                        	toggleSelectOneRow(position);
	                        }else{
		                        // Outside batch mode a row opens editActivity with its map. Rows
		                        // without bmsccassid, such as the empty summary row doQuery adds,
		                        // do nothing when tapped.
		                        HashMap tmp = list1.get(position);
		                        String bmsccassid = (String)tmp.get("bmsccassid"); 
		                        if (bmsccassid != null){ 
		                        	mListview.setItemChecked(position, true);
		                        	Intent intent= new Intent(queryActivity.this,editActivity.class);										
									Bundle myBundelForName = new Bundle();
									myBundelForName.putSerializable("row", tmp);
									// 传递到editActivity中，打开编辑界面
									intent.putExtras(myBundelForName);
									// Request code 0. A result code of 1 from the editor removes
									// this row in onActivityResult.
									queryActivity.this.startActivityForResult(intent, 0);
	                            }
	                        }
                      }

        });

    	// 增加最后一页
		mListview.addFooterView(footerLayout);
        // The footer was added just before, so it shows as one extra row after the last data row.
        mListview.setAdapter(adapter);	

		startidx = "0";
        pagerownum = "20";
        requery = false;
        lastitem_requestmore = false;
        list1.clear();
        dsr.clearCondition();
		// Both checks are inherited; when either one fails, the screen opens with an empty list
		// until Query is pressed.
		if (beforeQuery() && firstCreateFlag){
	        queryJob = new QueryTask().execute();
		}
    }
        
    // 初始化批量处理扭
    public void initBatch(){
		// Stores the unchecked drawable id as a string in every loaded row. The button counters
		// are left unchanged.
		for (int i =0;i < list1.size();++i){
			HashMap<String,String> m = list1.get(i);
			m.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));
			list1.set(i, m);			
		}
		adapter.notifyDataSetChanged();
    }
    
    // 选中某行，如果已经是选中状态，则变成非选中状态。
    protected void toggleSelectOneRow(int position){
    	// Three states: no entry and unchecked both become checked, and checked becomes unchecked.
    	// SimpleAdapter treats the string as a drawable resource id for the image view.
    	HashMap<String,String> tmp = list1.get(position);
    	String checkimg = tmp.get("checkimg");
    	Integer imgid = checkimg == null ? null : new Integer(checkimg);
    	if (imgid == null) 
    		tmp.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
    	else if (imgid.intValue() == R.drawable.btn_check_on_normal)
    		tmp.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));
    	else 
    		tmp.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
    	
    	list1.set(position, tmp);
    	adapter.notifyDataSetChanged();
    	// The counters are recounted over the whole list rather than adjusted by one.
    	calcSelected();
    }
    
    // 选中所有项目
    protected void selectAllItem(){
    	// Every row is marked, including empty summary rows, so the counters show list1.size().
    	for (int i =0;i < list1.size();++i){
			HashMap<String,String> m = list1.get(i);
			m.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
			list1.set(i, m);			
		}
		adapter.notifyDataSetChanged();
		mButtonBatchAgree.setText("同意(" + String.valueOf(list1.size()) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(list1.size()) + ")");
		mButtonStop.setText("终止(" + String.valueOf(list1.size()) + ")");
    }
    
    // 所有项变为未选中
    protected void cancelSelectModule(){
    	// Removing checkimg, rather than storing the unchecked id, makes CustomViewBinder hide the
    	// boxes. The method also ends batch mode and zeroes the counters.
    	for (int i =0;i < list1.size();++i){
			HashMap<String,String> m = list1.get(i);
			m.remove("checkimg");
			list1.set(i, m);			
		}
    	adapter.notifyDataSetChanged();
    	mButtomBar.setVisibility(View.GONE);
        multiChoose = false;
		mButtonBatchAgree.setText("同意(" + String.valueOf(0) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(0) + ")");
		mButtonStop.setText("终止(" + String.valueOf(0) + ")");
    }
    
    // 计算一共有多少行被选中，并更新按扭的文字提示。
    protected void calcSelected(){
    	// Counts rows whose checkimg parses to the checked drawable id; absent and unchecked
    	// entries are skipped. Example: three rows, one checked, one unchecked and one with no
    	// entry, give 1 on all three buttons.
    	int ret = 0;
    	for (int i =0;i < list1.size();++i){
			HashMap<String,String> m = list1.get(i);
			String checkimg = m.get("checkimg");
			Integer imgid = checkimg == null ? null : new Integer(checkimg);
	    	if (imgid != null && imgid.intValue() == R.drawable.btn_check_on_normal)
	    		ret = ret +1;
		}
		mButtonBatchAgree.setText("同意(" + String.valueOf(ret) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(ret) + ")");
		mButtonStop.setText("终止(" + String.valueOf(ret) + ")");
    }
    
    // 返回被选中的行
    protected List getSelectRows(){
    	// Collects the checked row maps in list order. An empty result makes the batch buttons
    	// show a toast instead of a confirmation.
    	List ls = new ArrayList();
    	for (int i =0;i < list1.size();++i){
			HashMap<String,String> m = list1.get(i);
			String checkimg = m.get("checkimg");
			Integer imgid = checkimg == null ? null : new Integer(checkimg);
	    	if (imgid != null && imgid.intValue() == R.drawable.btn_check_on_normal){
	    		ls.add(m);
	    	}
		}
		return ls;
    }
    
    // 批量审核完成后调整界面
    protected void afterApprove(){ 
        //从list1中删除被审核的项目    	
    	ArrayList<HashMap<String, String>> newlist = new ArrayList<HashMap<String, String>>();
    	// Keeps unchecked or unmarked rows and refills list1 in place, so the adapter built on
    	// list1 sees the change. Example: A checked, B unchecked and C checked leave only B. Batch
    	// mode and the bar stay on.
    	for (int i =0;i < list1.size();++i){
			HashMap<String,String> m = list1.get(i);
			String checkimg = m.get("checkimg");
			Integer imgid = checkimg == null ? null : new Integer(checkimg);
	    	if (imgid == null || imgid.intValue() != R.drawable.btn_check_on_normal){
	    		newlist.add(m);
	    	}
		}	
    	list1.clear();
    	list1.addAll(newlist);
    	//重新绘制
        adapter.notifyDataSetChanged();    
		mButtonBatchAgree.setText("同意(" + String.valueOf(0) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(0) + ")");
		mButtonStop.setText("终止(" + String.valueOf(0) + ")");
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog alertDialog;
		switch (id) {
		// The spinner is created on the first showDialog with this id.
		case DIALOG_COMMIT:
			mCommitDialog = new ProgressDialog(this);
			mCommitDialog.setMessage("正在提交数据...");
			mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCommitDialog.setCancelable(false);
			mCommitDialog.show();
			return mCommitDialog;
		
		// The search dialog is a scrolling column of two text fields and two date pickers, both
		// pickers starting at today's date.
		case DIALOG_SEARCH:
			ScrollView scrollview = new ScrollView(this);
			final EditText input = new EditText(this);
			final EditText input2 = new EditText(this);
			TextView mTv1 = new TextView(this);
			TextView mTv2 = new TextView(this);
			final DatePicker dstart = new DatePicker(this);
			final DatePicker dend = new DatePicker(this);
			Calendar c = Calendar.getInstance();
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
			new DatePicker.OnDateChangedListener(){
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth)
				{
				}
			});
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
			new DatePicker.OnDateChangedListener(){
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth)
				{
				}
			});
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setText(R.string.enddate);
			mTv1.setTextColor(Color.WHITE);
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
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.str_search)
					.setView(scrollview).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ArrayList<HashMap> cons = new ArrayList<HashMap>(); 
									String value = input.getText().toString();
									// A non-empty first field adds a clike condition on
									// bmsccassid; empty text adds no condition.
									if (value != null && !"".equals(value)){ 
										cons.add(MakeupConditions.clike("bmsccassid",value)); 
									} 
									// DatePicker months are zero-based, hence the +1. Month and
									// day are not zero-padded.
									String credate =  dstart.getYear() + "-" + 
									                  (dstart.getMonth()+1) + "-" + 
									                  dstart.getDayOfMonth();
									String credate2 =  dend.getYear() + "-" + 
							                  (dend.getMonth()+1) + "-" + 
							                  dend.getDayOfMonth();
									HashMap condition = new HashMap();
									condition.put("fieldName", "credate");  
									condition.put("opera", "oper_between");  
									condition.put("value1", credate);  
									// The end bound gets the last second of the day, so records
									// created on the end date itself fall inside the between
									// condition.
									condition.put("value2", credate2+" 23:59:59");  
									cons.add(condition); 
									
									
									// The search repeats the Query reset, then pushes these
									// conditions onto dsr before the first page is fetched.
									startidx = "0"; 
									pagerownum = "20"; 
									requery = false; 
									lastitem_requestmore = false; 
									list1.clear(); 
									dsr.clearCondition(); 
									dsr.pushConditions(cons); 
									if (beforeQuery()){ 
									queryJob = new QueryTask().execute(); 
								   } 
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
			break;
		default:
			alertDialog = super.onCreateDialog(id);
		}
		return alertDialog;
	}
    
    
    /**
     * Moves the offset forward one page: startidx 0 with pagerownum 20 becomes 20, and the next
     * QueryTask fetches rows from there.
     */
    public void nextPage(){
        // Set again by this page's answer; a tap on the footer meanwhile starts nothing.
        lastitem_requestmore = false;
      	int nextidx = new Integer(startidx).intValue() + new Integer(pagerownum).intValue();
        startidx = String.valueOf(nextidx);
        if (beforeQuery()){
            queryJob = new QueryTask().execute();
        }
    }
    	   
  //进行查询过程数据集的处理
  	@Override
  	public String doQuery(){
  		//获取查询条件，执行查询
  		String errinfo = "";
  		// Fetches the page at startidx with pagerownum rows. The method returns an empty string on
  		// success and an error or notice text otherwise.
  		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
  		
  		try {
  			// Any error key ends the parse and its value is returned as the message. Rows are read
  			// only when no such key exists.
  			Iterator<String> it = obj.keys();
  			while (it.hasNext()) {
  				String key = it.next();
  				if ("error".equals(key)) {
  					errinfo = obj.get("error").toString();
  					return errinfo;
  				}
  			}
  			// getJSONArray and getString throw JSONException when a key is missing, and the catch
  			// turns that into the returned message.
  			JSONArray jsa = obj.getJSONArray("rows");
  			String totalpage = obj.getString("totalpage");
  			String totalrows = obj.getString("totalrows");
  			
            if (jsa.length() > 0) {
                for (int j = 0; j < jsa.length(); j++) {
	                JSONObject map = jsa.getJSONObject(j); // 遍历 jsonarray 数组，把每一个对象转成 json  
	                // 得到每个key多对用的value  
	                Map<String,String> m = new HashMap<String,String>();	                
	                // 汇总合计行不取字段，以空行加入列表
	                if (!map.getString("rownum_").equals("汇总合计")){
	                     
	                	// Every field is read with getString, so a row lacking any one of them
	                	// stops the loop with an exception. Rows already added stay in list1.
	                	String bmsccassid = map.getString("bmsccassid");
	                	m.put("bmsccassid",bmsccassid); 
	                	String pinstanceid = map.getString("pinstanceid");
	                	m.put("pinstanceid",pinstanceid); 
	                	String filtertitle = map.getString("filtertitle");
	                	m.put("filtertitle",filtertitle); 
	                	String ccasstype = map.getString("ccasstype");
	                	m.put("ccasstype",ccasstype); 
	                	String customopcode = map.getString("customopcode");
	                	m.put("customopcode",customopcode); 
	                	String customname = map.getString("customname");
	                	m.put("customname",customname); 
	                	String credit = map.getString("credit");
	                	m.put("credit",credit); 
	                	String creditdays = map.getString("creditdays");
	                	m.put("creditdays",creditdays); 
	                	String applycredit = map.getString("applycredit");
	                	m.put("applycredit",applycredit); 
	                	String applycreditdays = map.getString("applycreditdays");
	                	m.put("applycreditdays",applycreditdays); 
	                	String memo = map.getString("memo");
	                	m.put("memo",memo); 
	                	String sjzzqkts = map.getString("sjzzqkts");
	                	m.put("sjzzqkts",sjzzqkts); 
	                	String mrzzqkts = map.getString("mrzzqkts");
	                	m.put("mrzzqkts",mrzzqkts); 
	                	String dqysk = map.getString("dqysk");
	                	m.put("dqysk",dqysk); 
	                	String zjhlje = map.getString("zjhlje");
	                	m.put("zjhlje",zjhlje); 
	                	String zjhlrq = map.getString("zjhlrq");
	                	m.put("zjhlrq",zjhlrq); 
	                	String inputmanid = map.getString("inputmanid");
	                	m.put("inputmanid",inputmanid); 
	                	String inputmanname = map.getString("inputmanname");
	                	m.put("inputmanname",inputmanname); 
	                	String inputdate = map.getString("inputdate");
	                	m.put("inputdate",inputdate); 
	                	String custommemo = map.getString("custommemo");
	                	m.put("custommemo",custommemo); 
                	
	                	// obeattributeid and checkman are shown in no list view, but they travel
	                	// in the row map to editActivity and to batch submits.
	                	String obeattributeid = map.getString("obeattributeid");
	                	m.put("obeattributeid",obeattributeid);
	                	String checkman = map.getString("checkman");
	                	m.put("checkman",checkman);
			            
	                }
	                
	                // A summary row reaches this call as an empty map.
	                addRow(list1, m, adapter);

                }
                
                // The current page number is startidx / pagerownum + 1, and more pages exist when
                // totalpage exceeds it. Example: startidx 20 with pagerownum 20 is page 2, so a
                // totalpage of 3 sets the flag and a totalpage of 2 clears it.
                if (new Integer(totalpage).intValue() >(new Integer(startidx).intValue()/new Integer(pagerownum).intValue()+1)){ 
	                lastitem_requestmore = true; 
	           } else 
	                lastitem_requestmore = false; 

                return "";
            } else {
                //如果一条相关的内容都没有找到
                return "没有查找到相关信息";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
  	}
    

  	public void download(){
  		// Download needs at least one loaded row; otherwise the status text says so and nothing is
  		// requested.
  		if (list1.size() == 0)
  			mTextview.setText("还没有查询到数据，不能下载!");
		else{
			// Builds the comma-separated column list in the same order as the list binding. The
			// trailing comma is cut off before the call.
			StringBuffer sb = new StringBuffer();
			sb.append("bmsccassid");
			sb.append(",");
			sb.append("pinstanceid");
			sb.append(",");
			sb.append("filtertitle");
			sb.append(",");
			sb.append("ccasstype");
			sb.append(",");
			sb.append("customopcode");
			sb.append(",");
			sb.append("customname");
			sb.append(",");
			sb.append("credit");
			sb.append(",");
			sb.append("creditdays");
			sb.append(",");
			sb.append("applycredit");
			sb.append(",");
			sb.append("applycreditdays");
			sb.append(",");
			sb.append("memo");
			sb.append(",");
			sb.append("sjzzqkts");
			sb.append(",");
			sb.append("mrzzqkts");
			sb.append(",");
			sb.append("dqysk");
			sb.append(",");
			sb.append("zjhlje");
			sb.append(",");
			sb.append("zjhlrq");
			sb.append(",");
			sb.append("inputmanid");
			sb.append(",");
			sb.append("inputmanname");
			sb.append(",");
			sb.append("inputdate");
			sb.append(",");
			sb.append("custommemo");
			sb.append(",");
			// The string returned by dsr.download is handed to DownloadFileAsync, which starts
			// only if beforeQuery allows it.
			String urlstr = dsr.download("FuncCustomcreditassDownLoad",sb.toString().substring(0, sb.length()-1));
	        if (beforeQuery()){
	        	downloadJob = new DownloadFileAsync().execute(urlstr);
	        }
		}
  	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 is handled. It removes the row opened from this list, found through
        // the checked position set when the row was tapped.
        switch (resultCode) {
           case 1: {
            // 从列表中移除当前选中的行
            if (mListview.getChoiceMode()==ListView.CHOICE_MODE_SINGLE){
            	 int pos = mListview.getCheckedItemPosition(); 
            	 list1.remove(pos);
            	 adapter.notifyDataSetChanged();
            	}

              break;
           }
        }
        super.onActivityResult(requestCode, resultCode, data);
     }
   
	/**
	 * Runs the stop call off the main thread and returns the data value whole as the message.
	 */
	class CommitStopTask extends AsyncTask<Map, String, String> {

		@Override
		protected String doInBackground(Map... params) {
			String errorinfo = "";

			try {
				// The invoke result is cast to JSONObject. Any exception, a failed cast included,
				// gives its message and leaves approveresult false.
				JSONObject obj = (JSONObject) ba.invoke(params[0]);
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String key = it.next();
					if ("error".equals(key)) {
						errorinfo = obj.get("error").toString();
						approveresult = false;
						return errorinfo;
					}
				}
				String result = (String) obj.get("data");
				approveresult = true;
				return result;
			} catch (Exception e) {
				approveresult = false;
				errorinfo = e.getMessage();
				e.printStackTrace();
			}

			return errorinfo;
		}

		/**
		 * The dialog is built on current, the screen now shown, and afterApprove also runs on
		 * current. approveresult, however, is read from the instance that started the task.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			closeDialog(queryActivity.this, current, DIALOG_COMMIT);
			
			new AlertDialog.Builder(current)
					.setTitle("提示").setMessage(result)
					.setPositiveButton("确定", new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (approveresult)
								current.afterApprove();
						}

					}).show();
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is shown on the starting instance, and closeDialog later receives both
			// that instance and current.
			queryActivity.this.showDialog(DIALOG_COMMIT);
		}

		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * Runs the agree and disagree calls. Example: data "1|done" yields "done". Data with no bar
	 * throws inside the try, so approveresult is set back to false and the dialog shows the
	 * exception message.
	 */
	class CommitTask extends AsyncTask<Map, String, String> {

		@Override
		protected String doInBackground(Map... params) {
			String errorinfo = "";

			try {
				JSONObject obj = (JSONObject) ba.invoke(params[0]);
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String key = it.next();
					if ("error".equals(key)) {
						errorinfo = obj.get("error").toString();
						approveresult = false;
						return errorinfo;
					}
				}
				// data 形如 "x|提示信息"，取第二段作为提示
				String[] ret = ((String) obj.get("data")).split("\\|");
				approveresult = true;
				return ret[1];
			} catch (Exception e) {
				approveresult = false;
				errorinfo = e.getMessage();
				e.printStackTrace();
			}

			return errorinfo;
		}

		/**
		 * Reports the same way as CommitStopTask: the spinner closes, the message appears on
		 * current, and rows are removed only on success.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			closeDialog(queryActivity.this, current, DIALOG_COMMIT);
			
			new AlertDialog.Builder(current)
					.setTitle("提示").setMessage(result)
					.setPositiveButton("确定", new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (approveresult)
								current.afterApprove();
						}

					}).show();
		}

		protected void onPreExecute() {
			super.onPreExecute();
			queryActivity.this.showDialog(DIALOG_COMMIT);
		}

		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}	
	
	
	// 没有选中标记的行清空图标
	protected class CustomViewBinder implements SimpleAdapter.ViewBinder{
		
		/**
		 * Returning true tells SimpleAdapter the view is handled. A null value means the row has
		 * no checkimg, so the image is cleared rather than keeping a box from a reused item view.
		 */
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			if( (view instanceof ImageView) && data ==null){
				((ImageView)view).setImageBitmap(null);
				return true;
			}else
				return false;
		}
		
	}
	
}
