/*
 * Shows customer approval records a page at a time from a data-set request. The user can open one
 * record for editing, or switch to a batch mode where rows are checked and then approved or
 * rejected together. The Query button, the footer row and the search dialog each reset or advance
 * the inherited paging fields and start QueryTask, and doQuery turns the JSON page into row maps
 * appended to list1. A row's checked state lives inside its own map under "checkimg", as the
 * string form of a drawable id; toggling, counting, selecting and removing rows all read that key.
 * The batch buttons build a request map for CommitTask, which calls ba.invoke in the background
 * and reports to whichever screen the static current field points at.
 */
package com.pelrefen.Activity.func.customapprove;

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
 * Fields such as list1, adapter, dsr, startidx, pagerownum, requery, lastitem_requestmore and the
 * query and download jobs are not declared here and come from BaseActivity.
 */
public class queryActivity extends BaseActivity {

	// 批量操作栏
	public LinearLayout mButtomBar;
	public Button mButtondoBatch;
	public Button mButtonBatchAgree;
	public Button mButtonBatchDisagree;
	public Button mButtonSelectAll;
	public Button mButtonCancel;
	// 批量审批
	public boolean multiChoose = false;
	/**
	 * Built in onCreate with the session id and is only used by CommitTask.doInBackground.
	 */
	public BAMethod ba;
	public ProgressDialog mCommitDialog;
	/**
	 * Id passed to showDialog in CommitTask.onPreExecute and to closeDialog when the task ends;
	 * onCreateDialog builds the spinner for it.
	 */
	public static final int DIALOG_COMMIT = 3;
	/**
	 * Written on CommitTask's background thread and read on the UI thread only after the user
	 * dismisses the result dialog.
	 */
	public boolean approveresult = false;

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static queryActivity current;

	// 类似于Android中的Activity启动的方法onCreate，它接收一个Bundle参数。
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set right after super.onCreate, so a CommitTask started by an earlier instance of this
		// screen shows its result on this one.
		current = this;

		// 选择setContentView()中加载的内容视图
		setContentView(R.layout.customapprove_querylistview);
		// data setrequestproperties
		String store = null;
		// Passed to the DataSetRequest constructor in this order, with store left null.
		String gridcode = "func-customapprove-grid-3g";
		String queryType = "query";
		String dataSource = "dw_customer_ass_v_query";
		String querymoduleid = "FuncCustomapproveNorQuery";
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		// 初始化
		dsr = new DataSetRequest(store, gridcode, queryType, dataSource,
				querymoduleid, sumfieldnames, stagetype, stageid, appstate
						.getSessionid());
		// [业务审批]
		ba = new BAMethod("com.ebig.wf.FirstManagerApproveUtil", appstate
				.getSessionid(), ConstSet.base);

		// Views are looked up before any listener is attached, because the listeners below
		// dereference these fields.
		mButtomBar = (LinearLayout) findViewById(R.id.ButtomBar);
		mButtondoBatch = (Button) findViewById(R.id.doBatch);
		mButtonBatchAgree = (Button) findViewById(R.id.batchAgree);
		mButtonBatchDisagree = (Button) findViewById(R.id.batchDisagree);
		mButtonSelectAll = (Button) findViewById(R.id.selectAll);
		mButtonCancel = (Button) findViewById(R.id.cancel);

