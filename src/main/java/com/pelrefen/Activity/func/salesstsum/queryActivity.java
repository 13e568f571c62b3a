/*
 * Shows a paged list of summed goods quantities for one chosen stage, fetched through
 * DataSetRequest, and can save the same query as a spreadsheet file. On start, retStageTask loads
 * the user's stages through BAMethod. The search dialog then needs a chosen stage and optional
 * goods-name text; it resets paging and runs QueryTask, whose doQuery appends rows to list1 and
 * sets lastitem_requestmore. A tap on the list footer calls nextPage, which moves startidx on by
 * one page and queries again. Download asks dsr for a URL and DownloadFileAsync saves the response
 * under /sdcard/pelrefen, then offers to open it.
 */
package com.pelrefen.Activity.func.salesstsum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;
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
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class queryActivity extends BaseActivity {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each must stay distinct from the
	 * others, DIALOG_SEARCH included.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private static final int DIALOG_SEARCH = 256; // 设置查询条件
	public static final int DIALOG_SEARCHING = 2;
	public static final int DIALOG_STAGE = 3;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mSearchingDialog;
	private DataSetRequest dsr;
	private BAMethod ba;
	private PelrefenApp appstate;
	/**
	 * Stage field of the search dialog, created once in onCreate so the stage chooser and
	 * retStageTask can write the chosen stage name into it.
	 */
	private EditText input2;

	private SimpleAdapter adapter_stage;
	private ArrayList<HashMap<String, String>> list_stage = new ArrayList<HashMap<String, String>>();

	/**
	 * Paging position and page size kept as strings for dsr.requestData and parsed to integers for
	 * arithmetic; the search button sets them to "0" and "20".
	 */
	private String startidx;
	private String pagerownum;

	private boolean requery = false;

	private Button mButtonQuery;
	private Button mButtonDownload;
	private Button mButtonClose;
	private TextView mTextview;
	/**
	 * True only while the server reports more pages; the footer tap and the footer state both
	 * depend on it.
	 */
	private boolean lastitem_requestmore = false;

	/**
	 * Sent with every page request.
	 */
	private String needpagecount = "true";
	private String downloadfilepath = "";
	/**
	 * Becomes true once stages are loaded or one is picked; until then, tapping the stage field
	 * fetches stages instead of opening the chooser.
	 */
	private boolean initflag = false;
	/**
	 * Stays empty until a stage is chosen, and the search is refused while it is empty.
	 */
	private String selectedstageid = "";
	private String selectedstagename = "";

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any task starts so that finishing tasks can tell whether this screen is still
		// the one shown.
		current = this;
		setContentView(R.layout.querylistview);
		appstate = (PelrefenApp) this.getApplicationContext();
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface",
				appstate.getSessionid(), ConstSet.base);
		String store = null;
		String gridcode = "func-salesstsumarizequery-grid";
		String queryType = "query";
		String dataSource = "salesstquerysumarize";
		String querymoduleid = "FuncSalesstqueryNorQuery";
		String sumfieldnames = "goodsqty";
		String stagetype = "SALESFLOWS";
		String stageid = "1";
		// The stage id here is only a starting value; the search button overwrites dsr.stageid
		// with the chosen stage before each query.
		dsr = new DataSetRequest(store, gridcode, queryType, dataSource,
				querymoduleid, sumfieldnames,stagetype,stageid, appstate.getSessionid());
		
		input2=new EditText(this);
		

		mTextview = (TextView) findViewById(R.id.TextView01);
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) findViewById(R.id.ButtonClose);

		mButtonDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				download();
			}
		});
		mButtonQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// list1 is shared with the adapter, so it is emptied before the adapter is built over it.
		list1.clear();
		mListview = (ListView) findViewById(R.id.ListView01);
		mListview.setFastScrollEnabled(true);
		adapter = new ExtendSimpleAdapter(this, list1,
				R.layout.salesstsum_listitem, new String[] { "goods",
						"prodarea", "goodstype", "goodsqty" }, new int[] {
						R.id.textViewGoods, R.id.textViewProdarea,
						R.id.textViewGoodstype, R.id.textViewGoodsqty });

		// Backs the stage chooser; doQueryStage refills list_stage, which this adapter reads.
		adapter_stage = new SimpleAdapter(this, list_stage,
				R.layout.salesflow_stage_listitem, new String[] { "stagename" },
				new int[] { R.id.textViewStagename });


		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The footer is added after the rows, so its position equals list1.size(); with 20
				// rows the footer is at 20, and a tap there loads more only when more pages
				// remain.
				if (pos == list1.size() && lastitem_requestmore == true) {
					// 点击了最后一个上拉加载那儿
					nextPage();
				}
			}
		});

		// On older Android versions a footer must be added before setAdapter, so this order
		// matters.
		mListview.addFooterView(footerLayout);

		mListview.setAdapter(adapter);

		 // Stages are fetched at once so a single stage can be filled in before the user opens the
		 // search dialog.
		 if (beforeQuery()) { new retStageTask().execute(); }
		 
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and then reuses the returned dialog, so each case
		// builds its dialog only on first use.
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		case DIALOG_SEARCHING:
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);/* 风火轮 */
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			return mSearchingDialog;
		case DIALOG_STAGE:
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("请选择站点");
			// -1 starts the chooser with nothing checked; which indexes list_stage because the
			// adapter reads the same list.
			adb.setSingleChoiceItems(adapter_stage, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							HashMap<String, String> stage = list_stage.get(which);
									 selectedstageid = stage.get("stageid");
									 selectedstagename = stage.get("stagename");
							input2.setText(selectedstagename);
							dialog.dismiss();
							initflag=true;
						}
					});
			return adb.create();

		case DIALOG_SEARCH:
			ScrollView scrollview = new ScrollView(this);
			final EditText input = new EditText(this);
			input.setHint(R.string.salesflow_searchstr);
			
			
			input2.setHint("请选择站点");
			// TYPE_NULL keeps the keyboard away, so the stage can only be set by choosing it from
			// the list.
			input2.setInputType(InputType.TYPE_NULL);
			input2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Before stages have loaded, a tap fetches them; retStageTask then fills in a
					// single stage or opens the chooser.
					if (!initflag)
					{
						if (beforeQuery()) { new retStageTask().execute(); }
					}
					else
					{
						showDialog(DIALOG_STAGE);
					}
				}
			});

			final LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input2);
			ll.addView(input);
			scrollview.addView(ll);

			return new AlertDialog.Builder(queryActivity.this)
					.setTitle(R.string.str_search)
					.setView(scrollview)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String value = input.getText().toString();
									ArrayList<HashMap> cons = new ArrayList<HashMap>();
									// Blank text adds no condition, so only the stage narrows the
									// query; otherwise the goods name is matched against the text
									// with "%" put in front.
									if (value != null && "".equals(value) != true)
										cons.add(MakeupConditions.ceq("goodsname",
												"%" + value));
									
									// A query is sent only with a chosen stage; otherwise an alert
									// asks for one and paging stays as it was.
									if ("".equals(selectedstageid)!=true&&selectedstageid!=null)
									{
										dsr.stageid = selectedstageid;
								
										// A new search starts from the first page of 20 rows with
										// no footer loading and an empty list, so old rows never
										// mix with new ones.
										startidx = "0";
										pagerownum = "20";
										requery = false;
										lastitem_requestmore = false;
										list1.clear();
										// Conditions from the previous search are cleared first so
										// they do not pile up.
										dsr.clearCondition();
										dsr.pushConditions(cons);
										if (beforeQuery()) {
											new QueryTask().execute();
											Log.v("testquery", "theinput----->" + value);
										}
									}
									else
									{
										new AlertDialog.Builder(queryActivity.this)
										.setTitle("提示")
										.setMessage("请选择站点")
										.setPositiveButton("确定",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.show();
									}
								}
							}).setNegativeButton(R.string.cancel, null).create();
		}
		return null;
	}

	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// Moves the window on by one page: startidx "20" with pagerownum "20" becomes "40".
		Integer idx = new Integer(startidx);
		Integer rownum = new Integer(pagerownum);
		Integer nextidx = idx + rownum;
		startidx = String.valueOf(nextidx);

		adapter.notifyDataSetChanged();
		mListview.setSelection(list1.size() + 1);

		if (beforeQuery()) {
			new QueryTask().execute();
		}
	}

	@Override
	public String doQuery() {
		String message = "";
		// Runs on the QueryTask background thread; the returned text becomes the status line, and
		// an empty string means success.
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		try {
			// If the answer has an "error" key, its text is returned and no rows are read.
			Iterator it = obj.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				if ("error".equals(key)) {
					Object err = obj.get("error");
					message = err.toString();
					return message;
				}
			}

			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			String totalrow = obj.getString("totalrows");
			if (jsa.length() > 0) {
				for (int j = 0; j < jsa.length(); j++) {

					JSONObject row = jsa.getJSONObject(j);
					Map<String, String> values = new HashMap<String, String>();
					StringBuffer goodsInfo = new StringBuffer();
					String goodsqty = row.getString("goodsqty");

					String rownum = row.getString("rownum_");
					// The row whose rownum_ holds the total label carries the grand total; it goes
					// to sumfieldString and is not listed.
					if (rownum.equals("汇总合计")) {
						sumfieldString = "合计:" + goodsqty;
						continue;
					}
					else
					{
						String opcode = row.getString("opcode");

						// Goods are shown as opcode, a slash and then the goods name.
						goodsInfo.append(opcode + "/");
						String gn = row.getString("goodsname");
						goodsInfo.append(gn);
						String gu = row.getString("goodsunit");
						String cd = row.getString("prodarea");
						String goodstype = row.getString("goodstype");

						values.put("prodarea", "产地:" + cd);
						values.put("goods", "品名:" + goodsInfo.toString());

						values.put("goodstype", "规格:" + goodstype + "/" + gu);
						values.put("goodsqty", "数量:" + goodsqty);
						addRow(list1, values, adapter);
					}
				}
				// more pages remain when the total page count exceeds the current page
				Integer pagecount = new Integer(totalpage).intValue();
				Integer startrow = new Integer(startidx).intValue();
				Integer rownum = new Integer(pagerownum).intValue();
				// Integer division gives the zero-based page: startidx 40 with 20 rows is page 2,
				// and with totalpage 3 the test 3 > 3 fails, so no more pages are offered.
				int curpage = startrow / rownum;

				if (pagecount > (curpage + 1)) {
					lastitem_requestmore = true;
				} else {
					lastitem_requestmore = false;
				}
				message = "";

			} else {
				// An empty rows array returns this message and leaves lastitem_requestmore as it
				// was; nextPage has already cleared it.
				message = "没有查找到相关品种信息";
				return message;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			message = e.getMessage();

		}
		return message;
	}

	class QueryTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String restr = doQuery();
			return restr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The footer state follows lastitem_requestmore, which doQuery set on the background
			// thread before this runs.
			if (lastitem_requestmore == true) {
				showFooter(2);
			} else {
				showFooter(4);
			}

			mTextview.setText(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears the previous status text while the page loads.
			showFooter(3);
			mTextview.setText("");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

	}
	
	class retStageTask extends AsyncTask<Map, String, String> {

		@Override
		protected String doInBackground(Map... params) {
			String ret = doQueryStage();
			return ret;
		}
				
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) looks the stages up itself.
			if (current != queryActivity.this) {
				return;
			}
			// The searching dialog opened in onPreExecute is closed before either result branch
			// runs.
			dismissDialog(DIALOG_SEARCHING);
			if ("success".equals(result)) {
				initflag=true;
				// One stage is filled in directly with no chooser; more than one opens the
				// chooser.
				if(list_stage.size()==1)
				{
					//only one 
					HashMap<String, String> stage = list_stage.get(0);
					selectedstageid = stage.get("stageid");
					selectedstagename = stage.get("stagename");
					input2.setText(selectedstagename);
				}
				else
				{
					showDialog(DIALOG_STAGE);
				}
				
				
			} else {
				new AlertDialog.Builder(queryActivity.this)//.this代表存在的活动类
						.setTitle("提示")
						.setMessage(result)
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
							}
						})
						.show();

			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_SEARCHING);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

	}

	public void download() {

		// Export is offered only after a query has listed rows.
		if (list1.size() == 0) {
			mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			// The second argument names the columns written to the file, in this order.
			String url = dsr.download("FuncSalesstqueryDownLoad",
					"opcode,goodsname,goodstype,goodsunit,prodarea,goodsqty");
			if (beforeQuery()) {
				new DownloadFileAsync().execute(url);
			}
		}

	}
	
	public String doQueryStage() {
		String message = "";
		Map pcfg;
		pcfg = new HashMap();
		// Asks the back end method retStage of this module, with one empty parameter map as its
		// argument list.
		pcfg.put("moduleid", "FuncSalesflowsqueryNorQuery");
		pcfg.put("methodName", "retStage");
		pcfg.put("callbackRely", "");
		List ls = new ArrayList();
		ls.add(new HashMap());
		pcfg.put("params", ls);

		JSONObject obj = null;
		try {
			// Any failure of the call, or of the cast to JSONObject, returns the exception's
			// message as the result.
			obj = (JSONObject) ba.invoke(pcfg);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}

		try {
			Iterator it = obj.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				if ("error".equals(key)) {
					Object err = obj.get("error");
					message = err.toString();
					return message;
				}
			}

			// Stage rows are nested under "data", unlike the goods query, which reads "rows" at
			// the top level.
			JSONObject data = (JSONObject) obj.get("data");
			JSONArray jsa = data.getJSONArray("rows");
			if (jsa.length() > 0) {
				// The old stage list is replaced only when the server returns stages; an empty
				// answer keeps it and returns a message.
				list_stage.clear();
				for (int j = 0; j < jsa.length(); j++) {

					JSONObject row = jsa.getJSONObject(j);
					Map<String, String> values = new HashMap<String, String>();
					StringBuffer goodsInfo = new StringBuffer();

					String stageid = row.getString("stageid");

					String stagename = row.getString("stagename");

					
					values.put("stageid", stageid);
					values.put("stagename", stagename);
					

					list_stage.add((HashMap<String, String>) values);
				}

				message = "success";
			} else {
				message = "没有查找到该用户的站点信息";
				return message;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			message = e.getMessage();

		}
		return message;
	}


	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			HttpGet request = new HttpGet(aurl[0]);
			// The session id is sent as the Cookie header so the server treats the request as part
			// of the logged-in session.
			request.setHeader("Cookie", appstate.getSessionid());
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				int status = response.getStatusLine().getStatusCode();
				if (status == 200) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					long lenghtOfFile = entity.getContentLength();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					Calendar calendar = Calendar.getInstance();

					File destDir = new File("/sdcard/pelrefen/");
					// mkdir creates only the last folder, so /sdcard must already exist.
					if (!destDir.exists() && !destDir.isDirectory()) {
						destDir.mkdir();
					}
					String finumber1 = "kucunhuizong";
					String finumber2 = df.format(calendar.getTime());
					// A timestamp down to the second is added to the fixed prefix, so each export
					// gets a new file name.
					String destinationString = "/sdcard/pelrefen/" + finumber1 + finumber2 + ".xls";

					OutputStream output = new FileOutputStream(destinationString);
					if (lenghtOfFile == -1) {
						// assumed size when the server sends no length
						lenghtOfFile = 29 * 1024;
					}
					byte data[] = new byte[1024];
					long total = 0;
					int count, previous = 0;
					while ((count = inputStream.read(data)) != -1) {
						total += count;

						// previous counts progress updates rather than holding the last percent.
						// With length 2048 and 1024-byte reads, the first read gives 50 and
						// publishes because previous is 0. The second read gives 100, and 100 - 1
						// > 0 publishes again.
						if (previous == 0
								|| (int) (total * 100 / lenghtOfFile) - previous > 0) {
							previous++;
							publishProgress("" + (int) (total * 100 / lenghtOfFile));
						}
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					inputStream.close();

					// The path follows a "#" so onPostExecute can split the text into the message
					// and the file to open.
					return "文件已下载在以下路径:" + destinationString + "#"
							+ destinationString;
				} else {
					return "下载文件失败!";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any exception ends here with null, which onPostExecute turns into the failure text.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// Progress values arrive as strings made by publishProgress and are parsed back to
			// integers.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
			// closes; the answer is shown there.
			closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
			if (result == null) {
				result = "下载文件失败!";
			}

			// Only a successful result contains "#"; failure texts have none, so pos is -1.
			int pos = result.indexOf("#");

			// Cleared first so the OK button opens nothing after a failure.
			downloadfilepath = "";
			if (pos > 0) {
				downloadfilepath = result.substring(pos + 1);
				result = result.substring(0, pos);
				result += "\n打开文件?\n(需要先安装阅读Excel文件的软件)";
			}
			new AlertDialog.Builder(current)
					.setTitle("提示")
					.setMessage(result)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Opens the saved file with the Excel MIME type through
									// whatever viewer is installed.
									if (!"".equals(downloadfilepath)) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setAction(Intent.ACTION_VIEW);
										File attachFile = new File(
												downloadfilepath);
										Uri uri = Uri.fromFile(attachFile);
										intent.setDataAndType(uri,
												"application/vnd.ms-excel");
										try {
											// Started from current so a recreated screen launches
											// it; if no app handles the type, the message goes to
											// that screen's status line.
											current.startActivity(intent);
										} catch (ActivityNotFoundException e) {
											current.mTextview.setText("没有找到阅读Excel文件的软件");
										}
									}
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
