/*
 * Lists the detail lines of one record, chosen by the "sarecid" intent extra, fetched twenty rows
 * at a time through a DataSetRequest. onCreate fixes the request's grid and data source, adds an
 * equality condition on sarecid, binds nine field names to text views and starts the first query.
 * doQuery reads each JSON answer into list2 and sets lastitem_requestmore, which lets a tap on the
 * footer call nextPage to advance startidx. A tapped row opens detailEditActivity with that row's
 * map, and the search dialog replaces the conditions and restarts from the first page.
 */
package com.pelrefen.Activity.func.bmssarecquery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.content.Intent;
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

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.MakeupConditions;
import com.pelrefen.util.SimpleUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class detailActivity extends BaseActivity {

	public ListView mListview1;
	/**
	 * Rows bound to the adapter; each map's keys are the sbname fields, and it is cleared before
	 * every fresh query.
	 */
	public ArrayList<HashMap<String, String>> list2 = new ArrayList<HashMap<String, String>>();

	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bmssarecquery_detaillistview);
		Bundle myBundle = this.getIntent().getExtras();
		// Only this extra is read; its value is the sole filter for the first query.
		String sarecid = myBundle.getString("sarecid");
		String store = null;
		String gridcode = "func-bmssarecquery-detailgrid-3g";
		String queryType = "query";
		String dataSource = "bms_sa_rec_dtl_query";
		String querymoduleid = "FuncBmssarecqueryNorQuery";
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		dsr = new DataSetRequest(store, gridcode, queryType, dataSource,
						querymoduleid, sumfieldnames, stagetype, stageid,
						appstate.getSessionid());
		// The condition is pushed onto dsr only after the list and paging state are set up below.
		ArrayList<HashMap> cons = new ArrayList<HashMap>();
		cons.add(MakeupConditions.ceq("sarecid", sarecid));

		mTextview = (TextView) this.findViewById(R.id.TextView01);

		mButtonQuery = (Button) this.findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) this.findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) this.findViewById(R.id.ButtonClose);

		// Both buttons are hidden, though their listeners are still set.
		mButtonQuery.setVisibility(View.GONE);
		mButtonDownload.setVisibility(View.GONE);

		mButtonDownload.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				download();

			}
		});

		mButtonQuery.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				detailActivity.this.showDialog(DIALOG_SEARCH);

			}
		});

		mButtonClose.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});

		list2.clear();
		mListview1 = (ListView) findViewById(R.id.ListView01);
		// sbname and sbid must stay in step: the field name at each index is shown in the view id
		// at the same index, and sbname is also passed to getJsonValue when rows are read.
		sbname.add("sarecdtlid");
		sbid.add(R.id.textView_sarecdtlid);
		sbname.add("goodsname");
		sbid.add(R.id.textView_goodsname);
		sbname.add("goodstype");
		sbid.add(R.id.textView_goodstype);
		sbname.add("prodarea");
		sbid.add(R.id.textView_prodarea);
		sbname.add("unitprice");
		sbid.add(R.id.textView_unitprice);
		sbname.add("total_line");
		sbid.add(R.id.textView_total_line);
		sbname.add("goodsqty");
		sbid.add(R.id.textView_goodsqty);
		sbname.add("sarecid");
		sbid.add(R.id.textView_sarecid);
		sbname.add("opcode");
		sbid.add(R.id.textView_opcode);
		String[] from = sbname.toArray(new String[0]);
		// Copies the view ids into an int array in the same order as from.
		int[] to = new int[sbid.size()];
		for (int i = 0; i < sbid.size(); i++) {
			to[i] = sbid.get(i);
		}
		adapter = new ExtendSimpleAdapter(this, list2,
				R.layout.bmssarecquery_detaillistitem, from, to);
		mListview1
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						// 点击列表底部的“更多”项时加载下一页
						if (position == list2.size() && lastitem_requestmore) {
							nextPage();
						} else if (position < list2.size()) {
							// The row map goes as a Serializable extra, which HashMap is.
							startActivity(new Intent(detailActivity.this, detailEditActivity.class).putExtra("row", list2.get(position)));
						}

					}

				});
		// The footer is added before setAdapter, as ListView requires on older platform versions.
		mListview1.addFooterView(footerLayout);
		mListview1.setAdapter(adapter);
		// Paging starts at offset "0" with 20 rows per page; both values are strings and are
		// parsed back when the next offset is computed.
		startidx = "0";
		pagerownum = "20";
		requery = false;
		lastitem_requestmore = false;
		list2.clear();
		dsr.clearCondition();
		dsr.pushConditions(cons);

		// The query starts only if beforeQuery returns true.
		if (beforeQuery())
			queryJob = new QueryTask().execute();

	}

	/**
	 * The search dialog offers a text field and two date pickers, all of which start at today;
	 * their values are read only when OK is pressed.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog mDialog = null;

		switch (id) {
		case DIALOG_SEARCH:
			ScrollView scrollview = new ScrollView(this);
			final EditText input = new EditText(this);
			final TextView mTv1 = new TextView(this);
			final TextView mTv2 = new TextView(this);
			final DatePicker dstart = new DatePicker(this);
			final DatePicker dend = new DatePicker(this);
			Calendar c = Calendar.getInstance();

			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

						}
					});
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

						}
					});
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setText(R.string.enddate);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setTextColor(Color.WHITE);
			input.setHint("");

			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			scrollview.addView(ll);
			mDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.str_search)
					.setView(scrollview)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									ArrayList<HashMap> cons = new ArrayList<HashMap>();
									String value = input.getText().toString();
									// Empty text adds no customopcode condition.
									if (value != null && !("".equals(value))) {
										cons.add(MakeupConditions.clike(
												"customopcode", value));
									}

									// DatePicker months are zero-based, so 1 is added; parts are
									// not zero-padded, so month index 0 becomes "1".
									String credate = (new StringBuilder(
											String.valueOf(dstart.getYear()))
											.append("-")
											.append(dstart.getMonth() + 1))
											.append("-")
											.append(dstart.getDayOfMonth())
											.toString();
									String credate2 = (new StringBuilder(
											String.valueOf(dend.getYear()))
											.append("-").append(
													dend.getMonth() + 1))
											.append("-")
											.append(dend.getDayOfMonth())
											.toString();

									// One condition carries the start date as value1 and the end
									// date with " 23:59:59" as value2, so the whole end day falls
									// inside; the same end value is also sent as a separate
									// credate__2 condition.
									final HashMap condition = new HashMap();
									condition.put("fieldName", "credate");
									condition.put("opera", "oper_equal");
									condition.put("value1", credate);
									condition.put("value2",
											(new StringBuilder(String
													.valueOf(credate2))
													.append(" 23:59:59"))
													.toString());

									cons.add(condition);

									cons.add(MakeupConditions
											.ceq("credate__2", (new StringBuilder(
													String.valueOf(credate2))
													.append(" 23:59:59"))
													.toString()));

									// Same reset as in onCreate, so the new conditions load from
									// the first page into an empty list.
									startidx = "0";
									pagerownum = "20";
									requery = false;
									lastitem_requestmore = false;
									list2.clear();
									dsr.clearCondition();
									dsr.pushConditions(cons);

									if (beforeQuery())
										queryJob = new QueryTask().execute();

								}
							}).setNegativeButton(R.string.cancel, null)
					.create();

			break;
		default:
			mDialog = super.onCreateDialog(id);
		}
		return mDialog;
	}

	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// The offset advances by one page, for example from "0" to "20" and then to "40".
		Integer nextidx = new Integer(startidx).intValue()
				+ new Integer(pagerownum).intValue();
		startidx = nextidx.toString();
		if (beforeQuery())
			queryJob = new QueryTask().execute();
	}

	/**
	 * An empty string means rows were added; any other return value is a message, taken from an
	 * "error" key in the answer, from an empty result or from a JSON parse failure.
	 */
	public String doQuery() {
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		String errorMessage = "";
		try {

			Iterator<String> iter = obj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				if ("error".equals(key)) {
					Object error = obj.get("error");
					errorMessage = (error.toString());
					return errorMessage;
				}

			}

			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			String totalrows = obj.getString("totalrows");
			if (jsa.length() > 0) {

				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					// A row whose rownum_ is the summary marker is not listed; its total_line goes
					// into sumfieldString instead.
					if (map.getString("rownum_").equals("汇总合计")) {
						String total_line = map.getString("total_line");
						sumfieldString = "汇总合计:" + total_line;
						continue;
					}
					Map<String, String> row = new HashMap<String, String>();
					SimpleUtils.getJsonValue(this.sbname, map, row);
					addRow(list2, row, adapter);
				}

				// More pages exist while totalpage is above the current page, startidx /
				// pagerownum + 1. With totalpage 3 and 20 rows per page, offset 20 gives page 2
				// and more are available, while offset 40 gives page 3 and none are.
				if (new Integer(totalpage).intValue() > (new Integer(startidx)
						.intValue() / new Integer(pagerownum).intValue() + 1)) {
					lastitem_requestmore = true;
				} else {
					lastitem_requestmore = false;

				}
				return "";

			} else {
				// An empty page also stops further footer loads.
				lastitem_requestmore = false;
				return "没有查找到细单信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing "rows", "totalpage" or "totalrows" key ends up here, and the exception
			// message is returned.
			errorMessage = e.getMessage();
		}
		return errorMessage;
	}

	public void download() {
		if (list2.size() == 0) {
			mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			// Builds a comma-separated column list with a trailing comma, which the substring
			// below removes.
			StringBuffer sb = new StringBuffer();
			sb.append("sarecdtlid");
			sb.append(",");
			sb.append("goodsname");
			sb.append(",");
			sb.append("goodstype");
			sb.append(",");
			sb.append("prodarea");
			sb.append(",");
			sb.append("unitprice");
			sb.append(",");
			sb.append("total_line");
			sb.append(",");
			sb.append("goodsqty");
			sb.append(",");
			sb.append("sarecid");
			sb.append(",");
			// The string returned by dsr.download is handed to DownloadFileAsync, which starts
			// only if beforeQuery allows it.
			String urlstr = dsr.download("FuncBmssarecqueryDownLoad", sb
					.toString().substring(0, sb.length() - 1));
			if (beforeQuery()) {
				downloadJob = new DownloadFileAsync()
						.execute(new String[] { urlstr });
			}
		}
	}

	/**
	 * While a query is running, back cancels it and stays on the screen; otherwise a confirmation
	 * dialog decides whether to finish.
	 */
	public void onBackPressed() {
		if (queryJob != null
				&& queryJob.getStatus() == AsyncTask.Status.RUNNING
				&& (!queryJob.isCancelled())) {
			queryJob.cancel(true);
		} else {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("返回？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									detailActivity.this.finish();
								}
							}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();

		}

	}
}
