/*
 * Queries customers' outstanding balances from a server dataset page by page, lists them, opens
 * one customer's detail screen on tap, and exports the whole result as a spreadsheet. The search
 * dialog turns its inputs (customer code or name, salesman ID or name) into conditions on dsr,
 * then QueryTask runs doQuery for pages of 20 rows, and each answer decides whether the list
 * footer offers more. The salesman field is filled from a list that retSaler fetches once through
 * ba; after that, initflag makes later taps show the cached list. DownloadFileAsync saves the
 * export under /sdcard/pelrefen and offers to open it with a spreadsheet viewer.
 */
package com.pelrefen.Activity.func.phonecustomarrearagequery;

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
import com.pelrefen.util.NetworkUtil;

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

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static queryActivity current;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id once, and
	 * Android reuses it on later showDialog calls for the same id.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	
	public static final int DIALOG_SEARCHING = 2;
	private static final int DIALOG_SEARCH = 256;
	public static final int DIALOG_SALER = 3;
	
	/**
	 * Kept so onProgressUpdate can set the download percentage on it.
	 */
	private ProgressDialog mProgressDialog;
	private ProgressDialog mSearchingDialog;
	
	/**
	 * adapter_saler backs the DIALOG_SALER pick list. list_saler is filled by doQuerySaler, and
	 * each map holds opcode, employeename and employeeid.
	 */
	public SimpleAdapter adapter_saler;
	public ArrayList<HashMap<String, String>> list_saler = new ArrayList<HashMap<String, String>>();
	/**
	 * Created once in onCreate so the search dialog, the salesman pick list and retSaler all write
	 * to the same fields: input2 gets the salesman name, input3 gets the ID.
	 */
	public EditText input2;
	public EditText input3;
	public BAMethod ba;
	/**
	 * Becomes true once salesmen are loaded or one is picked; from then on a tap on input2 shows
	 * the cached list and does not fetch again.
	 */
	public boolean initflag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.querylistview);
		// appstate supplies the session id used by dsr, by ba and by the download's Cookie header.
		appstate = (PelrefenApp) getApplicationContext();
		String store = null;
		String gridcode = "func-phonecustomarrearagequery-3g-grid";
		String edittype = "query";
		String dataSource = "phonecustomarrearagequery3g";
		String querymoduleid = "FuncPhonecustomarrearagequeryNorQuery";
		String sumfieldnames = "";
		String stagetype = "BMS";
		String stageid = "1";
		dsr = new DataSetRequest(store, gridcode, edittype, dataSource,
				querymoduleid, sumfieldnames ,stagetype, stageid,
				appstate.getSessionid());

		input2 = new EditText(this);
		input3 = new EditText(this);
		
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", appstate
				.getSessionid(), ConstSet.base);

		mTextview = (TextView) findViewById(R.id.TextView01);
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose =(Button) findViewById(R.id.ButtonClose);
		mButtonDownload.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});

		mButtonQuery.setOnClickListener(new Button.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});
		
		mButtonClose.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		adapter_saler = new ExtendSimpleAdapter(this, list_saler, R.layout.sns_saler_listitem,
				new String[] { "employeename"}, new int[] { R.id.textViewSaler });
		// Clears the rows so a newly created screen starts empty.
		list1.clear();
		
		mListview = (ListView) findViewById(R.id.ListView01);
		adapter = new ExtendSimpleAdapter(this, list1, R.layout.customarrearage_listitem,
				new String[] { "customopcode","customer","arrearage" }, new int[] { R.id.textViewcustomopcode,
						R.id.textViewcustomer,R.id.textViewarrearage});
		
		
		// The footer is added before setAdapter, which older ListView versions require. It sits
		// after the rows, at position list1.size().
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With 20 rows shown, the footer is position 20. Tapping it loads the next page
				// only when the last answer said more pages remain.
				if (position == list1.size()) {
					if (lastitem_requestmore) {
						nextPage();
					}
				} else {
					String customid = list1.get(position).get("customid");
					if (customid != null) {
						//点击后转入客户欠款明细
				        Intent intent = new Intent(queryActivity.this, earliest_queryActivity.class);
				        Bundle myBundelForName = new Bundle();
				        myBundelForName.putString("customid", customid); 
				        intent.putExtras(myBundelForName);
				        startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Builds each dialog the first time its id is shown. The two progress dialogs are also shown
	 * here directly, while the AlertDialogs are returned for Android to show.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			// A horizontal bar so onProgressUpdate can set a percentage; the style below is an
			// indeterminate spinner.
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;
		// Cancelable spinner shown by retSaler while the salesman list loads.
		case DIALOG_SEARCHING:
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			dialog = mSearchingDialog;
			break;
		case DIALOG_SALER:
			// 业务员选择列表
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择");
			// No item is preselected (-1). Picking one copies its name to input2 and its ID to
			// input3, and sets initflag.
			builder.setSingleChoiceItems(adapter_saler, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							HashMap<String, String> m = list_saler.get(which);
							input2.setText(m.get("employeename"));
							input3.setText(m.get("employeeid"));
							dialog.dismiss();
							initflag = true;
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_SEARCH:
			// The dialog is built once, so this field and its text persist across later searches.
			final EditText input = new EditText(this);
			input.setHint("客户名称/编码");

			input2.setHint("请选择业务员");
			// TYPE_NULL keeps the keyboard from editing this field, so its text comes from the
			// saler list.
			input2.setInputType(InputType.TYPE_NULL);
			// The first tap fetches the salesmen in the background; later taps show the list
			// already loaded.
			input2.setOnClickListener(new View.OnClickListener() {
		          public void onClick(View v) {
		        	  if(!initflag)
		  				{
		        		  	// 取业务员列表
		        		  	new retSaler().execute();
		  				}else
		  				{
		  					showDialog(DIALOG_SALER);// 显示列表
		  				}

		          }
			});
			
			input3.setHint("人员ID");
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(input2);
			ll.addView(input3);
			
			dialog = new AlertDialog.Builder(this).setTitle(R.string.str_search)
					.setView(ll)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString();
							ArrayList<HashMap> cons = new ArrayList<HashMap>();
							// Characters 48 to 57 are the digits '0' to '9'. So "12" yields clike
							// on customopcode with "12", while "Li" yields clike on customname
							// with "%Li". An empty box adds no customer condition.
							if (value != null && !"".equals(value)) {
								int firstChar = (int) value.charAt(0);
								if (firstChar >= 48 && firstChar <= 57) {
									cons.add(MakeupConditions.clike(
											"customopcode", value));
								} else {
									cons.add(MakeupConditions
											.clike("customname", "%" + value));
								}
							}
							String value3 = input3.getText().toString();
							// An ID in input3 takes precedence over the name in input2, so at most
							// one salesman condition is added.
							if (value3 != null && !"".equals(value3)) {
								cons.add(MakeupConditions.ceq("salerid", value3));
							} else {
								String value2 = input2.getText().toString();
								if (value2 != null && !"".equals(value2)) {
									cons.add(MakeupConditions.ceq("employeename", value2));
								}
							}

							// 查询条件穿入datasetrequest
							startidx = "0";
							pagerownum = "20";
							requery = false;
							lastitem_requestmore = false;
							list1.clear();
							dsr.clearCondition();
							dsr.pushConditions(cons);
							// Without a network the query is not started, and the list stays
							// cleared.
							if (NetworkUtil.netCheckin(queryActivity.this)) {
								new QueryTask().execute();
								Log.v("testquery", "theinput----->" + value);
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// From startidx "0" with pagerownum "20", the next request starts at "20", then "40".
		int nextidx = (new Integer(startidx)).intValue()
				+ (new Integer(pagerownum)).intValue();
		startidx = String.valueOf(nextidx);
		if (NetworkUtil.netCheckin(this))
			new QueryTask().execute();
	}

	/**
	 * Runs on the background thread of QueryTask and hands each row to the UI thread, which appends
	 * it to list1. It returns "" on success, otherwise the server error text or the JSON exception
	 * message, which onPostExecute shows in mTextview.
	 */
	public String doQuery() {
		String restr = "";
		// Runs on the background thread. Any "error" key in the answer ends the method with that
		// text, and no rows are added.
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		try {
			Iterator<String> iter = obj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				if ("error".equals(key)) {
					// error process
					Object err = obj.get("error");
					restr = err.toString();
					return restr;
				}
			}
			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			obj.getString("totalrows");
			if (jsa.length() > 0) {
				Log.v("queryActivity", "simpleAdapter");
				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					Map<String, String> m = new HashMap<String, String>();
					String customid;
					String customopcode;
					String customname;
					String wkpje;
					String nowarrearage;
					String arrearage;
					wkpje = map.getString("wkpje");
					nowarrearage = map.getString("nowarrearage");
					arrearage = map.getString("arrearage");
					// A row whose rownum_ is the summary marker only sets sumfieldString to the
					// total arrearage and is not listed; every other row becomes a list item.
					if (map.getString("rownum_").equals("汇总合计")) {
						sumfieldString = "汇总欠款:" + arrearage; 
					} else {
						customopcode = map.getString("customopcode");
						customname = map.getString("customname");
						customid = map.getString("customid");
						m.put("customid", customid);
						// The code is wrapped in parentheses, and the three amounts are joined
						// into one three-line text shown in textViewarrearage.
						m.put("customopcode", "(" + customopcode + ")");
						m.put("customer", customname);
						String tmpstr = "未开票金额:" + wkpje + "\n";
						tmpstr += "现欠款:" + nowarrearage + "\n";
						tmpstr += "总欠款:" + arrearage;
						m.put("arrearage", tmpstr);
						addRow(list1, m, adapter);
					}
				}
				// The current page number is startidx / pagerownum + 1. With totalpage 3 and 20
				// rows per page, startidx 20 gives page 2 < 3, so more is offered; startidx 40
				// gives page 3, so none is.
				if ((new Integer(totalpage)).intValue() > ((new Integer(
						startidx)).intValue() / (new Integer(pagerownum))
						.intValue()) + 1) {
					lastitem_requestmore = true;
				} else {
					lastitem_requestmore = false;
				}
			} else {
				lastitem_requestmore = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			restr = e.getMessage();
		}
		return restr;
	}

	/**
	 * Fetches one page off the UI thread. The footer shows state 3 while loading, then 2 when more
	 * pages remain or 4 otherwise.
	 */
	class QueryTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String restr = doQuery();
			return restr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (lastitem_requestmore) {
				showFooter(2);
			} else {
				showFooter(4);
			}
			// An empty result clears the message; otherwise the error text is shown.
			mTextview.setText(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showFooter(3);
			mTextview.setText("");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}

	public void download() {
		// Export is refused until at least one row has been loaded.
		if (list1.size() == 0) {
			mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			// Column names for the export; dsr.download turns them with "all" into the URL that
			// DownloadFileAsync fetches.
			String titles = "customopcode,customname,wkpje,nowarrearage,arrearage";
			String urlstr = dsr.download("all", titles);
			if (NetworkUtil.netCheckin(this))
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
			HttpResponse response = null;
			HttpEntity entity = null;
			HttpGet request = new HttpGet(aurl[0]);
			// Sends the session id as the Cookie, as the server expects for this export.
			request.setHeader("Cookie", appstate.getSessionid());
			try {
				HttpClient client = new DefaultHttpClient();
				response = client.execute(request);
				// A status other than 200 returns the failure text. Exceptions fall through to
				// return null, which onPostExecute replaces with the same failure text.
				if (response.getStatusLine().getStatusCode() == 200) {
					entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					long lenghtOfFile = entity.getContentLength();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					Calendar calendar = Calendar.getInstance();
					// Creates the folder if missing. Names the file from the current time in
					// yyyyMMddHHmmss form, so each export gets its own file.
					File f = new File("/sdcard/pelrefen/");
					if (!f.exists() && !f.isDirectory()) {
						f.mkdir();
					}
					String filename = "/sdcard/pelrefen/customarrearage"
							+ sdf.format(calendar.getTime()) + ".xls";
					OutputStream output = new FileOutputStream(filename);
					// An unknown length (-1) is taken as 29696 bytes so a percentage can still be
					// computed: after 14848 bytes, 14848 * 100 / 29696 gives 50.
					if (lenghtOfFile == -1)
						lenghtOfFile = 1024 * 29;
					byte data[] = new byte[1024];
					long total = 0;
					int downloadCount = 0;
					while (true) {
						int count = inputStream.read(data);
						if (count == -1) {
							break;
						}
						total += (long) count;
						// Publishes on the first read, then whenever the percentage is above the
						// number of updates sent. With a 10240-byte body read in 1024-byte chunks,
						// percentages 10, 20, ... each exceed the counts 1, 2, ..., so every read
						// publishes.
						if (downloadCount == 0 || ((int) (total * 100 / lenghtOfFile))
								- downloadCount > 0) {
							downloadCount++;
							publishProgress("" + (int) (total * 100 / lenghtOfFile));
						}
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					inputStream.close();
					// The message and the path are joined by '#'; onPostExecute splits them apart.
					return "文件已下载在以下路径:" + filename + "#" + filename;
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
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// Runs on the UI thread and moves the horizontal bar to the published percentage.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String message) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog closes.
			closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
			if (message == null) {
				message = "下载文件失败!";
			}
			// Only a successful result contains '#', so pos > 0 marks success. The path after it
			// goes into downloadfilepath for the OK button. On failure downloadfilepath stays ""
			// and OK does nothing.
			int pos = message.indexOf("#");
			downloadfilepath = "";
			if (pos > 0) {
				downloadfilepath = message.substring(pos + 1);
				message = message.substring(0, pos);
				message += "\n打开文件?\n(需要先安装阅读Excel文件的软件)";
			}
			// Built on current so the prompt appears on the screen that is live now.
			new AlertDialog.Builder(current).setTitle("提示")
					.setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									if (!"".equals(downloadfilepath)) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setAction(Intent.ACTION_VIEW);
										File attachFile = new File(downloadfilepath);
										// Asks any installed app that handles
										// application/vnd.ms-excel to open the saved file.
										intent.setDataAndType(Uri.fromFile(attachFile),
														"application/vnd.ms-excel");
										try {
											current.startActivity(intent);
										} catch (ActivityNotFoundException e) {
											current.mTextview.setText("没有找到阅读Excel文件的软件");
										}
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
								}
							}).show();
		}
	}
	/**
	 * Runs on retSaler's background thread. Through ba it calls server method retSaler of module
	 * FuncSalesflowsqueryNorQuery with one empty parameter map, and appends each row to
	 * list_saler. Returns "success" when rows came, otherwise the invoke exception, server error,
	 * empty-result, JSON or network message, which onPostExecute shows in a dialog.
	 */
	public String doQuerySaler() {
		String restr = "";
		// 检查网络环境
		if (NetworkUtil.netCheckin(queryActivity.this)) {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("moduleid", "FuncSalesflowsqueryNorQuery");
			properties.put("methodName", "retSaler");
			properties.put("callbackRely", "");
			List<Map<String, Object>> ls = new ArrayList<Map<String, Object>>();
			ls.add(new HashMap<String, Object>());
			properties.put("params", ls);

			JSONObject obj = null;
			try {
				obj = (JSONObject) ba.invoke(properties);
			} catch (Exception e1) {
				e1.printStackTrace();
				return e1.getMessage();
			}
			try {
				Iterator<String> iter = obj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					if ("error".equals(key)) {
						// error
						Object err = obj.get("error");
						restr = err.toString();
						return restr;
					}
				}
				// Unlike doQuery's answer, the rows here sit inside a "data" object.
				JSONObject data = (JSONObject) obj.get("data");
				// 成功逻辑如下:
				JSONArray jsa = data.getJSONArray("rows");
				if (jsa.length() > 0) {
					for (int j = 0; j < jsa.length(); j++) {
						JSONObject map = jsa.getJSONObject(j);
						Map<String, String> m = new HashMap<String, String>();
						String opcode = map.getString("opcode");
						String employeename = map.getString("employeename");
						String employeeid = map.getString("employeeid");
						m.put("opcode", opcode);
						m.put("employeename",employeename);
						m.put("employeeid", employeeid);
						list_saler.add((HashMap<String, String>) m);
					}
					restr = "success";
				} else {
					restr = "没有查找到该用户的信息";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				restr = e.getMessage();
			}

		} else {
			restr = "网络异常";
		}
		return restr;
	}
	
	/**
	 * Loads the salesman list behind the DIALOG_SEARCHING spinner, then fills the search fields or
	 * shows the pick list.
	 */
	class retSaler extends AsyncTask<Map, String, String> 
	{
		@Override
		protected String doInBackground(Map... params) {
			String ret = doQuerySaler();
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog
			// closes; the salesmen were read into the old screen, a tap on the new one reads them again.
			if (current != queryActivity.this) {
				current.removeDialog(DIALOG_SEARCHING);
				return;
			}
			dismissDialog(DIALOG_SEARCHING);
			// With exactly one salesman, name and ID are filled directly; with several, the pick
			// list opens. Both cases set initflag, so a later tap shows the list.
			if("success".equals(result)){
				initflag=true;
				if(list_saler.size()==1){
					HashMap<String, String> m=list_saler.get(0);
					input2.setText(m.get("employeename"));
					input3.setText(m.get("employeeid"));
				}else{
					showDialog(DIALOG_SALER);//显示列表
				}
			}else
			{
				new AlertDialog.Builder(queryActivity.this)
				.setTitle("提示")
				.setMessage(result)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,
							int i) 
					{
					}
				}).show();							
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
	
}
