/*
 * Shows a paged list of rows fetched through dsr, twenty at a time. The user can open one row in
 * editActivity, or switch to batch mode and run agree, disagree or stop on the rows picked there.
 * The pick is kept in each row map under "checkimg" as the text form of the on or off check
 * drawable id, and getSelectRows, calcSelected and afterApprove all read it back by comparing with
 * the on id. Each batch action builds a properties map with moduleid, methodName and a params
 * list, then hands it to an AsyncTask that calls ba.invoke in the background while the
 * DIALOG_COMMIT spinner is up. The tasks set the shared approveresult flag and read it when the
 * user confirms the result dialog, reaching the screen through the static current; on success
 * afterApprove drops the checked rows from list1.
 */
package com.pelrefen.Activity.func.prcustomassquery;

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

public class queryActivity extends BaseActivity {
	/**
	 * Must differ from DIALOG_SEARCH, since both are case labels in the switch of onCreateDialog
	 * and duplicate labels would not compile.
	 */
	public static final int DIALOG_COMMIT = 3;
	// 批量操作相关按钮
	public Button mButtonBatchAgree,mButtonBatchDisagree,mButtonSelectAll,mButtonCancel,mButtondoBatch,mButtonStop;
	// 批量审批的多审标志
	public boolean multiChoose = false;
	/**
	 * Built in onCreate with the session id; every commit task calls its invoke off the main
	 * thread with a properties map made by a button handler.
	 */
	public BAMethod ba;
	public ProgressDialog mCommitDialog;
	/**
	 * Bottom bar holding the batch buttons; made visible when batch mode starts and hidden again
	 * by cancelSelectModule.
	 */
	public LinearLayout mButtomBar;
	// 是否审批成功的标志
	public boolean approveresult = false;

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so a commit task that reports through current reaches this
		// instance even if an earlier screen started it.
		current = this;
		setContentView(R.layout.prcustomassquery_querylistview);

		String store = null; // 数据存储表
		String gridcode = "func-prcustomassquery-grid-3g"; // 网格代码
		String queryType = "query"; // 查询或待办 query| task
		String dataSource = "bms_pr_custom_ass_v_query"; // 查询对象
		String querymoduleid = "FuncPrcustomassqueryPhoneQuery";// 查询moduleID
		String sumfieldnames = ""; // 汇总字段,逗号分隔
		String stagetype = ""; // 意见分类
		String stageid = ""; // 节点
		// The request object keeps the query conditions between pages; the query button and the
		// search dialog clear it before a new query, and nextPage reuses them with a larger
		// startidx.
		dsr = new DataSetRequest(store, gridcode, queryType, dataSource,
				querymoduleid, sumfieldnames, stagetype, stageid, appstate
						.getSessionid());
		ba = new BAMethod("com.ebig.wf.PrCustomUtil",appstate.getSessionid(),ConstSet.base);
		
		mTextview = (TextView) findViewById(R.id.TextView01);
		// 获取 “批量操作”按钮
		mButtondoBatch = (Button) findViewById(R.id.doBatch);
		mButtonStop = (Button) findViewById(R.id.batchStop);
		// 获取 “批量同意”按钮
		mButtonBatchAgree = (Button) findViewById(R.id.batchAgree);
		// 获取 “批量不同意”按钮
		mButtonBatchDisagree = (Button) findViewById(R.id.batchDisagree);
		// 获取 “全选”按钮
		mButtonSelectAll = (Button) findViewById(R.id.selectAll);
		// 获取 “取消”按钮
		mButtonCancel = (Button) findViewById(R.id.cancel);
		// 查询按钮
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		// 下载按钮
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		// 关闭按钮
		mButtonClose = (Button) findViewById(R.id.ButtonClose);
        
