/*
 * Shows the line items of one sales order, picked by the salesid extra, as a paged list, and can
 * export them as a spreadsheet. onCreate and the search dialog both reset the shared paging fields
 * (startidx, pagerownum, lastitem_requestmore), load conditions into dsr and start a QueryTask.
 * QueryTask's background doQuery fetches one page and appends its rows to list2, and onPostExecute
 * then refreshes the adapter and sets the footer. A footer tap calls nextPage, which moves
 * startidx on by one page and queries again with the same conditions. download asks dsr for an
 * export URL, and DownloadFileAsync saves the response under /sdcard/pelrefen/document/ and then
 * offers to open it on the screen held in current.
 */
package com.pelrefen.Activity.func.myorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.graphics.Color;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields and helpers used here but not declared here (dsr, adapter, startidx, pagerownum,
 * lastitem_requestmore, beforeQuery, showFooter, addRow and the DIALOG_ ids) are inherited through
 * BaseActivity.
 */
public class detailActivity extends BaseActivity {
	private ListView mListview1;
	/**
	 * Backing list of the adapter. It is cleared before each fresh query and grows page by page,
	 * so its size is also the footer's position.
	 */
	ArrayList<HashMap<String, String>> list2 = new ArrayList<HashMap<String, String>>();

	/** The screen now shown; a download finishing after the screen was recreated reports to it. */
	static detailActivity current;

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so a download that finishes later reports to this instance rather than to a
		// screen that has been closed.
		current = this;
		setContentView(R.layout.myorder_detaillistview);
		Bundle mybundle = this.getIntent().getExtras();
		// The order key whose detail lines are listed; it becomes the only query condition.
		String salesid = mybundle.getString("salesid");

		// The query is bound to the user's session id, so every page request and export runs as
		// the logged-in user.
		dsr = new DataSetRequest(null, "func-myordermgr-3g-detailgrid",
				"query", "scm_sa_dtl_phone_v", "FuncMyordermgrNorQuery", "", "",
				"", appstate.getSessionid());

		ArrayList<HashMap> cons = new ArrayList<HashMap>();
		// Built here but only handed to dsr at pushConditions below, after the list and adapter
		// exist.
		cons.add(MakeupConditions.ceq("salesid", salesid));
		mTextview = (TextView) findViewById(R.id.TextView01);

