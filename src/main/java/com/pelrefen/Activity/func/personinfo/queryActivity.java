/*
 * Lists personnel contact records page by page and acts on a chosen row. A DataSetRequest built in
 * onCreate for a fixed grid and data source does the fetching. The search dialog resets paging and
 * conditions and starts QueryTask, whose doQuery turns each reply row into a map of labelled
 * display texts plus raw copies under keys beginning with an underscore. Tapping the footer loads
 * the next page while more pages remain. Tapping a contact opens a context menu that dials, copies
 * or mails using the raw copies, and the update button opens editActivity. Paging state, the row
 * list, the adapter and the jobs are inherited fields.
 */
package com.pelrefen.Activity.func.personinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 常用通讯录查询界面类
 * 
 */
public class queryActivity extends BaseActivity{

	private Button mButtonUpdate;
	/**
	 * Context menu item ids that onContextItemSelected switches on; the cancel entry's id 99 falls
	 * to the default branch.
	 */
	public static final int TAKEMOBILE = 1;
	public static final int TAKEPHONE = 2;
	public static final int TAKEEMAIL = 3;
	public static final int SENDEMAIL = 4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personinfo_querylistview);
		String store = null;
		String gridcode = "func-personinfo-grid-3g";
		String queryType = "query";
		String dataSource = "bms_personinfo";
		String querymoduleid = "FuncPersoninfoNorQuery";
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		// Built before any button can start a query, since the search dialog, nextPage, doQuery
		// and download all go through it.
		dsr = new DataSetRequest(store, gridcode, queryType, dataSource,
				querymoduleid, sumfieldnames, stagetype, stageid, appstate
						.getSessionid());
		mTextview = (TextView) findViewById(R.id.TextView01);
		mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
		mButtonClose = (Button) findViewById(R.id.ButtonClose);
		mButtonUpdate = (Button) findViewById(R.id.ButtonUpdate);
		mButtonUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(queryActivity.this, editActivity.class);
				startActivity(it);
			}
		});
		// The download button is hidden, though its handler stays attached.
		mButtonDownload.setVisibility(View.GONE);
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				download();
			}
		});
		mButtonQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		//查询列表初始化
		list1.clear();
		mListview = (ListView) findViewById(R.id.ListView01);
		List sbname = new ArrayList();
		List sbid = new ArrayList();
		sbname.add("employeename");
		sbid.add(R.id.textView_employeename);
		sbname.add("pinyin");
		sbid.add(R.id.textView_pinyin);
		sbname.add("outemail");
		sbid.add(R.id.textView_outemail);
		sbname.add("phone");
		sbid.add(R.id.textView_phone);
		sbname.add("deptname");
		sbid.add(R.id.textView_deptname);
		sbname.add("bms_employeeid");
		sbid.add(R.id.textView_bms_employeeid);
		sbname.add("employeeopcode");
		sbid.add(R.id.textView_employeeopcode);
		sbname.add("mobile");
		sbid.add(R.id.textView_mobile);
				
		// from and to are filled in the same order, so the key at index i of from is drawn into
		// the view id at to[i]; e.g. index 0 binds employeename to textView_employeename.
		String[] from = (String[]) sbname.toArray(new String[] {});
		int[] to = new int[sbid.size()];
		for (int i = 0; i < sbid.size(); i++) {
			to[i] = (Integer) sbid.get(i);
		}
		adapter = new ExtendSimpleAdapter(this, list1,
				R.layout.personinfo_listitem, from, to); 
		registerForContextMenu(mListview);
		mListview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						menu.add(0, TAKEMOBILE, 0, "拨打手机");
						menu.add(0, TAKEPHONE, 0, "拨打座机");
						menu.add(0, TAKEEMAIL, 0, "复制邮箱");
						menu.add(0, SENDEMAIL, 0, "写邮件");
						menu.add(0, 99, 0, "取消");
					}
				});
		// Single choice mode lets a row stay checked, and the checked row is how
		// onContextItemSelected learns which row the menu is for.
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves the long press unhandled, so the context menu registered
				// above opens next for the row just checked.
				mListview.setItemChecked(position, true);
				return false;
			}

		});
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer sits after the data rows, so its position equals the number of rows;
				// with 20 rows the footer is position 20.
				if (position == list1.size()) {//最后一行
					if (lastitem_requestmore) {
						nextPage();
					} else {
						//无操作
					}
				} else {
					mListview.setItemChecked(position, true);
					// A plain tap on a contact opens the same context menu as a long press.
					openContextMenu(view);
				}
			}
		});
		// The footer is added before setAdapter, which older list views require.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The row comes from the checked position, not from menuInfo. The footer has no row, so
		// its entries find no values and do nothing.
		int position = mListview.getCheckedItemPosition();
		HashMap<String, String> tmp = position < list1.size() ? list1.get(position) : new HashMap<String, String>();
		boolean retval = true;
		switch (item.getItemId()) {
		case TAKEMOBILE:		
			// The raw _mobile value is used rather than mobile, which carries a display label in
			// front of the number.
			String _mobile = tmp.get("_mobile");
			if (_mobile != null) {
				Intent it = new Intent(
						Intent.ACTION_DIAL,
						Uri.parse("tel://" + _mobile.trim()));
				startActivity(it);
			}
			break;
		case TAKEPHONE:
			String _phone = tmp.get("_phone");
			if (_phone != null) {
				Intent it = new Intent(
						Intent.ACTION_DIAL,
						Uri.parse("tel://" + _phone.trim()));
				startActivity(it);
			}
			break;
		case TAKEEMAIL:
			String _outemail = tmp.get("_outemail");
			if (_outemail != null) {
				// This is the text-only ClipboardManager from android.text.
				ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cbm.setText(_outemail.trim());
				Toast.makeText(this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
			}
			break;
		case SENDEMAIL:
			String _outemail1 = tmp.get("_outemail");
			if (_outemail1 != null) {
				Intent it = new Intent(Intent.ACTION_SEND);
				// Mail apps read EXTRA_EMAIL as an array of addresses.
				it.putExtra(Intent.EXTRA_EMAIL, new String[] { _outemail1 });
				it.setType("text/plain");
				startActivity(Intent.createChooser(it, "请选择Email客户端软件"));
			}
			break;
		default:
			// The cancel entry (id 99) and any other item go to the base handler.
			retval = super.onContextItemSelected(item);
			break;
		}
		return retval;
	}
	/**
	 * 重写弹出对话框方法
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dg;
		switch (id) {
		case DIALOG_SEARCH:
			ScrollView scrollview = new ScrollView(this);
			final EditText input = new EditText(this);
			final EditText input2 = new EditText(this);
			input.setHint("姓名/拼音");
			input2.setHint("部门");
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(input2);
			scrollview.addView(ll);
			dg = new AlertDialog.Builder(queryActivity.this).setTitle(
					R.string.str_search).setView(scrollview).setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Conditions are built from scratch on each confirm. Empty inputs add
							// none, so if both inputs are empty the query has no conditions.
							ArrayList<HashMap> cons = new ArrayList<HashMap>();
								String value = input.getText().toString();
								if (value != null && !"".equals(value)) {
									//根据首字母大小写区分拼音或名称
									int firstChar = value.charAt(0);//取首字母
									// Codes 65 to 122 cover A to z, along with the few signs
									// between Z and a. For example, zhang starts with z (122) and
									// becomes a pinyin condition on ZHANG. A name starting with a
									// Chinese character or a digit is matched on employeename,
									// with % put in front.
									if((firstChar >= 65) && (firstChar <= 122)){
										cons.add(MakeupConditions.clike("pinyin",
												value.toUpperCase()));//使用大写字母
									}else{
									cons.add(MakeupConditions.clike("employeename",
											"%" + value));
									}
								}
								String value2 = input2.getText().toString();
								if (value2 != null && !"".equals(value2)) {
									cons.add(MakeupConditions.clike("deptname",
											"%" + value2));
								}
							// A new search always restarts at row 0 with 20 rows a page. It drops
							// the old rows and conditions before the new ones are pushed.
							startidx = "0";
							pagerownum = "20";
							requery = false;
							lastitem_requestmore = false;
							list1.clear();
							dsr.clearCondition();
							dsr.pushConditions(cons);
							if (beforeQuery()) {
								queryJob = new QueryTask().execute();
								;
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		default:
			dg = super.onCreateDialog(id);
			break;
		}
		return dg;
	}
	/**
	 * 翻页
	 */
	public void nextPage() {
		// The start index moves forward one page, e.g. startidx 20 with pagerownum 20 becomes 40;
		// it is kept as a string like the other paging values.
		int nextidx = new Integer(startidx).intValue()
				+ new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if (beforeQuery()) {
			// no further page is asked for while this one loads; doQuery sets the flag again
			lastitem_requestmore = false;
			queryJob = new QueryTask().execute();
		}
	}
	
	@Override
	public String doQuery() {
		// Runs on the QueryTask worker thread and returns an empty string on success or a message
		// otherwise. Each row is handed to addRow with list1 and the adapter. Nothing here clears
		// list1; the search dialog does that before the first page.
		JSONObject obj = dsr.requestData(startidx, pagerownum,
				needpagecount);
		try {
			@SuppressWarnings("unchecked")
			Iterator<String> it = obj.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("error".equals(key)) {
					Object err = obj.get("error");
					return err.toString();
				}
			}
			// datasetresponse
			JSONArray jsa = obj.getJSONArray("rows");// 具体的数据对象
			String totalpage = obj.getString("totalpage");
			String totalrows = obj.getString("totalrows");
			if (jsa.length() > 0) {
				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					Map<String, String> m = new HashMap<String, String>();
					// A row whose rownum_ is the total marker leaves m empty, yet the empty map is
					// still handed to addRow.
					if (!map.getString("rownum_").equals("汇总合计")) {
					    String employeename = map.getString("employeename");
					    String pinyin = map.getString("pinyin");
					    m.put("pinyin", pinyin);
					    String outemail = map.getString("outemail");
					    // Display values carry a label, while the underscore copies keep the plain
					    // value for dialling, copying and mailing.
					    m.put("outemail", "邮箱:"+outemail);
					    m.put("_outemail", outemail);//_outemail为原始outemail
					    String phone = map.getString("phone");
					    m.put("phone", "座机:"+phone);
					    m.put("_phone", phone);
					    String mobile = map.getString("mobile");
					    m.put("mobile", "手机:"+mobile);
					    m.put("_mobile", mobile);
					    String deptname = map.getString("deptname");
					    m.put("deptname", "部门:"+deptname);
					    String bms_employeeid = map.getString("bms_employeeid");
					    m.put("bms_employeeid", bms_employeeid);
					    String employeeopcode = map.getString("employeeopcode");
					    m.put("employeeopcode", "操作码:"+employeeopcode);
					    m.put("employeename", "姓名:"+"("+employeeopcode+")"+employeename);
					   
					}
					addRow(list1, m, adapter);
				}
				// More pages remain when totalpage exceeds the current page number,
				// startidx/pagerownum + 1. For example, totalpage 3, startidx 20 and pagerownum 20
				// give page 2, so the footer keeps loading; at startidx 40 the page is 3 and the
				// flag turns false.
				if ((new Integer(totalpage).intValue()) > (new Integer(
						startidx).intValue()
						/ new Integer(pagerownum).intValue() + 1)) {
					lastitem_requestmore = true;
				} else {
					lastitem_requestmore = false;
				}
			} else {
				// An empty page returns a message and leaves lastitem_requestmore as nextPage or
				// the search left it, which is false.
				return "没有查找到相关信息";
			}
			return "";
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}
	public void download() {
		// Nothing is requested until a query has filled the list.
		if (list1.size() == 0) {
			mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			// download
			StringBuffer sb = new StringBuffer();
			// The header joins seven field names with commas and leaves out mobile. The substring
			// cuts the trailing comma, giving employeename,pinyin,...,employeeopcode.
			sb.append("employeename").append(",");
			sb.append("pinyin").append(",");
			sb.append("outemail").append(",");
			sb.append("phone").append(",");
			sb.append("deptname").append(",");
			sb.append("bms_employeeid").append(",");
			sb.append("employeeopcode").append(",");
			String urlstr = dsr.download("FuncPersoninfoDownLoad", sb.toString().substring(0, sb.length() - 1));
			// urlstr is fetched by DownloadFileAsync only when beforeQuery returns true.
			if (beforeQuery()) {
				downloadJob = new DownloadFileAsync().execute(urlstr);
			}
		}
	}

}