		mTextview = (TextView) findViewById(R.id.TextView01);
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) findViewById(R.id.ButtonClose);
		// 批量审批[同意]
		mButtonBatchAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取选中的数据
				final List rows = getSelectRows();
				// With nothing checked, only a toast is shown and no request is built.
				if (rows.size() == 0) {
					Toast.makeText(queryActivity.this, "请选择记录",
							Toast.LENGTH_SHORT).show();
				} else {
					// 确定
					new AlertDialog.Builder(queryActivity.this).setTitle("提示")
							.setMessage("确定同意?").setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public // 点击事件
										void onClick(DialogInterface dialog,
												int which) {
											// [客户审批]批量同意
											// 数据准备
											List rows = getSelectRows();
											// The request map has four keys: moduleid, methodName,
											// callbackRely and params. The selection is read again
											// here, when the user confirms, not when the button
											// was pressed.
											Map properties = new HashMap();
											List ls;
											// 模块名称
											properties.put("moduleid",
													"FuncCustomapprovebatchAgree");
											// 方法名称
											properties.put("methodName",
													"batchCheckByMan");
											properties.put("callbackRely", "");
											// 参数准备
											ls = new ArrayList();
											// params holds four entries in a fixed order: an empty
											// map, the approve flag, the selected rows and an
											// entity name. This order is what ba.invoke receives.
											ls.add(new HashMap());
											// 同意
											ls.add(true);
											// These are the same map objects that list1 holds, so
											// each one still carries its "checkimg" entry.
											ls.add(rows);
											ls.add("DwCustomerass");
											// 设置参数
											properties.put("params", ls);
											// 检查网络
											if (NetworkUtil.netCheckin(queryActivity.this))
												// 执行
												new CommitTask()
														.execute(properties);
										}
									}).setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public // 点击事件
										void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		});
		// 批量审批[不同意]
		mButtonBatchDisagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取选中的数据
				final List rows = getSelectRows();
				if (rows.size() == 0) {
					Toast.makeText(queryActivity.this, "请选择记录",
							Toast.LENGTH_SHORT).show();
				} else {
					// 确定
					new AlertDialog.Builder(queryActivity.this).setTitle("提示")
							.setMessage("确定不同意?").setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public // 点击事件
										void onClick(DialogInterface dialog,
												int which) {
											// [客户审批]批量不同意
											// 数据准备
											List rows = getSelectRows();
											// Differs from the agree handler only in moduleid and
											// in the false flag added below.
											Map properties = new HashMap();
											List ls;
											// 模块名称
											properties.put("moduleid",
													"FuncCustomapprovebatchDisagree");
											// 方法名称
											properties.put("methodName",
													"batchCheckByMan");
											properties.put("callbackRely", "");
											// 参数准备
											ls = new ArrayList();
											ls.add(new HashMap());
											// 不同意
											ls.add(false);
											ls.add(rows);
											ls.add("DwCustomerass");
											// 设置参数
											properties.put("params", ls);
											// 检查网络
											if (NetworkUtil.netCheckin(queryActivity.this))
												// 执行
												new CommitTask()
														.execute(properties);
										}
									}).setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public // 点击事件
										void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		});
		// 全选
		mButtonSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 全选
				selectAllItem();
			}
		});
		// 取消
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取消
				cancelSelectModule();
			}
		});
		// 批量操作
		mButtondoBatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// initBatch marks every row unchecked first. multiChoose is set last, and from
				// then on item clicks toggle rows instead of opening the edit screen.
				initBatch();
				mButtomBar.setVisibility(View.VISIBLE);
				multiChoose = true;
			}
		});
		// 下载
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
		// 查询
		mButtonQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取消选中状态
				cancelSelectModule();
				// A new query ends batch mode, returns to the first page of 20 rows and drops the
				// old rows and conditions before QueryTask runs.
				startidx = "0";
				pagerownum = "20";
				requery = false;
				lastitem_requestmore = false;
				list1.clear();
				dsr.clearCondition();
				// QueryTask starts only when beforeQuery returns true, and its handle is kept in
				// queryJob.
				if (beforeQuery()) {
					queryJob = new QueryTask().execute();
				}
			}
		});
		// 关闭
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryActivity.this.onBackPressed();
			}
		});

		// list1 is emptied before the adapter is bound to it.
		list1.clear();
		mListview = (ListView) findViewById(R.id.ListView01);

		// sbname and sbid are parallel arrays: entry i binds row key sbname[i] to view id sbid[i].
		// "checkimg" comes last and binds to the checkflag view.
		final int[] sbid;
		final String[] sbname;
		final List snames = new ArrayList();
		final List sids = new ArrayList();

		// 列表字段开始
		snames.add("customassid");
		sids.add(R.id.textView_customassid);
		snames.add("customername");
		sids.add(R.id.textView_customername);
		snames.add("cname2");
		sids.add(R.id.textView_cname2);
		snames.add("cname6");
		sids.add(R.id.textView_cname6);
		snames.add("inputman");
		sids.add(R.id.textView_inputman);
		snames.add("saler");
		sids.add(R.id.textView_saler);
		snames.add("finishflag");
		sids.add(R.id.textView_finishflag);
		snames.add("nextstep");
		sids.add(R.id.textView_nextstep);
		snames.add("addedflag");
		sids.add(R.id.textView_addedflag);
		snames.add("credate");
		sids.add(R.id.textView_credate);
		snames.add("asstype");
		sids.add(R.id.textView_asstype);
		snames.add("assid");
		sids.add(R.id.textView_assid);
		snames.add("stageid");
		sids.add(R.id.textView_stageid);
		// 列表字段结束

		snames.add("checkimg");
		sids.add(R.id.checkflag);

		// The boxed ids in sids are unboxed into the int array that SimpleAdapter needs.
		sbname = (String[]) snames.toArray(new String[0]);
		sbid = new int[sids.size()];
		for (int i = 0; i < sids.size(); i++) {
			sbid[i] = ((Integer) sids.get(i)).intValue();
		}

		// The adapter wraps list1 itself, so edits to list1 followed by notifyDataSetChanged
		// redraw the list.
		adapter = new ExtendSimpleAdapter(this, list1,
				R.layout.customapprove_listitem, sbname, sbid);

		// 设置ViewBinder
		adapter.setViewBinder(new CustomViewBinder());

		// 逐项单选，空选
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The footer is added after every data row, so a position equal to list1.size() means the
		// footer was tapped.
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				if (position == list1.size()) { // 最后一项

					// The footer loads another page only while doQuery has reported more pages.
					if (lastitem_requestmore) {
						nextPage();
					}
					return;
				} else {
					// 如果是多选模式
					if (multiChoose == true) {
						// 点击某行选中或者取消
						toggleSelectOneRow(position);
						return;
					}else{
						// 增加判断，防止空行点击
						HashMap tmp = list1.get(position);

						// Summary rows are stored as empty maps by doQuery, so assid is null for
						// them and a tap on one opens nothing.
						String assid = (String) tmp.get("assid");

						if (assid != null) {
							// 选中某行
							mListview.setItemChecked(position, true);
							// 从某行点击进入
							Intent intent = new Intent(queryActivity.this,
									editActivity.class);
							// 新建Bundle对象，用来携带所需传递的参数
							Bundle myBundelForName = new Bundle();
							// 传递数组
							myBundelForName.putSerializable("row", tmp);
							// 附带上额外的数据
							intent.putExtras(myBundelForName);
							// The tapped row stays checked in single-choice mode; onActivityResult
							// uses that checked position to remove the row when the edit screen
							// returns result code 1.
							queryActivity.this.startActivityForResult(intent, 0);
						}
					}
				}
			}
		});
		// addFooterView is called before setAdapter, which older Android releases require.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
		// 查询
		startidx = "0";
		pagerownum = "20";
		requery = false;
		lastitem_requestmore = false;
		list1.clear();
		dsr.clearCondition();
		// Unlike the Query button, the first load also requires firstCreateFlag.
		if (beforeQuery() && firstCreateFlag) {
			queryJob = new QueryTask().execute();
		}
	}

	/**
	 * Every row gets the unchecked drawable id so the checkbox image appears. The counters on the
	 * batch buttons are left unchanged.
	 */
	public void initBatch() {
		// 批量操作按钮事件，表格全部显示选中标记
		for (int i = 0; i < list1.size(); i++) {
			HashMap m = list1.get(i);
			// The id is stored as a String: SimpleAdapter parses a numeric string bound to an
			// ImageView as a drawable resource id.
			m.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));
			list1.set(i, m);
		}
		adapter.notifyDataSetChanged();
	}

	@SuppressWarnings("static-access")
	protected void toggleSelectOneRow(int position) {
		// Toggling works like this: a missing key becomes checked, checked becomes unchecked, and
		// unchecked becomes checked. Afterwards calcSelected refreshes both counters.
		HashMap tmp = (HashMap) list1.get(position);
		String checkimg = (String) tmp.get("checkimg");
		// Only String.valueOf of a drawable id is ever written to this key, so the parse sees
		// digits.
		Integer imgid = checkimg == null ? null : new Integer(checkimg);

		if (imgid == null) {
			tmp.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
		} else {

			if (imgid.intValue() == R.drawable.btn_check_on_normal) {
				tmp
						.put("checkimg", String
								.valueOf(R.drawable.btn_check_off_normal));
			} else {
				tmp.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
			}
		}

		list1.set(position, tmp);
		adapter.notifyDataSetChanged();

		// calculate selected status
		calcSelected();
	}

	/**
	 * The counters are set straight from the row count, for example 20 rows give "同意(20)", with no
	 * recount.
	 */
	protected void selectAllItem() {
		for (int i = 0; i < list1.size(); i++) {
			HashMap m = list1.get(i);
			m.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
			list1.set(i, m);
		}
		adapter.notifyDataSetChanged();
		mButtonBatchAgree.setText("同意(" + String.valueOf(list1.size()) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(list1.size())
				+ ")");
	}

	/**
	 * The key is removed rather than set to "off", so CustomViewBinder receives null and clears
	 * the image. The bar is then hidden and batch mode ends.
	 */
	protected void cancelSelectModule() {
		for (int i = 0; i < list1.size(); i++) {
			HashMap m = list1.get(i);
			m.remove("checkimg");
			list1.set(i, m);
		}
		adapter.notifyDataSetChanged();
		mButtonBatchAgree.setText("同意(0)");
		mButtonBatchDisagree.setText("不同意(0)");
		// 隐藏批量操作菜单
		mButtomBar.setVisibility(View.GONE);

		multiChoose = false;
	}

	/**
	 * Counts the rows whose key equals the checked id. For example, rows marked on, off and
	 * missing give 1, and both buttons show it.
	 */
	protected void calcSelected() {
		int ret = 0;
		for (int i = 0; i < list1.size(); i++) {
			HashMap m = list1.get(i);
			String checkimg = (String) m.get("checkimg");
			Integer imgid = checkimg == null ? null : new Integer(checkimg);
			if (imgid != null)
				if (imgid.intValue() == R.drawable.btn_check_on_normal) {
					ret = ret + 1;
				}
		}
		mButtonBatchAgree.setText("同意(" + String.valueOf(ret) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(ret) + ")");
	}

	/**
	 * Returns the row maps themselves in list order, or an empty list when none are checked.
	 */
	protected List getSelectRows() {
		// 返回选中的数据
		List ls = new ArrayList();
		for (int i = 0; i < list1.size(); i++) {
			HashMap m = list1.get(i);
			String checkimg = (String) m.get("checkimg");
			Integer imgid = checkimg == null ? null : new Integer(checkimg);
			if (imgid != null)
				if (imgid.intValue() == R.drawable.btn_check_on_normal) {
					ls.add(m);
				}
		}
		return ls;
	}

	/**
	 * Keeps every row that is not checked. For example, 5 rows with rows 1 and 3 checked leave 3
	 * rows. multiChoose and the bar stay as they were, so batch mode continues.
	 */
	protected void afterApprove() {
		// 审批成功后
		ArrayList<HashMap<String, String>> newlist = new ArrayList();
		// 新列表 没有选中的数据
		for (int i = 0; i < list1.size(); i++) {
			HashMap m = list1.get(i);
			String checkimg = (String) m.get("checkimg");
			Integer imgid = checkimg == null ? null : new Integer(checkimg);
			if (imgid == null
					|| imgid.intValue() != R.drawable.btn_check_on_normal) {
				newlist.add(m);
			}
		}
		// list1 is refilled in place rather than replaced, because the adapter holds this same
		// list.
		list1.clear();
		list1.addAll(newlist);
		adapter.notifyDataSetChanged();
		mButtonBatchAgree.setText("同意(0)");
		mButtonBatchDisagree.setText("不同意(0)");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case DIALOG_COMMIT:
			// The spinner cannot be cancelled, so it stays up until CommitTask's onPostExecute
			// closes it.
			mCommitDialog = new ProgressDialog(queryActivity.this);
			mCommitDialog.setMessage("正在提交数据...");
			mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCommitDialog.setCancelable(false);
			mCommitDialog.show();
			dialog = mCommitDialog;
			break;

		// 日期区间查询对话框
		case DIALOG_SEARCH:
			// The search dialog stacks two text fields, then a label and date picker for the
			// start, then a label and picker for the end.
			final EditText input;
			final EditText input2;
			ScrollView scrollview = new ScrollView(queryActivity.this);
			input = new EditText(queryActivity.this);
			input2 = new EditText(queryActivity.this);
			TextView mTv1 = new TextView(queryActivity.this);
			TextView mTv2 = new TextView(queryActivity.this);
			final DatePicker dstart = new DatePicker(queryActivity.this);
			final DatePicker dend = new DatePicker(queryActivity.this);
			// Both pickers start at today's date.
			Calendar c = Calendar.getInstance();
			// 自定义日期显示控件
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
					.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {
						public void onDateChanged(DatePicker view, int year,
								int month, int day) {
						}
					});

			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
					.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {
						public void onDateChanged(DatePicker view, int year,
								int month, int day) {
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
			LinearLayout ll = new LinearLayout(queryActivity.this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(input2);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			scrollview.addView(ll);

			// 自定义一个对话框
			dialog = new AlertDialog.Builder(queryActivity.this).setTitle(
					R.string.str_search).setView(scrollview).setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener() {

						// Builds the condition list: a like match on customassid when the first
						// field is not empty, plus a credate between the two picked days.
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<HashMap> cons = new ArrayList();

							String value = input.getText().toString();
							if (null != value && !"".equals(value)) {
								cons.add(MakeupConditions.clike("customassid",
										value));
							}

							// DatePicker months count from zero, so March is read as 2 and written
							// as 3. Month and day are not zero-padded.
							String credate = new StringBuilder().append(
									dstart.getYear()).append("-").append(
									dstart.getMonth() + 1).append("-").append(
									dstart.getDayOfMonth()).toString();

							String credate2 = new StringBuilder().append(
									dend.getYear()).append("-").append(
									dend.getMonth() + 1).append("-").append(
									dend.getDayOfMonth()).toString();

							HashMap condition = new HashMap();
							condition.put("fieldName", "credate");
							condition.put("opera", "oper_between");
							condition.put("value1", credate);
							// The end value gets " 23:59:59" appended, so records from any time on
							// the end day are included.
							condition.put("value2", new StringBuilder().append(
									credate2).append(" 23:59:59").toString());
							cons.add(condition);

							// setpage ---------------------------------
							startidx = "0";
							pagerownum = "20";
							requery = false;
							lastitem_requestmore = false;
							list1.clear();

							// 查询
							dsr.clearCondition();
							// Old conditions are cleared first, so each search replaces the
							// previous one instead of adding to it.
							dsr.pushConditions(cons);
							if (beforeQuery()) {
								queryJob = new QueryTask().execute();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The footer is disabled until doQuery decides again whether more pages exist.
	 */
	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;

		// Advances by one page. With pagerownum "20", startidx goes from "0" to "20", then to
		// "40".
		int nextidx = new Integer(startidx).intValue()
				+ new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if (beforeQuery()) {
			queryJob = new QueryTask().execute();
		}
	}

	@Override
	public String doQuery() {

		JSONObject obj;
		JSONObject map;
		String s = "";

		obj = dsr.requestData(startidx, pagerownum, needpagecount);

		try {
			// A reply with an "error" key returns that text and adds no rows.
			Iterator it = obj.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				if ("error".equals(key)) {
					s = obj.get("error").toString();
					return s;
				}
			}
			// A missing rows, totalpage or totalrows key throws JSONException, which ends up as
			// the returned message.
			JSONArray jsa = obj.getJSONArray("rows");

			String totalpage = obj.getString("totalpage");
			String totalrows = obj.getString("totalrows");
			if (jsa.length() > 0) {
				for (int j = 0; j < jsa.length(); ++j) {
					map = jsa.getJSONObject(j);
					Map<String, String> m = new HashMap();

					// 汇总行不取字段
					if (!map.getString("rownum_").equals("汇总合计")) {
						// 列表字段开始
						String customassid = map
								.getString("customassid");
						m.put("customassid", customassid);
						String customername = map
								.getString("customername");
						m.put("customername", customername);
						String cname2 = map.getString("cname2");
						m.put("cname2", cname2);
						String cname6 = map.getString("cname6");
						m.put("cname6", cname6);
						String inputman = map.getString("inputman");
						m.put("inputman", inputman);
						String saler = map.getString("saler");
						m.put("saler", saler);
						String finishflag = map
								.getString("finishflag");
						m.put("finishflag", finishflag);
						String nextstep = map.getString("nextstep");
						m.put("nextstep", nextstep);
						String addedflag = map.getString("addedflag");
						m.put("addedflag", addedflag);
						String credate = map.getString("credate");
						m.put("credate", credate);
						String asstype = map.getString("asstype");
						m.put("asstype", asstype);
						String assid = map.getString("assid");
						m.put("assid", assid);
						String stageid = map.getString("stageid");
						m.put("stageid", stageid);
						// 列表字段结束
					}
					addRow(list1, m, adapter);
				}
				// Integer division gives the 1-based current page. For example, startidx 20 with
				// 20 rows per page is page 2: totalpage 3 turns the footer on, while totalpage 2
				// turns it off.
				if (new Integer(totalpage).intValue() > (new Integer(startidx)
						.intValue() / new Integer(pagerownum).intValue()) + 1) {
					lastitem_requestmore = true;
				} else {
					lastitem_requestmore = false;
				}
			} else {
				// An empty page leaves lastitem_requestmore as it was; nextPage has already
				// cleared it, so the footer stays off.
				s = "没有查找到相关信息";
			}
			return s;
		} catch (JSONException e) {
			e.printStackTrace();
			s = e.getMessage();
		}
		return s;
	}

	public void download() {
		// Nothing is requested when no rows have been loaded; only a message is shown.
		if (list1.size() == 0) {
			mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			// Lists the same 13 field names that doQuery copies, each followed by a comma.
			StringBuffer filedes = new StringBuffer();
			filedes.append("customassid");
			filedes.append(",");
			filedes.append("customername");
			filedes.append(",");
			filedes.append("cname2");
			filedes.append(",");
			filedes.append("cname6");
			filedes.append(",");
			filedes.append("inputman");
			filedes.append(",");
			filedes.append("saler");
			filedes.append(",");
			filedes.append("finishflag");
			filedes.append(",");
			filedes.append("nextstep");
			filedes.append(",");
			filedes.append("addedflag");
			filedes.append(",");
			filedes.append("credate");
			filedes.append(",");
			filedes.append("asstype");
			filedes.append(",");
			filedes.append("assid");
			filedes.append(",");
			filedes.append("stageid");
			filedes.append(",");
			// substring drops the final comma before the list goes to dsr.download.
			String urlstr = dsr.download("FuncCustomapproveDownLoad", filedes
					.toString().substring(0, filedes.length() - 1));
			if (beforeQuery()) {
				// The download starts only when beforeQuery returns true.
				downloadJob = new DownloadFileAsync().execute(urlstr);
			}

		}
	}

	/**
	 * Handles only an ImageView with null data, which is a row with no "checkimg" key: it clears
	 * the image and returns true. Everything else returns false, so SimpleAdapter's default
	 * binding applies.
	 */
	protected class CustomViewBinder implements SimpleAdapter.ViewBinder {
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean bind = false;

			if ((view instanceof ImageView) && (data == null)) {

				((ImageView) view).setImageBitmap(null);
				bind = true;
			}
			return bind;
		}
	};

	/**
	 * Runs one batch approval. approveresult is cleared before each run, written in the background
	 * and read only after the user dismisses the result dialog. Only then does afterApprove drop the
	 * checked rows from the list.
	 */
	class CommitTask extends AsyncTask<Map, String, String> {
		@Override
		protected String doInBackground(Map... params) {
			JSONObject obj;
			String s = "";
			try {
				obj = (JSONObject) ba.invoke(params[0]);
				Iterator it = obj.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					if ("error".equals(key)) {
						s = obj.get("error").toString();
						return s;
					}
				}
				// Success requires data.success to be the string "true"; then data.result is
				// appended to the message.
				JSONObject j = (JSONObject) obj.get("data");
				String result = j.getString("success");
				String msg = j.getString("result");
				if ("true".equals(result)) {
					approveresult = true;
					return "审批成功!" + msg;
				} else {
					approveresult = false;
					return "审批失败!";
				}

			} catch (Exception e) {
				e.printStackTrace();
				s = e.getMessage();
			}
			return s;
		}

		/**
		 * The result dialog is built on current, so it appears on the live screen even if this
		 * task's own activity has been recreated.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			closeDialog(queryActivity.this, current, DIALOG_COMMIT);
			new AlertDialog.Builder(current).setTitle("提示")
					.setMessage(result).setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Checked rows are removed only after a successful run and
									// only once the user taps OK.
									if (approveresult) {
										current.afterApprove();
									}
								}
							}).show();
		}

		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		/**
		 * The flag is cleared before each run, so a true left by an earlier run cannot remove rows
		 * after a failed one.
		 */
		protected void onPreExecute() {
			// 在开始执行后台任务前调用显示Dialog
			super.onPreExecute();
			approveresult = false;
			queryActivity.this.showDialog(DIALOG_COMMIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result code 1 from the edit screen removes the row that was checked when that screen was
		// opened. Any other code leaves the list unchanged.
		switch (resultCode) {

		case 1:

			if (mListview.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
				int pos = mListview.getCheckedItemPosition();
				list1.remove(pos);
				adapter.notifyDataSetChanged();
			}

			break;

		default:

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}
}