		mButtonClose = (Button) findViewById(R.id.ButtonClose);
		mButtonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish(); // 结束当前Activity,即退回上一Activity
			}
		});

		list2.clear();

		mListview1 = (ListView) findViewById(R.id.ListView01);
		adapter = new ExtendSimpleAdapter(
				this,
				list2,
				R.layout.myorder_detaillistitem,
				new String[] { "goods", "typeprodarea", "goodsqtys",
						"sodtlstatus", "unitprice", "total_line", "lotno" },
				new int[] { R.id.textViewGoods, R.id.textViewTypeprodarea,
						R.id.textViewGoodsqtys, R.id.textViewSodtlstatus,
						R.id.textViewUnitprice, R.id.textViewTotal_line,
						R.id.textViewLotno });
		mListview1.setOnItemClickListener(new AdapterView.OnItemClickListener() { // Item点击监听(这里的id即代表第i条数据)
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The footer is added after the data rows, so its position equals list2.size()
						// (the list gives a footer the id -1).
						// Only a tap on the footer fetches the next page, and only while
						// lastitem_requestmore says more pages exist.
						if (position == list2.size() && lastitem_requestmore)
							nextPage();
					}
				});
		// The footer is added before setAdapter because older Android versions reject
		// addFooterView once an adapter is set.
		mListview1.addFooterView(footerLayout);
		mListview1.setAdapter(adapter);
		// Paging starts at row 0 with 20 rows per page; nextPage later advances startidx by
		// pagerownum.
		startidx = "0";
		pagerownum = "20";
		requery = false;
		lastitem_requestmore = false;
		list2.clear();
		// Conditions are cleared before they are pushed, so none carry over from an earlier query
		// on the same dsr.
		dsr.clearCondition();
		dsr.pushConditions(cons);
		if (beforeQuery()) {
			new QueryTask().execute();
		}
	}


	/**
	 * Called through showDialog, which caches each dialog by id, so a case builds its dialog only
	 * once until removeDialog drops it.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ScrollView scrollview = null;
		EditText input = null;
		TextView mTv1 = null, mTv2 = null;
		DatePicker dstart = null, dend = null;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(detailActivity.this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so it stays until the download's onPostExecute closes it.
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

		// Builds a search form with a customer field and two date pickers, both starting at
		// today's date.
		case DIALOG_SEARCH:

			scrollview = new ScrollView(this);
			input = new EditText(this);
			mTv1 = new TextView(this);
			mTv2 = new TextView(this);
			dstart = new DatePicker(this);
			dend = new DatePicker(this);
			// 获取Calendar对象的一个实例
			Calendar c = Calendar.getInstance();
			// 设置当前的年月日
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
						}
					});
			dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {
						@Override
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
			input.setHint("客户名称/编码");
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			scrollview.addView(ll);

			// Final copies so the OK listener can read the widgets after this method returns.
			final EditText input_ = input;
			final DatePicker dstart_ = dstart;
			final DatePicker dend_ = dend;
			Dialog d;
			d = new AlertDialog.Builder(this)
					.setTitle(R.string.str_search)
					.setView(scrollview)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ArrayList<HashMap> cons = new ArrayList<HashMap>();
									String value = input_.getText().toString();
									// An empty field adds no customer condition. A leading digit
									// is matched against the customer code as typed; any other
									// first character is matched against the name with a '%' put
									// in front.
									if (value != null && !"".equals(value)) {
										char firstchar = value.charAt(0);
										if (firstchar >= '0'
												&& firstchar <= '9') {

											cons.add(MakeupConditions.clike(
													"customopcode", value));
										} else {
											cons.add(MakeupConditions.clike(
													"customname", "%"
															+ value));
										}
									}
									String credate = "";
									// DatePicker months start at 0, so 1 is added; a January pick
									// gives month "1".
									credate += dstart_.getYear() + "-"
											+ (dstart_.getMonth() + 1) + "-"
											+ dstart_.getDayOfMonth();
									String credate2 = "";
									credate2 += dend_.getYear() + "-"
											+ (dend_.getMonth() + 1) + "-"
											+ dend_.getDayOfMonth();
									HashMap condition = new HashMap();
									condition.put("fieldName", "credate");
									condition.put("opera", "oper_equal");
									condition.put("value1", credate);
									// The end date is extended to 23:59:59 so rows created during
									// the whole last day still match.
									condition.put("value2", credate2
											+ " 23:59:59");
									cons.add(condition);
									cons.add(MakeupConditions.ceq(
											"credate__2", credate2
													+ " 23:59:59"));
									// Repeats onCreate's reset, so a new search starts at the
									// first page with an empty list.
									startidx = "0";
									pagerownum = "20";
									requery = false;
									lastitem_requestmore = false;
									list2.clear();
									dsr.clearCondition();
									dsr.pushConditions(cons);
									if (beforeQuery()) {
										new QueryTask().execute();
										Log.v("testquery", "theinput----->"
												+ value);
									}
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();

			return d;
		default:
			dialog = null;
		}

		return dialog;
	}

	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// startidx and pagerownum are kept as strings. With "0" and "20" the next start is 20,
		// then 40.
		int nextidx = new Integer(startidx).intValue()
				+ new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if (beforeQuery())
			new QueryTask().execute();
	}

	/**
	 * Runs on the QueryTask background thread and hands each row to the UI thread, which appends it
	 * to list2. It returns "" on success, otherwise a message for the user.
	 */
	public String doQuery() {

		String reponse;

		// needpagecount is passed so the answer carries totalpage, which the paging test below
		// needs.
		JSONObject json = dsr.requestData(startidx, pagerownum, needpagecount);

		try {
			// A reply with an "error" key stops here, and its text becomes the message shown to
			// the user.
			Iterator<String> ik = json.keys();
			while (ik.hasNext())
				if ("error".equals(ik.next())) {
					reponse = json.get("error").toString();

					return reponse;
				}

			JSONArray jsa = json.getJSONArray("rows");

			// getString throws when totalpage or totalrows is missing; the catch below then
			// returns the exception message.
			String totalpage = json.getString("totalpage");
			String totalrows = json.getString("totalrows");
			if (jsa.length() > 0) {
				Log.v("queryActivity", "simpleAdapter");
				JSONObject js_sub = null;
				HashMap m = null;
				for (int i = 0; i < jsa.length(); ++i) {
					js_sub = jsa.getJSONObject(i);
					m = new HashMap<String, String>();
					String rownum = js_sub.getString("rownum_");

					// The summary-total row skips field extraction, so its map stays empty but is
					// still handed to addRow.
					if (!rownum.equals("汇总合计")) {
						String goodsopcode = js_sub.getString("goodsopcode");
						String goodsname = js_sub.getString("goodsname");
						String goodstype = js_sub.getString("goodstype");
						String prodarea = js_sub.getString("prodarea");
						String goodsunit = js_sub.getString("goodsunit");
						String unitprice = js_sub.getString("unitprice");
						String goodsqty = js_sub.getString("goodsqty");
						String rationqty = js_sub.getString("rationqty");
						String total_line = js_sub.getString("total_line");
						String saldtlstatus = js_sub.getString("saldtlstatus");
						String lotno = js_sub.getString("lotno");

						// Display values are joined into labelled strings matching the adapter's
						// keys, e.g. "(" + code + ")" + name.
						m.put("goods", "(" + goodsopcode + ")" + goodsname);
						m.put("opcode", goodsopcode);
						m.put("goodsname", goodsname);
						m.put("goodstype", goodstype);
						m.put("prodarea", prodarea);
						m.put("typeprodarea", goodstype + "/" + prodarea + "/"
								+ goodsunit);
						m.put("goodsunit", goodsunit);
						m.put("unitprice", "单价(￥):" + unitprice);
						m.put("goodsqty", goodsqty);
						m.put("rationqty", rationqty);
						m.put("total_line", "金额:" + total_line);
						m.put("sodtlstatus", "细单状态:" + saldtlstatus);
						m.put("goodsqtys", "数量:" + goodsqty + "  实配数量:"
								+ rationqty);
						m.put("lotno", "批号:" + lotno);

					}
					addRow(list2, m, adapter);
					m = null;

				}

				int i_totalpage = new Integer(totalpage).intValue();

				int i_startidx = new Integer(startidx).intValue();
				int i_pagerownum = new Integer(pagerownum).intValue();
				// The current page number is startidx / pagerownum + 1. With startidx 20,
				// pagerownum 20 and totalpage 3, page 2 is below 3, so more pages remain.
				if (i_totalpage > (i_startidx / i_pagerownum + 1))
					lastitem_requestmore = true;
				else
					lastitem_requestmore = false;

				reponse = "";

				jsa = null;
			} else {

				// An empty page returns this message and leaves lastitem_requestmore unchanged.
				reponse = "没有查找到细单信息";
			}
			json = null;
		} catch (JSONException e) {
			e.printStackTrace();

			reponse = e.getMessage();
		}

		return reponse;
	}

	public void download() {
		// Export is refused until at least one row has been loaded.
		if (list2.size() == 0) {

			Toast.makeText(this, "还没有查询到数据，不能下载!", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// The export URL is built from dsr's current conditions, so it covers the same rows as the
		// list, limited to the listed columns.
		String url = dsr
				.download(
						"FuncMyordermgrDownLoad",
						"goodsopcode,goodsname,goodstype,prodarea,goodsunit,unitprice,goodsqty,rationqty,lotno,total_line");

		new DownloadFileAsync().execute(url);

	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("返回？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								finish();

							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> { // (参数， 进度，
																		// 返回值)

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			
			// The session id goes in the Cookie header so the server sees the same login as the
			// queries.
			HttpGet request = new HttpGet(aurl[0]);
			request.setHeader("Cookie",
					appstate.getSessionid());

			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				// Any status other than 200 returns "0", which onPostExecute treats as a failure,
				// like a null result.
				if (response.getStatusLine().getStatusCode() == 200) {

					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					long lenghtOfFile = entity.getContentLength();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					Calendar t = Calendar.getInstance();

					// mkdir creates one level only, so the parent directory is made before its
					// document subdirectory.
					File dir = new File("/sdcard/pelrefen/");
					if (!dir.exists() && !dir.isDirectory()) {
						dir.mkdir();
					}
					dir = new File("/sdcard/pelrefen/document/");
					if (!dir.exists() && !dir.isDirectory()) {
						dir.mkdir();
					}
					dir = null;
					// Named by the current time to the second, with an .xls extension.
					String sc_filepath = "/sdcard/pelrefen/document/"
							+ sdf.format(t.getTime()) + ".xls";
					OutputStream outStream = new FileOutputStream(sc_filepath);
					// When the server gives no length, 29 KB is assumed so the percentage can
					// still be computed.
					if (lenghtOfFile == -1)
						lenghtOfFile = 1024 * 29;

					byte[] buf = new byte[1024];
					long total = 0;
					int process;
					int i = 0;
					int len1 = 0;
					while ((len1 = inputStream.read(buf)) != -1) {
						total += len1;
						// i counts published updates. The first chunk always publishes, and later
						// chunks publish only when the percentage exceeds that count.
						if (i == 0
								|| ((process = (int) (total * 100 / lenghtOfFile))
										- i > 0)) {
							i++;
							publishProgress(""
									+ (int) (total * 100 / lenghtOfFile));
						}
						outStream.write(buf, 0, len1);

					}

					outStream.flush();
					outStream.close();
					inputStream.close();

					return sc_filepath;
				}else
				{
					return ("0");
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}  catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Caught exceptions return null, which onPostExecute also reports as a failed
			// download.
			return null;

		}

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// The progress text is a whole-number percentage produced by doInBackground.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String filepath) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog closes.
			closeDialog(detailActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
			downloadfilepath = "";
			String showinfo = "";
			// Only a real path enables opening; "0" and null both leave downloadfilepath empty.
			if (filepath != null&&!"0".equals(filepath)) {
				downloadfilepath = filepath;
				showinfo = "下载完成!\n打开文件?\n(需要先安装阅读Excel文件的软件)";
			} else {
				showinfo = "文件下载失败，请重新下载";

			}
			// Built on current, not on the outer instance, so the prompt appears on the screen
			// that is now showing.
			new AlertDialog.Builder(current)
					.setTitle("提示")
					.setMessage(showinfo)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// After a failed download the OK button just closes the
									// prompt.
									if (!"".equals(downloadfilepath)) {

										Intent itt = new Intent(
												Intent.ACTION_VIEW);
										itt.setAction(android.content.Intent.ACTION_VIEW);
										File f = new File(downloadfilepath);
										itt.setDataAndType(
												Uri.fromFile(f),
												"application/vnd.ms-excel");
										try {
											// Started from current; if no app handles the Excel
											// MIME type, the message goes to that screen's text
											// view instead.
											current.startActivity(itt);
										} catch (ActivityNotFoundException e) {
											current.mTextview.setText("没有找到阅读Excel文件的软件");
										}

									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		}
	}

	class QueryTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String restr = null;
			restr = doQuery();
			return restr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The footer state is picked from lastitem_requestmore, which doQuery set for this
			// page.
			if (lastitem_requestmore)
				showFooter(2);
			else
				showFooter(4);
			// doQuery returns "" on success, so only errors and the no-rows message are shown as a
			// toast.
			if (result != null && !"".equals(result)) {

				Toast.makeText(detailActivity.this, result, Toast.LENGTH_SHORT)
						.show();
			}
			// doQuery handed its rows to the UI thread, so they are all in list2 by now.
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The footer changes state while a page loads, before doQuery runs.
			showFooter(3);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

	}
}
