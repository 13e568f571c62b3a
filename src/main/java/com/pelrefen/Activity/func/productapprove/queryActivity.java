/*
 * Shows a paged list of product records awaiting approval, loaded from a server dataset, and lets
 * the user approve or reject chosen rows in one batch call. onCreate builds the dataset request,
 * the remote method caller and the list adapter, then starts the first page query. doQuery appends
 * each page's JSON rows to list1, and a footer tap calls nextPage to fetch more. Batch selection
 * lives in each row map's "checkimg" key, which holds a drawable id as a string;
 * toggleSelectOneRow, calcSelected, getSelectRows and afterApprove all compare it with the "on"
 * drawable id. The agree and disagree buttons confirm, build a call description map and run
 * CommitTask, which shows a spinner, invokes the server off the UI thread and, on success, removes
 * the selected rows.
 */
package com.pelrefen.Activity.func.productapprove;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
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
 * Paged approval list screen; list1, adapter, dsr, the paging fields and the query tasks come from
 * BaseActivity.
 */
public class queryActivity extends BaseActivity {
	/**
	 * True while the batch bar is shown; it makes a row tap toggle selection instead of opening
	 * the editor. doBatch sets it and cancelSelectModule clears it.
	 */
	public boolean multiChoose=false;
	/**
	 * Written by CommitTask in the background and read in the result dialog's OK handler to decide
	 * whether the selected rows are dropped; onPreExecute resets it for each commit.
	 */
	public boolean approveresult=false;
	
	
	/**
	 * Enters batch mode; mButtomBar holds the batch agree, disagree, select-all and cancel buttons
	 * and is hidden again by cancelSelectModule.
	 */
	public Button mButtondoBatch;
	public LinearLayout mButtomBar;
	
	public Button mButtonBatchAgree;
	public Button mButtonBatchDisagree;
	public Button mButtonSelectAll;
	public Button mButtonCancel;
	
    /** The screen now shown; a commit finishing after the screen was recreated reports to it. */
    static queryActivity current;

    @Override protected void onCreate( Bundle savedInstanceState )
    {
       super.onCreate( savedInstanceState );
       current = this;
       this.setContentView (R.layout.productapprove_querylistview);
       
       String store = null;       
       String gridcode = "func-productapprove-grid-3g";
	   String queryType="query";
	   String dataSource="dw_product_ass_v_query";
	   String querymoduleid="FuncProductapproveNorQuery"; 
	   
	   String sumfieldnames="";//字段汇总
	   String stagetype="";//搜索级别
	   String stageid="";//搜索关联对象
	  
	   // The dataset request used by every page query, search and download; its conditions are
	   // cleared and refilled before each new query.
	   dsr = new DataSetRequest(
			   store,gridcode,queryType,
			   dataSource, querymoduleid,sumfieldnames, 
			   stagetype,stageid, 
			   appstate.getSessionid());
	   
	   // The remote caller used only by CommitTask; the string names a server class and is passed
	   // as is.
	   ba = new BAMethod("com.ebig.wf.FirstManagerApproveUtil", appstate.getSessionid(), ConstSet.base);
       
	   
       //初始化控件
       mTextview = (TextView)findViewById(R.id.TextView01);
       mButtondoBatch = (Button)findViewById(R.id.doBatch);
       mButtonBatchAgree = (Button)findViewById(R.id.batchAgree);
       mButtonBatchDisagree = (Button)findViewById(R.id.batchDisagree);
       mButtonSelectAll = (Button)findViewById(R.id.selectAll);
       mButtonCancel = (Button)findViewById(R.id.cancel);
       
       mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
       mButtonDownload = (Button)findViewById(R.id.ButtonDownload);
       mButtonClose = (Button)findViewById(R.id.ButtonClose);
       mButtomBar=(LinearLayout)findViewById(R.id.ButtomBar);
       
       
       //add for batch events
       mButtonBatchAgree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected a toast is shown and no confirmation dialog opens.
				List<Map> rows = getSelectRows();
				
				if (rows.size() == 0) {
					Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
					return;
				}

				new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("确定同意?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The selection is read again when OK is pressed. The list holds
								// the same map objects as list1, so the server receives whole
								// rows, including display-only keys such as checkimg.
								List<Map> rows = getSelectRows();
								
								// Call description for ba.invoke: module id, server method name,
								// an empty callbackRely, and positional params of an empty map,
								// the agree flag true, the selected rows and the string
								// "DwProductassmgr".
								Map properties = new HashMap();
								properties.put("moduleid", "FuncProductapprovebatchAgree");
								properties.put("methodName", "batchCheckByMan");
								properties.put("callbackRely", "");
								List ls = new ArrayList();
								ls.add(new HashMap());
								ls.add(true);
								ls.add(rows);
								ls.add("DwProductassmgr");
								properties.put("params", ls);

								// If the network check fails, nothing is sent; the confirmation
								// dialog has already closed.
								if (NetworkUtil.netCheckin(queryActivity.this))
									new CommitTask().execute(properties);

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
       
       
     //add for batch events
       mButtonBatchDisagree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Map> rows = getSelectRows();
				
				if (rows.size() == 0) {
					Toast.makeText(queryActivity.this, "请选择记录", Toast.LENGTH_SHORT).show();
					return;
				}

				new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("确定不同意?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								List<Map> rows = getSelectRows();
								
								Map properties = new HashMap();
								properties.put("moduleid", "FuncProductapprovebatchDisagree");
								properties.put("methodName", "batchCheckByMan");
								properties.put("callbackRely", "");
								List ls = new ArrayList();
								ls.add(new HashMap());
								// The flag false is the only params difference from the agree
								// path, apart from the module id.
								ls.add(false);
								ls.add(rows);
								ls.add("DwProductassmgr");
								properties.put("params", ls);

								if (NetworkUtil.netCheckin(queryActivity.this))
									new CommitTask().execute(properties);

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
       
       
       mButtonSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					    
					    selectAllItem();
					    
			}
       }); 
       
       mButtonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				cancelSelectModule();
				
			        
				}
       }); 
       
       mButtondoBatch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					     // Every row gets the "off" image before the bar appears, so each one
					     // shows an empty check box; the button counts keep whatever value they
					     // had before.
					     initBatch();
					     mButtomBar.setVisibility(View.VISIBLE);
					     multiChoose=true;
					    
			}
       });
       
       
       mButtonDownload.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    				download();
    		}
    	});
       
       mButtonQuery.setOnClickListener(new OnClickListener() {
   			@Override
   			public void onClick(View v) {
   				
   				// Leaves batch mode, resets to the first page of 20 and clears both rows and
   				// conditions, so this button always queries without the search dialog's filters.
   				cancelSelectModule();
   			    startidx = "0";
   			    pagerownum = "20";
   			    requery = false;
   				lastitem_requestmore = false;
   				list1.clear();
   				dsr.clearCondition();
   					if (beforeQuery()) {
   						queryJob = new QueryTask().execute();
   					}
   			}
   			});
       
       
       mButtonClose.setOnClickListener(new OnClickListener() {
   		@Override
   		public void onClick(View v) {
   			onBackPressed();
   		}
   		});
       
       
       
       //初始列表
	   list1.clear();
	   mListview = (ListView)findViewById( R.id.ListView01 );
       
	   // Parallel lists: the map key at each index is bound to the view id at the same index;
	   // "checkimg" feeds the checkflag image with a drawable id string.
	   List<String> sbname = new ArrayList<String>();
       List<Integer> sbid = new ArrayList<Integer>();
       
       sbname.add( "uproductassid" );
       sbid.add( R.id.textView_uproductassid );
       sbname.add( "pname" );
       sbid.add( R.id.textView_pname );
       sbname.add( "punit" );
       sbid.add( R.id.textView_punit );
       sbname.add( "ptype" );
       sbid.add( R.id.textView_ptype );
       sbname.add( "factoryname" );
       sbid.add( R.id.textView_factoryname );
       sbname.add( "inputman" );
       sbid.add( R.id.textView_inputman );
       sbname.add( "credate" );
       sbid.add( R.id.textView_credate );
       sbname.add( "nextstep" );
       sbid.add( R.id.textView_nextstep );
       sbname.add( "checkimg" );
       sbid.add( R.id.checkflag );
     
       String[] sbnamearray=sbname.toArray(new String[0]);
	   int[] sbidarray=new int[sbid.size()];
	   for(int i=0;i<sbid.size();i++){
		   sbidarray[i]=sbid.get(i);
	   }
	 
       adapter = new ExtendSimpleAdapter(
    		   this,
    		   list1,
               R.layout.productapprove_listitem, 
               sbnamearray,
               sbidarray );
		
       // Rows without a checkimg value pass null to the binder, which blanks the check image
       // outside batch mode.
       adapter.setViewBinder(new CustomViewBinder());
		
       // Single choice mode lets onActivityResult find the row tapped before the editor opened,
       // through getCheckedItemPosition.
       mListview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
       mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The footer is added after the data rows, so position list1.size() is the footer;
				// it loads the next page only while lastitem_requestmore is set.
				if(position==list1.size()){
					if(lastitem_requestmore){
						nextPage();
					}
				}else{
					if (multiChoose)  
						toggleSelectOneRow(position);
					else{
			            HashMap<String,String> tmp= list1.get( position );
			            	                                        
			            // Summary rows are stored as empty maps and have no assid, so tapping one
			            // opens nothing.
			            String assid = tmp.get("assid"); 
			            if(assid!=null){
			            	// Marking the row checked is what lets a result code of 1 from the
			            	// editor remove this exact row.
			            	mListview.setItemChecked(position,true);
			            	
			            	Intent intent = new Intent(queryActivity.this,editActivity.class);  
			            	Bundle myBundelForName = new Bundle();  
						    myBundelForName.putSerializable("row",tmp);  
							intent.putExtras(myBundelForName);
							queryActivity.this.startActivityForResult(intent, 0);			        			            
			            }
					}	
				}
			}
		});
       
       //将footerview添加在列表的最后
       mListview.addFooterView(footerLayout);
   
       mListview.setAdapter(adapter);
       
       
       // Same first-page reset as the query button; the initial load also needs firstCreateFlag
       // from the base class.
       startidx="0";
	   pagerownum="20";
	   requery=false;
	   lastitem_requestmore=false;
	   list1.clear();
	    
	   dsr.clearCondition();
	   if (beforeQuery()&&firstCreateFlag) 
	   {
			queryJob = new QueryTask().execute(); 
	   }
   }
   
   /**
    * Sets every row to the "off" drawable id so the binder shows an unchecked box on each row.
    */
   public void initBatch(){
	   for(int i=0;i<list1.size();i++){
		   HashMap<String,String>  m=list1.get(i);
		   m.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));
		   list1.set(i,m);
	   }
	   adapter.notifyDataSetChanged();
   }
   
   /**
    * Cycles one row: a missing value becomes "on", "on" becomes "off", and any other value becomes
    * "on". For example, a row inited to "off" turns "on", and calcSelected then recounts.
    */
   protected void toggleSelectOneRow(int position){
		//切换此记录的选中状态
        HashMap<String,String> tmp= list1.get( position );
        String checkimg = tmp.get("checkimg");
        // Values written by this class are String.valueOf of drawable ids, so they parse back to
        // the same int.
        Integer imgid = checkimg == null ? null : new Integer(checkimg);
        
        if(imgid==null)
        	tmp.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
        else if(imgid ==R.drawable.btn_check_on_normal)
        	tmp.put("checkimg",String.valueOf(R.drawable.btn_check_off_normal));
        else
        	tmp.put("checkimg",String.valueOf(R.drawable.btn_check_on_normal));
        
        list1.set(position, tmp);
        adapter.notifyDataSetChanged();
        
        //更新批量统计数字
        calcSelected();
	} 
   
   
   /**
    * Each row is now "on", so the label count is simply list1.size(), the same number calcSelected
    * would return.
    */
   protected void selectAllItem(){
	   for(int i=0;i<list1.size();i++){
		   HashMap<String,String>  m=list1.get(i);
		   m.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
		   list1.set(i,m);
	   }
	   adapter.notifyDataSetChanged();
	   mButtonBatchAgree.setText("同意("+String.valueOf(list1.size())+")");
	   mButtonBatchDisagree.setText("不同意("+String.valueOf(list1.size())+")");
   }
   
   /**
    * Removing the key, rather than setting it to "off", makes the binder blank the image so no
    * check box shows; then the counts, the bar and batch mode are all reset.
    */
   protected void cancelSelectModule(){
	   for(int i=0;i<list1.size();i++){
		   HashMap<String,String>  m=list1.get(i);
		   m.remove("checkimg");
		   list1.set(i,m);
	   }
	   adapter.notifyDataSetChanged();
	   mButtonBatchAgree.setText("同意(0)");
	   mButtonBatchDisagree.setText("不同意(0)");
	   mButtomBar.setVisibility(View.GONE);
	   multiChoose=false;
   }
   
  /**
   * Counts rows whose value equals the "on" id; missing and "off" values are skipped. For example,
   * rows of on, off and missing give "同意(1)" and "不同意(1)".
   */
  protected void calcSelected(){
	  int ret=0;
	  for(int i=0;i<list1.size();i++){
		  HashMap<String,String>  m=list1.get(i);
		  String checkimg = m.get("checkimg");
		  Integer imgid = checkimg == null ? null : new Integer(checkimg);
	      
	      if(imgid!=null&&imgid==R.drawable.btn_check_on_normal)
	      {
	    	  ret++;
	      }
	  }
	  
	  mButtonBatchAgree.setText("同意("+String.valueOf(ret)+")");
	  mButtonBatchDisagree.setText("不同意("+String.valueOf(ret)+")");
	  return ;
   }
   
  /**
   * Returns the live row maps from list1 in list order, or an empty list when none is on; callers
   * treat it as List<Map>.
   */
  protected List getSelectRows(){
	  List ls = new ArrayList();
	  for(int i=0;i<list1.size();i++){
		  HashMap<String,String>  m=list1.get(i);
		  String checkimg = m.get("checkimg");
		  Integer imgid = checkimg == null ? null : new Integer(checkimg);
	      
	      if(imgid!=null&&imgid==R.drawable.btn_check_on_normal)
	      {
	    	  ls.add(m);
	      }
	  }
	  
	  return ls;
  }
  
  /**
   * Keeps each row whose value is missing or not "on". For example, 5 rows with 2 on leave 3.
   * Copying them back into list1, rather than replacing it, keeps the adapter bound to the same
   * list. Batch mode stays on.
   */
  protected void afterApprove(){
	  //移除所有选中行
	  ArrayList<HashMap<String,String>> newlist=new ArrayList<HashMap<String,String>>();
	  for(int i=0;i<list1.size();i++){
		  HashMap<String,String>  m=list1.get(i);
		  String checkimg = m.get("checkimg");
		  Integer imgid = checkimg == null ? null : new Integer(checkimg);
	      
	      if(imgid==null||imgid!=R.drawable.btn_check_on_normal)
	      {
	    	 newlist.add(m);
	      }
	  }
	  
	  list1.clear();
	  list1.addAll(newlist);

	  adapter.notifyDataSetChanged();
	  mButtonBatchAgree.setText("同意(0)");
	  mButtonBatchDisagree.setText("不同意(0)");
  }
  
  /**
   * Used as a case label beside DIALOG_SEARCH, so the two must differ or the switch would not
   * compile.
   */
  public static final int DIALOG_COMMIT=3;
  public ProgressDialog mCommitDialog;
  /**
   * Managed dialog factory: showDialog calls this once per id and reuses the result until
   * removeDialog. It builds the search form or the commit spinner, and other ids go to the base
   * class.
   */
  protected Dialog onCreateDialog(int id)
  {
      Dialog dialog=null;
	  
      switch(id)
      {
        case DIALOG_SEARCH: //query
        	
    		// Search form: two text fields, then start and end date pickers, stacked in a scroll
    		// view.
    		ScrollView  scrollview =new ScrollView(this);//用以显示对话框
    		
    		final EditText  input = new EditText(this);//创建一个文本输入框
    		final EditText  input2 = new EditText(this);//创建一个文本输入框
    		
    		TextView mTv1 = new TextView(this);
    		TextView mTv2=new TextView(this);
    		
    		final DatePicker dstart=new DatePicker(this);
    		final DatePicker dend=new DatePicker(this);
    		
    		 Calendar c = Calendar.getInstance();
	        // Both pickers start at today's date; their listeners do nothing, because the values
	        // are read only when OK is pressed.
	        dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), new DatePicker.OnDateChangedListener(){
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
				}});
	        dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), new DatePicker.OnDateChangedListener(){
				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
				}});
	        
    		
    		mTv1.setText(R.string.startdate);
    		mTv1.setTextColor(Color.WHITE);
    		
    		mTv2.setText(R.string.enddate);
    		mTv2.setTextColor(Color.WHITE);
    		
    		input.setHint("");
    		input2.setHint("");
    		  
    		LinearLayout ll=new LinearLayout(this);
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
					                       
		    					               // The uproductassid filter is added only for
		    					               // non-empty input, while the credate range condition
		    					               // is always added.
		    					               ArrayList<HashMap> cons=new ArrayList<HashMap>();
		    					               String value = input.getText().toString();
		    					              
		    					               if(value!=null&&!"".equals(value)){
		    					            	   cons.add(MakeupConditions.clike("uproductassid", value));
		    					               }
		    					               
		    					               
		    					               HashMap condition =new HashMap();
		    					               
		    					               // DatePicker months are zero-based, hence the +1;
		    					               // month index 0 and day 5 become "1" and "5", joined
		    					               // with hyphens and no zero padding.
		    					               String str1=""+dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
		    					               String str2=""+dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth();
		    					               
		    					               condition.put("fieldName", "credate");   
		    					               condition.put("opera", "oper_between");
		    					               condition.put("value1", str1);
		    					               // The end bound carries the time 23:59:59 so that
		    					               // records from the whole end day fall inside the
		    					               // range; the start bound has no time part.
		    					               condition.put("value2", str2+" 23:59:59");
		    					               
		    					               
		    					               cons.add(condition);
		    					               
		    					               
		    					               // Restarts at the first page; clearCondition runs
		    					               // before pushConditions so only this dialog's
		    					               // conditions apply.
		    					               startidx="0";
		    							       pagerownum="20";
		    							       requery=false;
		    								   lastitem_requestmore=false;
		    								   list1.clear();
		    								    
		    							       dsr.clearCondition();
		    							       dsr.pushConditions(cons); 
		    							       if (beforeQuery()) 
		    							       {
		    										  queryJob = new QueryTask().execute(); 
		    							       }
					                   }
					               })
					               .setNegativeButton(R.string.cancel, null)
					               .create();
    		           								   
    		break; 
    		
     //add for  approve
           case DIALOG_COMMIT:
		 // The dialog is not cancelable, so it stays up until onPostExecute dismisses it with the
		 // same id.
		 this.mCommitDialog = new ProgressDialog(queryActivity.this);
		 this.mCommitDialog.setMessage("正在提交数据...");
		 this.mCommitDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		 this.mCommitDialog.setCancelable(false);
		 this.mCommitDialog.show();
		 return this.mCommitDialog;
		 
        // Ids not handled here, including any the base class defines, are built by BaseActivity.
        default:
           dialog=super.onCreateDialog(id);
           break;
	  
       }
       return dialog;
 }
  
   public void nextPage(){
    		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
    		lastitem_requestmore = false;
    		
    		// Paging values are kept as strings; from startidx "0" with pagerownum "20" this gives
    		// "20", then "40".
    		int nextidx=new Integer(startidx).intValue()+new Integer(pagerownum).intValue();
    		startidx=String.valueOf(nextidx);
    		
    		if(beforeQuery())
    			queryJob = new QueryTask().execute(); 
    	}
    	
   /**
    * Requests one page and appends its rows to list1 through addRow without clearing, so callers
    * clear list1 before the first page. It returns "" on success, the server's "error" text, a
    * not-found message for an empty page, or the JSONException message.
    */
   public String doQuery() {
	   
	   		JSONObject obj = dsr.requestData(
	   			startidx,
	   			pagerownum,
	   			needpagecount
	   		);
	   		
	   		
	   		String exception=null;
	   		
	   		try{
	   			
	   			// Any "error" key in the response ends the parse with its text before rows are
	   			// read.
	   			Iterator<String> keys=obj.keys();
	   			while(keys.hasNext()){
	   				String key=keys.next();
	   				if("error".equals(key)){
	   					exception=obj.get(key).toString();
	   					return exception;
	   				}
	   				
	   			}
	   		    
	   			
		   		JSONArray jsa = obj.getJSONArray("rows");
			 	String totalpage=obj.getString("totalpage");
			 	// The value is not kept, but getString still throws JSONException when the key is
			 	// absent, so such a response ends in the catch.
			 	obj.getString("totalrows");
			 	if(jsa.length()>0){
		        	for (int i = 0; i < jsa.length(); i++) {
		                JSONObject map = jsa.getJSONObject(i);
		                
		                Map<String,String> m = new HashMap<String, String>();
		                
		                // Rows whose rownum_ is "汇总合计" are still added, but as empty maps.
		                if (! map.getString("rownum_").equals("汇总合计"))
		                {
		                    
		                    // Each getString throws when its key is missing, so one incomplete row
		                    // stops the page with that message after earlier rows were already
		                    // added.
		                    String uproductassid = map.getString("uproductassid");
		                    m.put("uproductassid", uproductassid);
		                    
		                    String pname = map.getString("pname");
		                    m.put("pname", pname);
		                    
		                    String punit = map.getString("punit");
		                    m.put("punit", punit);
		                    
		                    String ptype= map.getString("ptype");
		                    m.put("ptype", ptype);
		                    
		                    String pprodarea= map.getString("pprodarea");
		                    m.put("pprodarea", pprodarea);
		                    
		                    String factoryname = map.getString("factoryname");
		                    m.put("factoryname", factoryname);
		                    
		                    String inputman= map.getString("inputman");
		                    m.put("inputman", inputman);
		                    
		                    String supplyername=map.getString("supplyername");
		                    m.put("supplyername", supplyername);
		                    
		                    String finishflag= map.getString("finishflag");
		                    m.put("finishflag", finishflag);
		                    
		                    String nextstep= map.getString("nextstep");
		                    m.put("nextstep", nextstep);
		                    
		                    String addedflag= map.getString("addedflag");
		                    m.put("addedflag", addedflag);
		                    
		                    String credate=map.getString("credate");
		                    m.put("credate", credate);
		                    
		                    
		                    //关联对象
		                    String assid = map.getString("assid");
		                    m.put("assid", assid);
		                    
		                    String asstype = map.getString("asstype");
		                    m.put("asstype", asstype);
		                    
		                    String stageid = map.getString("stageid");
		                    m.put("stageid", stageid);

		                }
		                
		                //将记录加入到list中
		                addRow(list1, m, adapter);
		                
		            }
		        	
		        	// The current page number is startidx/pagerownum + 1. For example, startidx 20
		        	// and pagerownum 20 give page 2; totalpage 3 then sets the flag, while
		        	// totalpage 2 clears it.
		        	if(new Integer(totalpage).intValue()>(new Integer(startidx).intValue()/new Integer(pagerownum).intValue()+1))
		        		lastitem_requestmore=true;
		        	else
		        		lastitem_requestmore=false;
		        	
		        	 return "";
			 	}else{
			 		//空的一个数据集
			 		exception="没有查找到相关信息";
			 		return exception;
			 	}
		        
	   		} catch (JSONException e) {
	            exception = e.getMessage();
				e.printStackTrace();
			}
	   		
	   		return exception;
	   		
	}
   

   	/**
   	 * Refuses while no rows are loaded, then asks dsr for a download URL for the listed fields and
   	 * fetches it in the background if beforeQuery allows.
   	 */
   	public void download(){
   		
   		if(list1.size()==0){
   			mTextview.setText("还没有查询到数据，不能下载!");
   			return ;
   		}
   		
   		
   		StringBuffer sb=new StringBuffer();
   		sb.append("uproductassid");
   		
   		sb.append(",");
        sb.append("pname");
        
        sb.append(",");
        sb.append("punit");
        
        sb.append(",");
        sb.append("ptype");
        
        sb.append(",");
        sb.append("pprodarea");
        
        sb.append(",");
        sb.append("factoryname");
        
        sb.append(",");
        sb.append("inputman");
    
        sb.append(",");
        sb.append("supplyername");
    
        sb.append(",");
        sb.append("finishflag");
    
        sb.append(",");
        sb.append("nextstep");
    
        sb.append(",");
        sb.append("addedflag");
   
        sb.append(",");
        sb.append("credate");
   		
        sb.append(",");
	   			   
   		// The trailing comma is cut off, so "a,b," becomes "a,b".
   		String urlstr=dsr.download("FuncProductapproveDownLoad",sb.toString().substring(0, sb.length()-1));
   		
		if(beforeQuery())
			downloadJob =new DownloadFileAsync().execute(new String[]{urlstr}); 	
   	}

   	
   
	   /**
	    * Result code 1 from editActivity removes the row that was marked checked when the editor
	    * was opened; other codes leave the list unchanged.
	    */
	   @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			switch(resultCode){
				
				
				case 1 :{
					if(mListview.getChoiceMode()==AbsListView.CHOICE_MODE_SINGLE)
					{
						int pos=mListview.getCheckedItemPosition();
						list1.remove(pos);
						adapter.notifyDataSetChanged();				
					}
					break;
				}
					
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	   
	   
	   
	   /**
	    * Runs the batch approval call off the UI thread, between a spinner shown in onPreExecute
	    * and a result dialog in onPostExecute.
	    */
	   class CommitTask extends AsyncTask<Map, String, String> {
			@Override
			protected String doInBackground(Map... params) {
				String exception=null;
				
				try {
					// Outcomes: the text of an "error" key; "审批成功!" plus data.result when
					// data.success is "true"; "审批失败!" otherwise; or the message of any exception,
					// including failed casts or missing keys.
					JSONObject obj = (JSONObject) ba.invoke(params[0]);
					
					Iterator<String> keys=obj.keys();
		   			while(keys.hasNext()){
		   				String key=keys.next();
		   				if("error".equals(key)){
		   					exception=obj.get(key).toString();
		   					return exception;
		   				}
		   				
		   			}
		   		    
					JSONObject j = (JSONObject) obj.get("data");
					
					String result=j.getString("success");
					String msg = j.getString("result");
					// AsyncTask makes writes in doInBackground visible to onPostExecute and to the
					// dialog handlers that run after it on the UI thread.
					if(result!=null && "true".equals(result)){
						approveresult=true;
						return "审批成功!"+msg;
					}
					else{
						approveresult=false;
						return "审批失败!";
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					exception=e.getMessage();
					return exception;
				}
				
			}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			closeDialog(queryActivity.this, current, DIALOG_COMMIT);

			
			// The result dialog is attached to current, the screen now shown. approveresult is
			// read from the instance that started the task, while afterApprove changes current's
			// list.
			new AlertDialog.Builder(current).setTitle("提示").setMessage(result)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {						
							
							if(approveresult){
								current.afterApprove();
							}
						}
					}).show();			
		
		}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Cleared first so that a true left by an earlier commit cannot remove rows after
				// this one fails.
				approveresult=false;
				// Creates the non-cancelable spinner through onCreateDialog.
				queryActivity.this.showDialog(DIALOG_COMMIT);
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		}
   	
   	
	
	/**
	 * For an ImageView with null data, clears the image and reports the view as bound; every other
	 * case returns false, so the adapter binds it the default way.
	 */
	protected class CustomViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			if ((view instanceof ImageView) && (data == null)) {
				((ImageView) view).setImageBitmap(null);
				return true;
			}
			return false;
		}
	}

	/**
	 * Created in onCreate and used by CommitTask.
	 */
	public BAMethod ba;

}
