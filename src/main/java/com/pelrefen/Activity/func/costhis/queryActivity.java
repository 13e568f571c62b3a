/*
 * Runs a paged cost-history search and shows the results in a list, then can export the same query
 * as a spreadsheet file. The search dialog turns the entered text and date range into conditions
 * on dsr, resets paging and starts QueryTask. QueryTask calls doQuery off the UI thread, which
 * fetches one page, appends rows through addRow and sets lastitem_requestmore. The footer state is
 * then picked from that flag. Tapping the footer calls nextPage, which moves startidx on by
 * pagerownum and reruns the same conditions. download asks dsr for an export URL, and
 * DownloadFileAsync streams it to a timestamped .xls file while driving the progress dialog.
 */
package com.pelrefen.Activity.func.costhis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import java.util.Map;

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

/**
 * The paging strings, the row list and the more-pages flag used here are written by UI-thread
 * callbacks and also by doQuery on the worker thread.
 */
public class queryActivity extends BaseActivity {
	/** The screen now shown; a download finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.querylistview);
		String store = null;
		String gridcode = "func-costhisquery-grid";
		String queryType = "query";
		String dataSource = "costhisquery";
		String querymoduleid = "FuncCosthisqueryNorQuery";
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		// The session id is taken once when the screen is built; the download task separately
		// sends the current appstate session id as its Cookie header.
		dsr = new DataSetRequest(store,gridcode,
				queryType, dataSource, querymoduleid,
				sumfieldnames, stagetype, stageid,
				appstate.getSessionid());
		
		mTextview = (TextView) findViewById(R.id.TextView01);
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) findViewById(R.id.ButtonClose);
		// build the button event
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
		mButtonQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog builds the search dialog once through onCreateDialog and reuses it, so the
				// text and dates entered stay for the next search.
				showDialog(DIALOG_SEARCH);
			}
		});
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Empties rows left from an earlier query before the adapter is bound to the same list
		// object.
		list1.clear();
		mListview = (ListView) this.findViewById(R.id.ListView01);
		// Key i is paired with view i, so "goods" fills textViewGoods; these keys are exactly the
		// ones doQuery puts, and an empty summary map leaves all ten views blank.
		adapter = new ExtendSimpleAdapter(
				this,
				list1,
				R.layout.costhis_listitem,
				new String[] { "credate", "supplyername", "supplyeropcode",
						"goods", "cbj0", "yyj", "profitrate", "cbj1", "cbj2",
						"cbj3" },
				new int[] { R.id.textViewCredate, R.id.textViewSupplyername,
						R.id.textViewSupplyeropcode, R.id.textViewGoods,
						R.id.textViewCbj0, R.id.textViewYyj,
						R.id.textViewProfitrate, R.id.textViewCbj1,
						R.id.textViewCbj2, R.id.textViewCbj3 });
		mListview.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the footer item loads the next page
				if (position == list1.size() && lastitem_requestmore) {
					nextPage();
				}
			}
		});
		// Before API 19, a ListView footer has to be added before setAdapter.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// showDialog calls this once per id; the searching and download cases call show()
		// themselves before returning the dialog.
		switch (id) {
		case DIALOG_SEARCHING:
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			dialog = mSearchingDialog;
			break;
		case DIALOG_DOWNLOAD_PROGRESS:
			this.mProgressDialog = new ProgressDialog(this);
			this.mProgressDialog.setMessage("下载文件...");
			this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.mProgressDialog.setCancelable(false);
			this.mProgressDialog.show();
			dialog = this.mProgressDialog;
			break;
		case DIALOG_SEARCH:
			final ScrollView scrollview = new ScrollView(this);
			final EditText input2 = new EditText(this);
			final TextView mTv1 = new TextView(this);
			final TextView mTv2 = new TextView(this);
			// 初始化日期选择器
			final DatePicker dstart = new DatePicker(this);
			final DatePicker dend = new DatePicker(this);
			Calendar c = Calendar.getInstance();
			// Both pickers start at today; their change listeners do nothing, so the dates are
			// read only when OK is pressed.
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
					.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker picker, int year,
								int month, int day) {
						}
					});
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
					.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker picker, int year,
								int month, int day) {
						}
					});
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setText(R.string.enddate);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setTextColor(Color.WHITE);
			input2.setHint("品名/编码");
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input2);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			scrollview.addView(ll);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.str_search)
					.setView(scrollview)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ArrayList<HashMap> cons = new ArrayList<HashMap>();
									String value2 = input2.getText().toString();
									if (value2 != null && !"".equals(value2)) {
										// a leading Latin letter means an operation code, otherwise a goods name
										int firstChar = (int) value2.charAt(0);
										// Codes 65 to 122 cover 'A' to 'Z' and 'a' to 'z', plus
										// the six symbols between them. So "ab1" searches opcode
										// like "AB1", while a name starting with a Chinese
										// character searches goodsname like "%" followed by the
										// text.
										if (firstChar >= 65 && firstChar <= 122)
											cons.add(MakeupConditions.clike(
													"opcode",
													value2.toUpperCase()));
										else
											cons.add(MakeupConditions.clike(
													"goodsname",
													"%" + value2));
									}
									// DatePicker months are zero-based, so month index 2 becomes
									// "3"; neither month nor day is zero-padded.
									String credate = dstart.getYear() + "-"
											+ (dstart.getMonth() + 1) + "-"
											+ dstart.getDayOfMonth();
									String credate2 = dend.getYear() + "-"
											+ (dend.getMonth() + 1) + "-"
											+ dend.getDayOfMonth();
									HashMap condition = new HashMap();
									condition.put("fieldName", "credate");
									condition.put("opera", "oper_between");
									condition.put("value1", credate);
									// The end time is pushed to the last second of the end day, so
									// rows created during that day fall inside the between range.
									condition.put("value2", credate2
											+ " 23:59:59");
									cons.add(condition);

									// A new search always starts from row 0 with pages of 20 rows;
									// both values are kept as strings because dsr.requestData
									// takes them that way.
									startidx = "0";
									pagerownum = "20";
									requery = false;
									lastitem_requestmore = false;
									list1.clear();
									dsr.clearCondition();
									dsr.pushConditions(cons);
									if (beforeQuery())
										new QueryTask().execute();
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// new Integer parses the strings and throws NumberFormatException on non-numeric text; for
		// example, startidx "20" with pagerownum "20" gives "40".
		int nextidx = new Integer(startidx).intValue();
		nextidx += new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if (beforeQuery())
			new QueryTask().execute();
	}

	@Override
	public String doQuery() {
		String err = "";
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		try {
			// Any "error" key makes the call return its text before the rows are read.
			for (Iterator iterator = obj.keys(); iterator.hasNext();) {
				String key = (String) iterator.next();
				if ("error".equals(key)) {
					err = obj.get("error").toString();
					return err; // 出错
				}
			}
			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			// The value is not used, but getString throws JSONException when "totalrows" is
			// absent, so such a reply ends in the catch below.
			obj.getString("totalrows");

			if (jsa.length() > 0) {
				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					Map<String, String> m = new HashMap<String, String>();
					// the summary row is added as an empty item
					if (map.getString("rownum_")
							.equals("汇总合计") == false) {
						String opcode = map.getString("opcode");
						String goodsname = map.getString("goodsname");
						String goodstype = map.getString("goodstype");
						String prodarea = map.getString("prodarea");
						String supplyername = map
								.getString("supplyername");
						String supplyeropcode = map
								.getString("supplyeropcode");
						String credate = map.getString("credate");
						String grossprofit = map
								.getString("grossprofit");
						String profitrate = map
								.getString("profitrate");
						String salemoney = map.getString("salemoney");
						String yyj = map.getString("yyj");
						String pyj = map.getString("pyj");
						String lyj = map.getString("lyj");
						String cbj0 = map.getString("cbj0");
						String cbj1 = map.getString("cbj1");
						String cbj2 = map.getString("cbj2");
						String cbj3 = map.getString("cbj3");
						m.put("supplyeropcode", "(" + supplyeropcode
								+ ")");
						m.put("supplyername", supplyername);

						m.put("credate", "计算日期:" + credate);
						m.put("goods", "" + opcode + "/" + goodsname
								+ "/" + goodstype + "/" + prodarea);
						m.put("profitrate", "销售额:" + salemoney + "\n毛利:"
								+ grossprofit + "\n毛利率:" + profitrate);
						m.put("yyj", "医优价:" + yyj + "  批优:" + pyj
								+ "  零优:" + lyj);
						m.put("cbj0", "成本价0:  " + cbj0);
						m.put("cbj1", "成本价1:  " + cbj1);
						m.put("cbj2", "成本价2:  " + cbj2);
						m.put("cbj3", "成本价3:  " + cbj3);
					}
					// Each row is handed to addRow with the adapter, including the empty map built
					// for the summary row.
					addRow(list1, m, adapter);
				}
				// The current page is startidx / pagerownum + 1. For example, startidx 40 with 20
				// rows per page is page 3, so a totalpage of 5 sets the flag and a totalpage of 3
				// clears it.
				if (new Integer(totalpage).intValue() > new Integer(
						startidx)
						.intValue()
						/ new Integer(pagerownum).intValue() + 1)
					lastitem_requestmore = true;
				else
					lastitem_requestmore = false;
			} else {
				// An empty page leaves lastitem_requestmore false, as set by the search or by
				// nextPage, so the end-of-list footer is shown.
				return "没有查找到相关货品信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// JSON problems come back as the exception message and are shown to the user like
			// server errors.
			return e.getMessage();
		}

		return err;
	}

	public void download() {
		// An export is offered only once a query has put rows into the list.
		if (list1.size() == 0) {
			mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			// The export gets its own module id and the same comma-separated field names that
			// doQuery reads from each row; the returned string is the URL the task fetches.
			String urlstr = dsr
					.download("FuncCosthisqueryDownLoad",
							"credate,opcode,goodsname,goodstype,prodarea,supplyername,supplyeropcode,grossprofit,profitrate,salemoney,yyj,pyj,lyj,cbj0,cbj1,cbj2,cbj3");
			if (beforeQuery())
				new DownloadFileAsync().execute(urlstr);
		}
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			// The server is reached with the session id as the Cookie value, not as a name=value
			// pair built here.
			HttpGet request = new HttpGet(aurl[0]);
			request.setHeader("Cookie", appstate.getSessionid());
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response;
				response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					long lenghtOfFile = entity.getContentLength();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					java.util.Calendar calendar = java.util.Calendar
							.getInstance();
					// mkdir creates only the last directory level, and its result is not checked
					// before the file is opened.
					File f = new File("/sdcard/pelrefen/");
					if (!f.exists() && !f.isDirectory())
						f.mkdir();
					// The name carries the time to the second, for example costhis plus 14 digits
					// plus .xls, so two exports within the same second write to the same name.
					OutputStream output = new FileOutputStream(
							"/sdcard/pelrefen/costhis" + sdf
									.format(calendar.getTime())
									+ ".xls");
					// assumed size when the server sends no content length
					if (lenghtOfFile == -1)
						lenghtOfFile = 29 * 1024;
					int count;
					byte data[] = new byte[1024];
					long total = 0;
					int downloadPercent = 0;
					// 下载
					while ((count = inputStream.read(data)) != -1) {
						total += count;
						// The first chunk always publishes, and later chunks publish while the
						// percent exceeds downloadPercent, which rises by one per publish. With
						// the assumed 29696 bytes, 1024 bytes gives 3 and 2048 gives 6. A file
						// larger than the assumed size yields values above 100.
						if (downloadPercent == 0
								|| (int) (total * 100 / lenghtOfFile)
										- downloadPercent > 0) {
							++downloadPercent;
							publishProgress("" + (int) (total * 100 / lenghtOfFile));

						}
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					inputStream.close();
				} else
					return "下载文件失败!";
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Errors are only printed, and onPostExecute dismisses the progress dialog whatever the result
			// is.
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// This field holds the horizontal dialog built for DIALOG_DOWNLOAD_PROGRESS in onCreateDialog.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
			// closes.
			closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
		}
	}

	class QueryTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// The page request runs here, on the worker thread, rather than in onPreExecute or
			// onPostExecute.
			String restr = doQuery();
			return restr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Footer state 2 is used when more pages follow, state 4 otherwise, and state 3 while
			// the request runs.
			if (lastitem_requestmore) {
				showFooter(2);
			} else { // 最后一页(本次没查询到数据)
				showFooter(4);
			}
			// An empty result clears the message line; otherwise the error or no-data text is
			// shown.
			mTextview.setText(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showFooter(3);// 正在查询数据...
			mTextview.setText("");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// doQuery never publishes progress, so this is not reached by the query.
			super.onProgressUpdate(values);
		}
	}
}