		mButtomBar=(LinearLayout)findViewById(R.id.ButtomBar);
		mButtonStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sorts the picked rows into a list that may be stopped and a message text of rows
				// that are warned about or refused; rows matching neither rule are left out
				// without any message.
				final List rows=getSelectRows();
					String error="";
					final List stops=new ArrayList();
					for(int i=0;i<rows.size();i++){
						HashMap m=(HashMap)rows.get(i);
						// A row with no prid can only be stopped if pinstanceid is not "" and
						// pcfilter is "2", which also adds a warning line; another pcfilter
						// refuses it; an empty pinstanceid skips it silently, while a null one is
						// not equal to "" and counts as present.
						if(m.get("prid")==null||"".equals((String)m.get("prid"))){
							//没有走上流程的记录,只能终止本项目存在的记录,否则只能画表终止
							if(!"".equals(m.get("pinstanceid"))){
								//该记录不允许在此处终止
								if("2".equals(m.get("pcfilter"))){
									error+="记录"+m.get("netprid")+"已经在协议价管理存在,将会覆盖协议价管理当中的记录\n";
									stops.add(m);
								}else{
									error+="记录"+m.get("netprid")+"已经在审批流程中,不允许终止\n";
								}
								
							}
							
						}else {
							//表里有记录
							//　判断审批状态
							if("1".equals((String)m.get("prstatus"))){
								// A row that has a prid is stoppable only with prstatus "1"; any
								// other status is left out with no message.
								stops.add(m);
							}
						}
					}
					// The confirm dialog opens only when at least one row can be stopped, with the
					// collected lines above the question; e.g. one refused row and one row in
					// prstatus "1" give one message line and a one-row stop.
					if(stops.size()==0){
						Toast.makeText(queryActivity.this,"请选择记录,或选择的记录不允许终止", Toast.LENGTH_SHORT).show();
					}else{
						new AlertDialog.Builder(queryActivity.this).setTitle("提示")
						.setMessage(error+"\n确定终止?")
						.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The stop list is rebuilt by the same rules at
										// confirmation time, without the messages, from the rows
										// checked at that moment.
										final List rows=getSelectRows();
										final List stops=new ArrayList();
										for(int i=0;i<rows.size();i++){
											HashMap m=(HashMap)rows.get(i);
											if(m.get("prid")==null||"".equals((String)m.get("prid"))){
												//没有走上流程的记录,只能终止本项目存在的记录,否则只能画表终止
												if(!"".equals(m.get("pinstanceid"))){
													if("2".equals(m.get("pcfilter"))){
														stops.add(m);
													}
												}
											}else {
												//表里有记录
												//　判断审批状态
												if("1".equals((String)m.get("prstatus"))){
													stops.add(m);		
												}	
											}
										}
										// stopPr receives params as [empty map, stoppable rows];
										// when NetworkUtil.netCheckin returns false nothing is
										// sent and no spinner appears.
										Map properties = new HashMap();
										properties.put("moduleid", "FuncPrcustomassqueryStop");
										properties.put("methodName", "stopPr");
										properties.put("callbackRely", "");
										List ls = new ArrayList();
										ls.add(new HashMap());
										ls.add(stops);
										properties.put("params", ls);
										if(NetworkUtil.netCheckin(queryActivity.this)){
											new CommitStopTask().execute(properties);
										}
										
									}

								})
						.setNegativeButton("取消",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
							
					}

			}
		});
		// 批量同意按钮监听
		mButtonBatchAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Agree and disagree both refuse an empty pick with a toast before asking; the
				// rows are read again once the user confirms.
				final List rows=getSelectRows();
				if(rows.size()==0){
					Toast.makeText(queryActivity.this,"请选择记录", Toast.LENGTH_SHORT).show();
				}else{
					new AlertDialog.Builder(queryActivity.this).setTitle("提示")
					.setMessage("确定同意?")
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									final List rows=getSelectRows();
									Map properties = new HashMap();
									properties.put("moduleid", "FuncPrcustomassqueryBatAss");
									properties.put("methodName", "batAss");
									properties.put("callbackRely", "");
									List ls = new ArrayList();
									ls.add(new HashMap());
									ls.add(rows);
									// The third parameter is false on this call; CommitTask
									// repeats the same call with true when the user accepts an
									// answer whose first part is not "true".
									ls.add(false);
									properties.put("params", ls);
									if(NetworkUtil.netCheckin(queryActivity.this)){
										new CommitTask().execute(properties);
									}
									
								}

							})
					.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
			
			}
		});

		// 批量不同意按钮监听
		mButtonBatchDisagree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final List rows=getSelectRows();
				if(rows.size()==0){
					Toast.makeText(queryActivity.this,"请选择记录", Toast.LENGTH_SHORT).show();
				}else{
					new AlertDialog.Builder(queryActivity.this).setTitle("提示")
					.setMessage("确定不同意?")
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									final List rows=getSelectRows();
									Map properties = new HashMap();
									// batNoPass gets only the empty map and the rows, and
									// CommitNoTask shows its returned data text as it is.
									properties.put("moduleid", "FuncPrcustomassqueryBatNoPass");
									properties.put("methodName", "batNoPass");
									properties.put("callbackRely", "");
									List ls = new ArrayList();
									ls.add(new HashMap());
									ls.add(rows);
									properties.put("params", ls);
									if(NetworkUtil.netCheckin(queryActivity.this)){
										new CommitNoTask().execute(properties);
									}
								}

							})
					.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
			
			}
		});

		// 全选按钮监听
		mButtonSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectAllItem();
			}
		});

		// 取消按钮监听
		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelSelectModule();
			}
		});

		// 批量操作按钮监听
		mButtondoBatch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// initBatch gives every row the off image before the bar appears, so each row
				// shows an empty box and later taps toggle it.
				initBatch();
				mButtomBar.setVisibility(LinearLayout.VISIBLE);
				multiChoose = true;
			}
		});
		
		// 下载按钮
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				download();
			}
		});

		// 查询按钮监听
		mButtonQuery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new query leaves batch mode and restarts paging at row 0 with 20 rows per
				// page, dropping loaded rows and old conditions before beforeQuery decides whether
				// QueryTask runs.
				cancelSelectModule();
				startidx = "0";
				pagerownum = "20";
				requery = false;

				lastitem_requestmore = false;
				list1.clear();
				// 清除dsr中的查询条件
				dsr.clearCondition();
				if (beforeQuery()) {
					queryJob = new QueryTask().execute();
				}
			}
		});

		// 关闭按钮监听
		mButtonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				queryActivity.this.onBackPressed();

			}
		});

		// 清空列表数据
		list1.clear();

		// 获取列表控件
		mListview = (ListView) this.findViewById(R.id.ListView01);

		// 定义listview绑定的列
		List<String> sbname = new ArrayList<String>();

		// 定义listview绑定的控件id
		List<Integer> sbid = new ArrayList<Integer>();
		// Column keys and view ids pair up by position: from[i] is shown in to[i], so an entry
		// added to one list must be added to the other at the same place.
		sbname.add("netprid");
		sbname.add("cbj");
		sbname.add("grossprofittax");
		sbname.add("pricememo");
		sbname.add("validdate");
		sbname.add("validenddate");
		sbname.add("customname");
		sbname.add("customopcode");
		sbname.add("custommemo");
		sbname.add("goodsname");
		sbname.add("goodstype");
		sbname.add("price");
		sbname.add("prodarea");
		sbname.add("inputmanname");
		sbname.add("supplyername");
		sbname.add("goodsno");

		sbid.add(R.id.textView_netprid);
		sbid.add(R.id.textView_cbj);
		sbid.add(R.id.textView_grossprofittax);
		sbid.add(R.id.textView_pricememo);
		sbid.add(R.id.textView_validdate);
		sbid.add(R.id.textView_validenddate);
		sbid.add(R.id.textView_customname);
		sbid.add(R.id.textView_customopcode);
		sbid.add(R.id.textView_custommemo);
		sbid.add(R.id.textView_goodsname);
		sbid.add(R.id.textView_goodstype);
		sbid.add(R.id.textView_price);
		sbid.add(R.id.textView_prodarea);
		sbid.add(R.id.textView_inputmanname);
		sbid.add(R.id.textView_supplyername);
		sbid.add(R.id.textView_goodsno);
		
         //批量选择标志对应的列
		sbname.add("checkimg");
		// checkimg is bound last, to the check image view; its value is a drawable id as text, or
		// absent outside batch mode.
		sbid.add(R.id.checkflag);
		// listview要绑定的列
		String[] from = sbname.toArray(new String[0]);

		// listview字段要绑定的属性元件
		int[] to = new int[sbid.size()];
		for (int i = 0; i < sbid.size(); i++) {
			to[i] = sbid.get(i);
		}

		// 定义listview的界面适配器
		adapter=new ExtendSimpleAdapter(queryActivity.this, list1,
				R.layout.prcustomassquery_listitem, from, to);
		// The binder handles rows without checkimg, which the adapter would otherwise leave to its
		// own binding.
		adapter.setViewBinder(new CustomViewBinder());
		
		// 设置listview为单选模式
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// 列表项点击监听
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The footer added below the rows sits at position list1.size(); a tap on it loads
				// the next page only while lastitem_requestmore says more pages exist.
				if (position == list1.size()) {	
					// 点击了列表末尾正在加载的条目，需要查询下一页
					if (lastitem_requestmore) {
						nextPage();
					}
				}else{
					//如果在批量模式,则单击是选中
					if(multiChoose){
						// In batch mode a tap toggles the row's pick instead of opening the edit
						// screen.
						toggleSelectOneRow(position);
					}else{
						HashMap tmp = (HashMap) list1.get(position);
						String netprid = (String) tmp.get("netprid");

						if (netprid != null) {
							// Marking the row checked matters: onActivityResult reads this
							// position back to remove the row when the edit screen returns result
							// code 1.
							mListview.setItemChecked(position, true);
							Intent intent = new Intent(queryActivity.this, editActivity.class);
							Bundle myBundelForName = new Bundle();
							myBundelForName.putSerializable("row", tmp);
							intent.putExtras(myBundelForName);
							startActivityForResult(intent, 0);

						}
					}
					
				}
			}
		});
		mListview.addFooterView(footerLayout);
		// 加载listview界面适配器:
		mListview.setAdapter(adapter);
		// 同querylist逻辑
		startidx = "0";
		pagerownum = "20";
		requery = false;
		lastitem_requestmore = false;
		list1.clear();
		// 同querylist逻辑
		dsr.clearCondition();
		// 仅首次创建时自动查询
		if (beforeQuery() && firstCreateFlag) {
			queryJob = new QueryTask().execute();
		}

	}
	/**
	 * 初始化批量选择
	 */
	public void initBatch(){
		// Overwrites any earlier pick, so entering batch mode always starts with every loaded row
		// unselected.
		for(int i=0;i<list1.size();i++){
			HashMap<String, String> m=list1.get(i);
			m.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));
			list1.set(i, m);
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * 切换某项的选择状态
	 */
	protected void toggleSelectOneRow(int position){
		HashMap<String, String> tmp=list1.get(position);
		String checkimg=tmp.get("checkimg");
		// The id is kept as text, so it is parsed back; a missing value counts as off, so the
		// first tap turns the row on, an on id turns off and an off id turns on.
		Integer imgid=checkimg==null?null:new Integer(checkimg);
		if( imgid==null){
			tmp.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
		}else {
			if(imgid.intValue()==R.drawable.btn_check_on_normal){
				tmp.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));
			}else{
				tmp.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
			}	
		}	
		list1.set(position, tmp);
		adapter.notifyDataSetChanged();
		// Recounts the whole list after each tap so the three button labels show the current
		// number picked.
		calcSelected();
	}
	/**
	 * 选择全部
	 */
	protected void selectAllItem() {
		for(int i=0;i<list1.size();i++){
			HashMap<String, String> m=list1.get(i);
			m.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
			list1.set(i, m);
		}
		adapter.notifyDataSetChanged();
		// The count is simply the list size, since every row was just switched on.
		mButtonBatchAgree.setText("同意("+String.valueOf(list1.size())+")");
		mButtonBatchDisagree.setText("不同意("+String.valueOf(list1.size())+")");
		mButtonStop.setText("终止("+String.valueOf(list1.size())+")");
	}
	/**
	 * 取消选择模组
	 */
	protected void cancelSelectModule(){
		for(int i=0;i<list1.size();i++){
			HashMap<String, String> m=list1.get(i);
			// Removing the key rather than storing the off id makes the binder receive null and
			// clear the image, so no box is shown outside batch mode.
			m.remove("checkimg");
			list1.set(i, m);
		}
		adapter.notifyDataSetChanged();
		mButtomBar.setVisibility(LinearLayout.GONE);
		multiChoose = false;
		mButtonBatchAgree.setText("同意(0)");
		mButtonBatchDisagree.setText("不同意(0)");
		mButtonStop.setText("终止(0)");
	}

	/**
	 * Counts rows whose checkimg parses to the on drawable id and writes that number into the
	 * agree, disagree and stop labels; rows with no checkimg or the off id are not counted.
	 */
	protected void calcSelected() {
		int ret=0;
		for(int i=0;i<list1.size();i++){
			HashMap<String, String> m=list1.get(i);
			String checkimg=m.get("checkimg");
			Integer imgid=checkimg==null?null:new Integer(checkimg);
			if( imgid!=null){
				if(imgid.intValue()==R.drawable.btn_check_on_normal){
					ret++;
				}
			}	
		}
		mButtonBatchAgree.setText("同意("+String.valueOf(ret)+")");
		mButtonBatchDisagree.setText("不同意("+String.valueOf(ret)+")");
		mButtonStop.setText("终止("+String.valueOf(ret)+")");
		
	}

	/**
	 * Returns the row maps themselves, in list order, for rows holding the on id; the handlers
	 * send these maps as params, so they carry every field doQuery stored plus checkimg.
	 */
	protected List getSelectRows() {
		List ls=new ArrayList();
		for(int i=0;i<list1.size();i++){
			HashMap<String, String> m=list1.get(i);
			String checkimg=m.get("checkimg");
			Integer imgid=checkimg==null?null:new Integer(checkimg);
			if( imgid!=null){
				if(imgid.intValue()==R.drawable.btn_check_on_normal){
					ls.add(m);
				}
			}	
		}
	
		return ls;
	}
	/**
	 * Keeps only rows not switched on, so after a successful commit the rows just sent vanish;
	 * list1 is refilled in place because the adapter was built on that same list, and batch mode
	 * stays on.
	 */
	protected void afterApprove(){
		ArrayList<HashMap<String, String>> newlist=new ArrayList<HashMap<String, String>>();
		for(int i=0;i<list1.size();i++){
			HashMap<String, String> m=list1.get(i);
			String checkimg=m.get("checkimg");
			Integer imgid=checkimg==null?null:new Integer(checkimg);
			if( imgid==null||imgid.intValue()!=R.drawable.btn_check_on_normal){
				newlist.add(m);
			}	
		}
		list1.clear();
		list1.addAll(newlist);
		adapter.notifyDataSetChanged();
		mButtonBatchAgree.setText("同意(0)");
		mButtonBatchDisagree.setText("不同意(0)");
		mButtonStop.setText("终止(0)");
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SEARCH:
			ScrollView scrollview = new ScrollView(this);
			
			final EditText input=new EditText(this);
			final EditText input2=new EditText(this);
			TextView mTv1=new TextView(this);
			TextView mTv2=new TextView(this);
			final DatePicker dstart=new DatePicker(this);
			final DatePicker dend=new DatePicker(this);
			Calendar c= Calendar.getInstance();
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {
						
						@Override
						public void onDateChanged(DatePicker view, int year, int month,
								int day) {
							
						}
					});
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {
						
						@Override
						public void onDateChanged(DatePicker view, int year, int month,
								int day) {
							
						}
					});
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
			Dialog qd = new AlertDialog.Builder(this).setTitle(R.string.str_search)
					.setView(scrollview).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// A like condition on uvenderassid is added only when the
									// first box has text, while the between condition on credate
									// is always added.
									ArrayList<HashMap> cons = new ArrayList<HashMap>();
									String value = input.getText().toString();
									if (value != null && !"".equals(value)) {
										cons.add(MakeupConditions.clike("uvenderassid", value));
									}
									// DatePicker months start at 0, hence +1; parts are joined
									// without padding, so month index 8 is written as "9", not
									// "09".
									String credate=dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
									String credate2=dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth();
									HashMap cd=new HashMap();
									cd.put("fieldName", "credate");
									cd.put("opera", "oper_between");
									cd.put("value1", credate);
									// The end bound gets 23:59:59 so records created during the
									// end day still fall inside the range.
									cd.put("value2", credate2+" 23:59:59");
									cons.add(cd);
									// Same reset as the query button, except the picked conditions
									// are pushed after the old ones are cleared.
									startidx = "0";
									pagerownum = "20";
									requery = false;
									lastitem_requestmore = false;
									list1.clear();
									// 清除dsr中的查询条件
									dsr.clearCondition();
									dsr.pushConditions(cons);
									if (beforeQuery()) {
										queryJob = new QueryTask().execute();
									}

								}
							}).setNegativeButton(R.string.cancel, null).create();
			return qd;
		case DIALOG_COMMIT:
			// Made on the first showDialog(DIALOG_COMMIT); setCancelable(false) keeps the back key
			// from closing it, so the spinner stays until a task's onPostExecute closes it.
			mCommitDialog = new ProgressDialog(this);
			mCommitDialog.setMessage("正在提交数据...");
			mCommitDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCommitDialog.setCancelable(false);
			mCommitDialog.show();
			return mCommitDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// The next start index is the current one plus the page size, e.g. "20" and "20" give
		// "40", the start of the third page.
		int nextidx = new Integer(startidx).intValue()
				+ new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if (beforeQuery()) {
			queryJob = new QueryTask().execute();
		}

	}
	
	@Override
	public String doQuery() {
		Iterator<String> it;
		// Returns "" on success, otherwise text for the user: the server's error value, a no-data
		// message or a JSON exception message.
		JSONObject obj2 = dsr.requestData(startidx, pagerownum, needpagecount);
		try {
			// Any key named error ends the call with its text before any row is read.
			it = obj2.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("error".equals(key)) {
					return obj2.get("error").toString();
				}
			}

			JSONArray jsa = obj2.getJSONArray("rows");
			// totalpage drives the more-pages test below: with startidx 20 and pagerownum 20 the
			// page shown is 20/20+1 = 2, so a totalpage of 3 sets lastitem_requestmore and 2
			// clears it.
			String totalpage = obj2.getString("totalpage");
			// The value is not kept, but getString still throws when totalrows is absent, which
			// turns the whole page into an error message.
			obj2.getString("totalrows");

			if (jsa.length() > 0) {
				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					Map<String, String> m = new HashMap<String, String>();

					String ss = map.getString("rownum_");

					// A row whose rownum_ holds the summary text keeps an empty map, and addRow
					// still receives it, so it sits in the list with no fields.
					if (!ss.equals("汇总合计")) {
					
								// Each getString throws if its key is absent, so one missing field
								// ends the page with that message while rows already passed to
								// addRow stay in list1.
								String netprid=map.getString("netprid");
						        String cbj=map.getString("cbj");
						        String grossprofittax=map.getString("grossprofittax");
						        String pricememo=map.getString("pricememo");
						        String validdate=map.getString("validdate");
						        String validenddate=map.getString("validenddate");
						        String customname=map.getString("customname");
						        String customopcode=map.getString("customopcode");
						        String custommemo=map.getString("custommemo");
						        String goodsname=map.getString("goodsname");
						        String goodstype=map.getString("goodstype");
						        String price=map.getString("price");
						        String prodarea=map.getString("prodarea");
						        String inputmanname=map.getString("inputmanname");
						        String supplyername=map.getString("supplyername");
						        String goodsno=map.getString("goodsno");
						        
						        // pinstanceid, prid, prstatus and pcfilter are stored though not
						        // displayed, because the stop button's rules read them; goodsid
						        // and customid likewise travel with the row map when it is sent or
						        // opened.
						        String pinstanceid=map.getString("pinstanceid");
						        
						        String goodsid=map.getString("goodsid");
						        String customid=map.getString("customid");
						        m.put("pinstanceid", pinstanceid);
						        m.put("goodsid", goodsid);
						        m.put("customid", customid);
						        String prid=map.getString("prid");
						        String prstatus=map.getString("prstatus");
						        m.put("prid", prid);
						        m.put("prstatus", prstatus);
						        m.put("pcfilter", map.getString("pcfilter"));
						        
						        m.put("netprid", netprid);
						        m.put("cbj", cbj);
						        m.put("grossprofittax", grossprofittax);
						        m.put("pricememo", pricememo);
						        m.put("validdate", validdate);
						        m.put("validenddate", validenddate);
						        
						        m.put("customname", customname);
						        m.put("customopcode", customopcode);
						        m.put("custommemo", custommemo);
						        
						        m.put("goodsname", goodsname);
						        m.put("goodstype", goodstype);
						        m.put("price", price);
						        m.put("prodarea", prodarea);
						        
						        m.put("inputmanname", inputmanname);
						        m.put("supplyername", supplyername);
						        m.put("goodsno", goodsno);

					}

					addRow(list1, m, adapter);
				}
				// 判断是否还有下一页
				if (new Integer(totalpage).intValue() > (new Integer(startidx)
						.intValue() / new Integer(pagerownum).intValue() + 1))
					lastitem_requestmore = true;
				else
					lastitem_requestmore = false;

				return "";
			} else {
				return "没有查找到相关信息";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result code 1 is handled; it removes the row that was marked checked when
		// editActivity was opened.
		switch (resultCode) {
		// 删除成功
		case 1:
			if (mListview.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
				int pos = mListview.getCheckedItemPosition();
				list1.remove(pos);
				adapter.notifyDataSetChanged();
			}

			break;

		}

		super.onActivityResult(requestCode, resultCode, data);

	}
	public void download(){
		// With nothing loaded only a message is shown and no download URL is requested.
		if(list1.size() == 0){
			mTextview.setText("还没有查询到数据，不能下载!");
		}else{
			String downLoadFieldNames;
			StringBuffer sb = new StringBuffer();
			sb.append("netprid,");
			sb.append("cbj,");
			sb.append("grossprofittax,");
			sb.append("pricememo,");
			sb.append("validdate,");
			sb.append("validenddate,");
			sb.append("customname,");
			sb.append("customopcode,");
			sb.append("custommemo,");
			sb.append("goodsname,");
			sb.append("goodstype,");
			sb.append("price,");
			sb.append("prodarea,");
			sb.append("inputmanname,");
			sb.append("supplyername,");
			sb.append("goodsno,");
			downLoadFieldNames = sb.toString();
			// Drops the trailing comma left by the last append, e.g. "a,b," becomes "a,b".
			downLoadFieldNames = downLoadFieldNames.substring(0, downLoadFieldNames.length()-1);
			String urlstr = dsr.download("FuncPrcustomassqueryDownLoad",downLoadFieldNames );
			// The download job starts only when beforeQuery allows it, the same gate the queries
			// use.
			if (beforeQuery())
				downloadJob = new DownloadFileAsync().execute(urlstr);
		}
	}
	
	 /**
	  * Runs the disagree call; approveresult is cleared before the spinner appears and set only
	  * when the answer has no error key, and the OK button of the result dialog then removes the
	  * checked rows from current.
	  */
	 class CommitNoTask extends AsyncTask<Map, String, String> {

			@Override
			protected String doInBackground(Map... params) {
				JSONObject obj;
				try {
					obj = (JSONObject) ba.invoke(params[0]);

					Iterator<String> it = obj.keys();
					String key;
					while (it.hasNext()) {
						key = it.next();
						if ("error".equals(key)) {
							Object err = obj.get("error");
							approveresult=false;
							return err.toString();
						}

					}

					// Any exception, a failed cast or a missing data key included, ends with its
					// message shown and approveresult left false.
					String s = (String) obj.get("data");
					approveresult=true;
					return s;
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
				closeDialog(queryActivity.this, current, DIALOG_COMMIT);
				new AlertDialog.Builder(current).setTitle("提示")
						.setMessage(result)
						.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// The flag is read only when the user presses OK, so the
										// rows disappear after the message has been seen.
										if(approveresult){
											current.afterApprove();
										}										
									}

								}).show();

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				approveresult=false;
				showDialog(DIALOG_COMMIT);
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);

			}

		}

		/**
		 * Same flow as CommitNoTask for stopPr, except that a success shows a fixed stop-succeeded
		 * text instead of the returned data.
		 */
		class CommitStopTask extends AsyncTask<Map, String, String> {

			@Override
			protected String doInBackground(Map... params) {
				JSONObject obj;
				try {
					obj = (JSONObject) ba.invoke(params[0]);

					Iterator<String> it = obj.keys();
					String key;
					while (it.hasNext()) {
						key = it.next();
						if ("error".equals(key)) {
							Object err = obj.get("error");
							approveresult=false;
							return err.toString();
						}

					}

					String s = (String) obj.get("data");
					approveresult=true;
					return "终止成功";
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
				closeDialog(queryActivity.this, current, DIALOG_COMMIT);
				new AlertDialog.Builder(current).setTitle("提示")
						.setMessage(result)
						.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										if(approveresult){
											current.afterApprove();
										}										
									}

								}).show();

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				approveresult=false;
				showDialog(DIALOG_COMMIT);
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);

			}

		}


		/**
		 * Runs batAss and returns either the error text or the data string; unlike the other tasks
		 * it does not touch approveresult in the background and judges success in onPostExecute
		 * from the data's first part.
		 */
		class CommitTask extends AsyncTask<Map, String, String> {

			@Override
			protected String doInBackground(Map... params) {
				JSONObject obj;
				try {
					obj = (JSONObject) ba.invoke(params[0]);

					Iterator<String> it = obj.keys();
					String key;
					while (it.hasNext()) {
						key = it.next();
						if ("error".equals(key)) {
							Object err = obj.get("error");
							
							return err.toString();
						}

					}

					String s = (String) obj.get("data");
					
					return s;
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
				closeDialog(queryActivity.this, current, DIALOG_COMMIT);
				// The result is split on '|'. If the first part is "true" the call succeeded, and
				// the second part is always the message shown. For example, "true|done" gives
				// ret[0]="true" and ret[1]="done". An error text, or data without the separator, is
				// only shown.
				String[] ret=String.valueOf(result).split("\\|");
				if(ret.length<2){
					new AlertDialog.Builder(current).setTitle("提示")
					.setMessage(result).setPositiveButton("确定", null).show();
					return;
				}
				
				if("true".equals(ret[0])){
					approveresult=true;
					new AlertDialog.Builder(current).setTitle("提示")
					.setMessage(ret[1])
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									if(approveresult){
										current.afterApprove();
									}										
								}

							}).show();
					
				}else{
					// A first part other than "true" shows the second part as a question; OK
					// resends batAss with the third parameter true, and Cancel does nothing.
					new AlertDialog.Builder(current).setTitle("提示")
					.setMessage(ret[1])
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// The rows are read from current at this moment rather than
									// kept from the first call.
									final List rows=current.getSelectRows();
									Map properties = new HashMap();
									properties.put("moduleid", "FuncPrcustomassqueryBatAss");
									properties.put("methodName", "batAss");
									properties.put("callbackRely", "");
									List ls = new ArrayList();
									ls.add(new HashMap());
									ls.add(rows);
									ls.add(true);
									properties.put("params", ls);
									if(NetworkUtil.netCheckin(queryActivity.this)){
										// current.new makes the task an inner object of the live
										// screen, so its onPreExecute shows the spinner on that
										// screen.
										current.new CommitTask().execute(properties);
									}
									
								}

							})
					.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(DIALOG_COMMIT);
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);

			}

		}
	    
	/**
	 * Returning false for every case but one leaves binding to the adapter's own rules.
	 */
	protected class CustomViewBinder implements SimpleAdapter.ViewBinder{
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean bind = false;	
			// A row without checkimg passes null here; clearing the bitmap stops a reused item
			// view from keeping a check mark it showed before.
			if (( view instanceof ImageView  )&& data == null ) {
				((ImageView) view).setImageBitmap(null);
				bind = true;
		    } 
			return bind;
		}
		
	}
}
