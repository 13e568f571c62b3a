/*
 * Lets a user set a customer, search goods page by page and add one chosen row with a quantity to
 * a shopping cart through server calls. The search and customer dialogs build like-conditions into
 * two DataSetRequest objects. QueryTask and QueryCustomerTask run those requests in the background
 * and fill list1 and list_choosecustomer, whose adapters the list and the choice dialog show. A
 * customer must be set before the query button allows a goods search, either from the session at
 * start or through SetCustomerTask. A cart add runs CheckJyfwTask first, and AddToShopcarTask is
 * started only from its result, both sending the row held in currgoods.
 */
package com.pelrefen.Activity.func.purchaserequisition;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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
import org.apache.http.HttpStatus;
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
	 * Dialog id of the goods search dialog; it must differ from every dialog id below, since
	 * showDialog and onCreateDialog pick the dialog by this number alone.
	 */
	private static final int DIALOG_SEARCH = 0x100;
	/**
	 * Context menu item ids matched in onContextItemSelected; onCreate adds only ADD_TO_CAR_ID and
	 * CHOOSE_ADDRESS to the menu.
	 */
	public static final int VIEW_CAR_ID = 0;
	public static final int ADD_TO_CAR_ID = 1;
	public static final int CHOOSE_ADDRESS = 2;
	
	/**
	 * Dialog ids passed to showDialog and matched in the switch of onCreateDialog; RADIO_DIALOG
	 * lists the customers found, and INPUT_GOODSQTY asks for the quantity before the cart check.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int DIALOG_SEARCHING = 2;
	public static final int DIALOG_CHECK = 3;
	public static final int DIALOG_CHOOSECUSTOMER = 4;
	public static final int RADIO_DIALOG = 5;
	public static final int INPUT_GOODSQTY = 6;
	public static final int RADIO_DIALOG_ADDRESS = 7;

	/**
	 * adapter backs the goods list view with list1; adapter_choosecustomer backs the customer
	 * choice dialog with list_choosecustomer.
	 */
	private SimpleAdapter adapter;
	private SimpleAdapter adapter_choosecustomer;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mSearchingDialog;
	private ProgressDialog mCheckDialog;
	private ProgressDialog mChooseCustomerDialog;
	/**
	 * dsr holds the goods search (grid, data source, query type and conditions); the search dialog
	 * rewrites these before each new search, and nextPage reuses them for later pages.
	 */
	private DataSetRequest dsr;
	private DataSetRequest dsr_choosecustomer;
	private PelrefenApp appstate;
	/**
	 * Rows of the goods list, one map per server row; doQuery adds each page's rows, and a new
	 * search or a customer change clears it.
	 */
	public ArrayList<HashMap<String, String>> list1 = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> list_choosecustomer = new ArrayList<HashMap<String, String>>();
	private BAMethod ba;
	/**
	 * Paging values sent as decimal strings with each request: startidx is the row offset and
	 * pagerownum the page size, reset to "0" and "20" by each new search.
	 */
	private String startidx;
	private String pagerownum;
	/**
	 * The list1 row being added to the cart, with goodsqty, useqty and total_line already set;
	 * both the check request and the cart request send it.
	 */
	private HashMap currgoods;
	/**
	 * Customer for the session; at start it may hold only customid from the session, after a
	 * customer search it is a row of list_choosecustomer.
	 */
	private HashMap selectedCustomer;
	private boolean requery=false;
	private String needpagecount = "true";
	/**
	 * True when the last loaded page has pages after it; a tap on the footer loads the next page
	 * only then, and QueryTask picks the footer state from it.
	 */
	private boolean lastitem_requestmore = false;
    public ListView mListview;
    /**
     * Account type from the app state; type 1 shows the customer button and reads stock as stqty
     * instead of stmemo.
     */
    private int account_type;
    // UI  button
    private Button mButtonChooseCustomer; //choose customer
    private Button mButtonQuery; //query button
    private Button mButtonShopcar; //shopping car button
    private Button mButtonDownload; //download button
    private Button mButtonClose; //close button

    private TextView mTextview;

	/**
	 * Sets the layout, presets the customer from the session, builds the two requests and wires
	 * the buttons and the list; current is set first so tasks started on a former screen report
	 * here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.purchaserequisition_querylistview);
        appstate = (PelrefenApp)getApplicationContext();
        account_type = new Integer(appstate.getAccount_type());
        String scuid = appstate.getSessioncustomid();
        // A session customer id other than null, "0" or empty presets selectedCustomer with that
        // id only, so the query button works without choosing; no name is set, so the label is
        // left as laid out.
        if(scuid!=null && !"0".equals(scuid) && !"".equals(scuid)){
        	HashMap mm = new HashMap();
        	mm.put("customid", scuid);
        	selectedCustomer = mm;
        }
		// Every server call of this screen (type check, cart, session customer) goes through this
		// one BAMethod with the session id.
		ba = new BAMethod("com.ebig.ba.bainterface.SoInputBAInterface", appstate.getSessionid(), ConstSet.base);
		// Goods search request; the grid, source and query type here are the same as in the "all
		// goods" branch of the search dialog.
		dsr = new DataSetRequest(null, "func-mygoodsmgr-grid", "query", "ScmGoodsNomatchQuery", "FuncMygoodsmgrNorQuery", "","","", appstate.getSessionid());
		// Customer search request on the customer table; its conditions are replaced on each
		// customer search.
		dsr_choosecustomer = new DataSetRequest(null, "pubCusSnsQuery", "table", "pub_customer_crm_v", "FuncMygoodsmgrNorQuery", "","","", appstate.getSessionid());

        // customer name text view
        mTextview = (TextView) findViewById(R.id.TextView01);
        // init UI button
        mButtonChooseCustomer = (Button) findViewById(R.id.ButtonChooseCustomer);
        mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
        mButtonShopcar = (Button) findViewById(R.id.ButtonShopcar);
        mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
        mButtonClose = (Button) findViewById(R.id.ButtonClose);
        
        mButtonChooseCustomer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CHOOSECUSTOMER);
			}
		});
        // Only account type 1 can pick a customer; other types keep the one preset from the
        // session, if any.
        if(account_type!=1){
        	mButtonChooseCustomer.setVisibility(View.GONE);
        }
        
        mButtonShopcar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		        Intent it = new Intent(queryActivity.this,confirmActivity.class);
		        startActivity(it);				
			}
		});

        
        mButtonDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				download();				
			}
		});
        mButtonDownload.setVisibility(View.GONE);
        
        mButtonQuery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A goods search needs a customer; without one, the alert leads straight into the
				// customer search dialog.
				if(selectedCustomer==null){
					new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("请先选择客户!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            showDialog(DIALOG_CHOOSECUSTOMER);
                        }
                    }).show();
					return;
				}
				showDialog(DIALOG_SEARCH);				
			}
		});
 
        mButtonClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
        list1.clear();
        adapter_choosecustomer = new ExtendSimpleAdapter(this,
    			list_choosecustomer,
    			R.layout.purchaserequisition_custom_listitem, new String[] {
    					"customopcode",  "customname"}, new int[] { R.id.textViewcustomopcode,
    					R.id.textViewcustomname });
 		mListview = (ListView) findViewById(R.id.ListView01);
		adapter = new ExtendSimpleAdapter(this,
				list1,
				R.layout.purchaserequisition_goods_listitem, new String[] {
						"opcodelabel",  "goodsnamelabel",
						"goodstypelabel", "prodarealabel",
						"stmemo","goodsunit", "pricelabel"}, new int[] { R.id.TextViewOpcode,
						R.id.TextViewGoodsname, R.id.TextViewGoodstype,
						R.id.TextViewProdarea,R.id.textViewstmemo, R.id.textViewgoodsunit,R.id.textViewprice });
		// Rows get a context menu on long press; the listener below supplies its two items.
		registerForContextMenu(mListview);  
		mListview.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){		
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
		        menu.add(0, ADD_TO_CAR_ID, 0, "添加到购物车");
		        menu.add(0, CHOOSE_ADDRESS, 0, "下一步");
				
			}});
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListview.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Checking the long-pressed row lets onContextItemSelected and the quantity dialog
				// find it through getCheckedItemPosition; returning false lets the context menu
				// still open.
				mListview.setItemChecked(position, true);
				
				return false;
			}});
		mListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			// The footer is added after the rows, so its position equals list1.size(); e.g. with
			// 20 rows, position 20 is the footer and 0 to 19 are goods.
			if(position==list1.size()){
				//last item
				if(lastitem_requestmore){
					nextPage();
				}
			}else{
				mListview.setItemChecked(position, true);
				HashMap<String, String> tmp = list1.get(position);
 				Intent in = new Intent(queryActivity.this,detailActivity.class);
				Bundle myBundelForName = new Bundle();
				// The detail screen receives the whole row, labels included, as one JSON string
				// under "row".
				myBundelForName.putString("row", new JSONObject(tmp).toString());
 				in.putExtras(myBundelForName);
 				startActivity(in);		
			}			
			}
		});
		// footerLayout is the last list item; QueryTask switches its state through showFooter.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case ADD_TO_CAR_ID:
			// The footer row and a summary row hold no goods, so they cannot go into the cart.
			int position = mListview.getCheckedItemPosition();
			if (position >= 0 && position < list1.size() && list1.get(position).get("goodsid") != null) {
				showDialog(INPUT_GOODSQTY);
			}
			return true;
		case CHOOSE_ADDRESS:
	        // This item and the cart button both open confirmActivity.
	        Intent it = new Intent(queryActivity.this,confirmActivity.class);
	        startActivity(it);
	        return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	/**
	 * Builds each dialog by id; Android calls this only the first time an id is shown (until
	 * removeDialog) and then reuses the dialog, so the fields and listeners below persist across
	 * later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			// The progress dialogs are kept in fields; mProgressDialog also receives the
			// percentages published by DownloadFileAsync.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;
		case DIALOG_SEARCHING:
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			dialog = mSearchingDialog;
			break;
		case DIALOG_CHECK:
			mCheckDialog = new ProgressDialog(this);
			mCheckDialog.setMessage("正在提交数据...");
			mCheckDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCheckDialog.setCancelable(false);
			mCheckDialog.show();
			dialog = mCheckDialog;
			break;			
		// Goods search: a text field plus a toggle between the user's own goods (checked) and all
		// goods (unchecked, the default).
		case DIALOG_SEARCH:
			final EditText input = new EditText(this);
			final ToggleButton yesOrNoButton = new ToggleButton(this);
			input.setHint("品名/编码/拼音首位");
			yesOrNoButton.setTextOn("我的品种");
			yesOrNoButton.setTextOff("全部品种");
			yesOrNoButton.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
						yesOrNoButton.setChecked(isChecked);
				}});
			yesOrNoButton.setChecked(false);
		    LinearLayout ll=new  LinearLayout(this);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    ll.addView(input);
		    ll.addView(yesOrNoButton);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.str_search).setView(ll)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString();
							if(value!=null && !"".equals(value)){
								
								ArrayList<HashMap> cons = new ArrayList<HashMap>();
								// The first character picks the column: a letter followed by a
								// digit searches the code with no leading "%", e.g. "a1" gives
								// goodsopcode "A1"; other letter input searches pinyin, e.g. "ab"
								// gives "%AB"; a character above 'z', such as Chinese text,
								// searches the name with "%" before it; a first character below
								// 'A', such as a digit, adds no condition.
								char x = value.charAt(0);
								if(x>='A'&&x<='z'){
									if(value.length()>1){
										char y = value.charAt(1);
										if(y>='0' && y<='9'){
											cons.add(MakeupConditions.clike("goodsopcode", value.toUpperCase()));
										}else{
											cons.add(MakeupConditions.clike("goodspinyin", "%"+value.toUpperCase()));
										}
									}else{
										cons.add(MakeupConditions.clike("goodspinyin", "%"+value.toUpperCase()));
									}
								}else if(x>'z'){
									cons.add(MakeupConditions.clike("goodsname", "%"+value));
								}
								// The toggle picks grid, data source and query type: the goods
								// match table as a table query when checked, otherwise the
								// no-match query.
								if(yesOrNoButton.isChecked()){
									dsr.setGridcode("func-mygoodsmgr-grid-mygoods");
									dsr.setDataSource("scm_pub_goods_match_v");
									dsr.setQueryType("table");
								}else{
									dsr.setGridcode("func-mygoodsmgr-grid");
									dsr.setDataSource("ScmGoodsNomatchQuery");
									dsr.setQueryType("query");
								}
								// A new search starts at offset 0 with 20 rows per page and
								// empties the list before requesting, so earlier pages never mix
								// with the new results.
								startidx = "0";
								pagerownum = "20";
  								requery = false;
  								lastitem_requestmore = false;
								list1.clear();
								adapter.notifyDataSetChanged();
								dsr.clearCondition();
								dsr.pushConditions(cons);
								if(NetworkUtil.netCheckin(queryActivity.this)){
									// Without network nothing is requested, and the list stays
									// empty.
									queryJob = new QueryTask().execute();
								}
							}else{
								new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("请输入查询条件!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int whichButton) {
			                        }
			                    }).show();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		// Customer search; QueryCustomerTask then opens the choice dialog, sets the customer
		// directly or shows a not-found alert.
		case DIALOG_CHOOSECUSTOMER:
	        final EditText inputcus = new EditText(this);
	        inputcus.setHint("客户名称/编码/拼音首位");
	        dialog = new AlertDialog.Builder(this).setTitle(R.string.str_search).setView(inputcus)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = inputcus.getText().toString();
							if(value!=null && !"".equals(value)){
								
								ArrayList<HashMap> cons = new ArrayList<HashMap>();
								// A digit first searches customopcode with the value as typed; a
								// letter searches pingyin with "%" before the upper-cased value,
								// e.g. "zs" gives "%ZS"; anything else searches customname with
								// "%" before it.
								char x = value.charAt(0);
								if((x>='0' &&x <='9')){
									cons.add(MakeupConditions.clike("customopcode", value));
								}else if(x>='A'&&x<='z'){
									cons.add(MakeupConditions.clike("pingyin", "%"+value.toUpperCase()));
								}else{
									cons.add(MakeupConditions.clike("customname", "%"+value));
								}

								list_choosecustomer.clear();
								dsr_choosecustomer.clearCondition();
								dsr_choosecustomer.pushConditions(cons);
								if(NetworkUtil.netCheckin(queryActivity.this)){
									new QueryCustomerTask().execute();
								}
							}else{
								new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("请输入查询条件!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int whichButton) {
			                        }
			                    }).show();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		// Choice dialog over adapter_choosecustomer; since it is reused, it shows whatever
		// list_choosecustomer holds when opened, after QueryCustomerTask has refreshed the
		// adapter.
		case RADIO_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
            builder.setTitle("请选择");  
            builder.setSingleChoiceItems(adapter_choosecustomer, -1, new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int which) {
                    // Tapping a row sets selectedCustomer at once and asks the server to switch
                    // the session customer; SetCustomerTask reports the outcome.
                    HashMap<String,String> m = list_choosecustomer.get(which);
                    selectedCustomer = m;
                    new SetCustomerTask().execute();
                    dialog.dismiss();  
                }  
            }); 
            // The positive button only shows the button index in a toast; a choice is made by
            // tapping a row.
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int which) {  
                    Toast.makeText(queryActivity.this, "which:" + which, Toast.LENGTH_LONG).show();  
                }  
            });  
            dialog = builder.create(); 
            break;
		// Quantity dialog, opened from the context menu only when the checked row holds a goodsid.
		case INPUT_GOODSQTY:
	        final EditText inputqty = new EditText(this);
	        inputqty.setHint("输入采购数量");
	        inputqty.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	        inputqty.setInputType(InputType.TYPE_CLASS_NUMBER);
	        // The key listener accepts only the ten digits, so the text is either empty or a whole
	        // number without sign.
	        inputqty.setKeyListener(new NumberKeyListener(){
				@Override
				protected char[] getAcceptedChars() {
					return new char[] {'1','2','3','4','5','6','7','8','9','0'};
				}

				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_NUMBER;
				}
	        });
	        dialog = new AlertDialog.Builder(this).setTitle("请输入采购数量").setView(inputqty)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = inputqty.getText().toString();
							// Empty text and zero are refused with an alert; e.g. "0" fails the >=
							// 1 test.
							if(value!=null && !"".equals(value) && (new Integer(value)>=1)){
								int position = mListview.getCheckedItemPosition();
								// The list1 row is changed in place, so the entered quantity stays
								// on the listed row.
								HashMap<String,String> tmp = list1.get(position);
								String unitprice = tmp.get("unitprice");
								tmp.put("goodsqty", value);
								tmp.put("useqty", value);
								// total_line is quantity times unit price as a double, e.g. "3"
								// and "12.5" give "37.5".
								tmp.put("total_line",String.valueOf(new Double(value)*new Double(unitprice)));
								currgoods = tmp;
								// Request for the server's jyfwcheck method: params are an empty
								// map and a list holding the one row; CheckJyfwTask sends it and
								// decides what follows.
								Map properties = new HashMap();
						    	properties.put("moduleid", "FuncMygoodsmgrNorQuery");
						    	properties.put("methodName", "jyfwcheck");
						    	properties.put("callbackRely", "");
						    	List ls = new ArrayList();
						    	List rows = new ArrayList();
						    	rows.add(currgoods);
						    	ls.add(new HashMap());
						    	ls.add(rows);
						    	properties.put("params", ls);
								if(NetworkUtil.netCheckin(queryActivity.this)){
									new CheckJyfwTask().execute(properties);
									// The field is cleared only when the request starts; without
									// network the entered quantity remains.
									inputqty.setText("");
								}
							}else{
								new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("请输入采购数量!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int whichButton) {
			                        }
			                    }).show();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Loads the page after the current one into the same list by advancing the offset one page
	 * size, e.g. "20" plus "20" gives "40"; QueryTask then adds that page's rows.
	 */
	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		int nextidx = new Integer(startidx) + new Integer(pagerownum);
		startidx = String.valueOf(nextidx);
		if(NetworkUtil.netCheckin(this)){
			queryJob = new QueryTask().execute();
		}
	}
	/**
	 * 执行查询并回写UI界面
	 * @return 错误 有值  正常返回空字符串;
	 */
    
    @Override
    public String doQuery() {
		// Runs from QueryTask.doInBackground: requests one page of dsr, turns each row into a map
		// for list1 and records whether more pages follow.
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		String s;
		try {
			// An "error" key ends the method with its text before any rows are read.
			Iterator<String> it = obj.keys();
			while (it.hasNext()) {
				String key = it.next();

				if ("error".equals(key)) {
					Object err = obj.get("error");
					s = err.toString();
					return s;
				}
			}
			// A missing rows, totalpage or totalrows key throws JSONException, whose message
			// becomes the result.
			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			String totalrows = obj.getString("totalrows");
			if (jsa.length() > 0) {
				Log.v("queryActivity", "simpleAdapter");
				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					HashMap<String, String> m = new HashMap<String, String>();
					StringBuffer showgoodsinfo = new StringBuffer();
					// A row whose rownum_ is the summary text is still added, but as an empty map,
					// so it takes a list position without a goodsid; onContextItemSelected tests
					// that goodsid.
					if(!map.getString("rownum_").equals("汇总合计")){
						String goodsid = map.getString("goodsid");
						String opcode = map.getString("goodsopcode");
						String goodsname = map.getString("goodsname");
						String goodstype = map.getString("goodstype");
						String prodarea = map.getString("prodarea");
						String unitprice = map.getString("unitprice");
						String stmemo;
						// Type 1 accounts show the stock quantity, others the stock memo; both go
						// under the "stmemo" key with the stock label.
						if(account_type==1){
							stmemo = map.getString("stqty");
						}else{
							stmemo = map.getString("stmemo");
						}
						String goodsunit = map.getString("goodsunit");
						showgoodsinfo.append("(" + opcode + ")");
						showgoodsinfo.append(goodsname);
						m.put("opcodelabel", "编码:"+opcode);
						m.put("goodsnamelabel", "品名:"+goodsname);
						m.put("goodstypelabel", "规格:"+goodstype);
						m.put("prodarealabel", "产地:"+prodarea);
						m.put("pricelabel", "单价(￥):"+unitprice);
						m.put("opcode", opcode);
						m.put("goodsname", goodsname);
						m.put("goodstype", goodstype);
						m.put("prodarea", prodarea);
						m.put("goodsid", goodsid);
						m.put("unitprice", unitprice);
						m.put("stmemo", "库存:"+stmemo);
						m.put("goodsunit", goodsunit);
						m.put("packsize", "1");
					}
					addRow(list1, m, adapter);
				}
				// More pages follow when totalpage exceeds the current page counted from 1, which
				// is offset divided by page size plus 1; e.g. totalpage 3 with offset 20 and size
				// 20 is page 2, so more follow, while offset 40 is page 3 and ends paging.
				if(new Integer(totalpage)>(new Integer(startidx)/new Integer(pagerownum))+1){
					lastitem_requestmore = true;
				}else{
					lastitem_requestmore = false;
				}
				s = "";
			} else {
				s = "没有查找到品种信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			s=e.getMessage();
		}

		return s;
    }

    /**
     * Runs from QueryCustomerTask.doInBackground: fetches only the first 20 matching customers
     * into list_choosecustomer and returns an error text, or an empty string on success.
     */
    public String doQueryCustomer() {
		list_choosecustomer.clear();
		JSONObject obj = dsr_choosecustomer.requestData("0", "20", "true");
		String s;
		try {
			Iterator<String> it = obj.keys();
			while (it.hasNext()) {
				String key = it.next();

				if ("error".equals(key)) {
					Object err = obj.get("error");
					s = err.toString();
					return s;
				}
			}
			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			String totalrows = obj.getString("totalrows");
			if (jsa.length() > 0) {
				Log.v("choosecustomer", "simpleAdapter");

				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
					HashMap<String, String> m = new HashMap<String, String>();
					StringBuffer showgoodsinfo = new StringBuffer();
					// Summary rows become empty maps here too and count toward the list size that
					// QueryCustomerTask tests.
					if(!map.getString("rownum_").equals("汇总合计")){
						String customopcode = map.getString("customopcode");
						String customname = map.getString("customname");
						String customid = map.getString("customid");
						m.put("customopcode", customopcode);
						m.put("customname", customname);
						m.put("customid", customid);
						// The session_ keys travel with the map to the server when SetCustomerTask
						// sends it as selectedCustomer.
						m.put("session_customid", customid);
						m.put("session_customname", customname);
						m.put("session_salesid", "");
					}
					list_choosecustomer.add(m);
				}
				s = "";
			} else {
				s = "没有查找到品种信息";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			s=e.getMessage();
		}

		return s;
    }
	/**
	 * Runs doQuery off the UI thread and updates footer and list on it: footer state 3 while
	 * loading, then 2 when more pages follow, else 4.
	 */
	class QueryTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String restr = doQuery();
			return restr;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(lastitem_requestmore){
				showFooter(2);
			}else{
				showFooter(4);
			}
			if(result!=null && !"".equals(result)){
				// The result holds the server error, the JSON exception text or the no-results
				// message; an empty string means success.
				Toast.makeText(queryActivity.this, result, Toast.LENGTH_SHORT).show();
			}
			// The adapter is refreshed on failure too, so rows already in list1 are redrawn.
			adapter.notifyDataSetChanged();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showFooter(3);
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		/**
		 * A cancelled query sets the footer as a finished one would, from the last value of
		 * lastitem_requestmore.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(lastitem_requestmore){
				showFooter(2);
			}else{
				showFooter(4);
			}
		}
	} 
	/**
	 * Runs doQueryCustomer under the searching dialog, then sets the customer according to how
	 * many rows came back.
	 */
	class QueryCustomerTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String restr = doQueryCustomer();
			return restr;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The searching dialog is dismissed before branching. In the single-result case
			// SetCustomerTask shows it again in onPreExecute and dismisses it itself. A screen
			// recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes;
			// the customers were read into the old screen, a search on the new one reads them again.
			if (current != queryActivity.this) {
				current.removeDialog(DIALOG_SEARCHING);
				return;
			}
			dismissDialog(DIALOG_SEARCHING);
			adapter_choosecustomer.notifyDataSetChanged();
			// Two or more rows open the choice dialog, exactly one is set without asking, and none
			// shows a not-found alert.
			if(list_choosecustomer.size()>1){
				//弹出选择对话框
				showDialog(RADIO_DIALOG);
			}else if(list_choosecustomer.size()==1){
				//直接设置客户
				selectedCustomer = list_choosecustomer.get(0);
				new SetCustomerTask().execute();
			}else{
				new AlertDialog.Builder(queryActivity.this).setTitle("提示").setMessage("没有找到客户信息,请重新查询").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_SEARCHING);
		}

	} 
	/**
	 * Sends the cart insert-or-update request built by CheckJyfwTask and shows the server's error,
	 * an exception message or a fixed success text.
	 */
	class AddToShopcarTask extends AsyncTask<Map, String, String>{
		@Override
		protected String doInBackground(Map... params) {
			String s;
			try {
				JSONObject obj = (JSONObject) ba.invoke(params[0]);

				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String key = it.next();

					if ("error".equals(key)) {
						Object err = obj.get("error");
						s = err.toString();
						return s;
					}
				}

					// Reading data as a JSONObject makes a missing key or another type throw, so
					// its message is shown instead of success.
					JSONObject j = (JSONObject) obj.get("data");
					return "已添加到购物车";
			} catch (Exception e) {
				e.printStackTrace();
				s=e.getMessage();
			}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			closeDialog(queryActivity.this, current, DIALOG_CHECK);
	    	// The alert is built on current so it appears on the screen now shown.
	    	new AlertDialog.Builder(current).setTitle("提示").setMessage(result).setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        }).show();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_CHECK);
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	} 
	/**
	 * Calls jyfwcheck for currgoods and returns the server's data value as text, the server's
	 * error text or an exception message.
	 */
	class CheckJyfwTask extends AsyncTask<Map, String, String>{
		@Override
		protected String doInBackground(Map... params) {
			String s;
			try {
				JSONObject obj = (JSONObject) ba.invoke(params[0]);

				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String key = it.next();

					if ("error".equals(key)) {
						Object err = obj.get("error");
						s = err.toString();
						return s;
					}
				}

					Object j = obj.get("data");
					return j.toString();
			} catch (Exception e) {
				e.printStackTrace();
				s=e.getMessage();
			}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog
			// closes; the answer and the cart add go to that screen.
			closeDialog(queryActivity.this, current, DIALOG_CHECK);
			// "0" ends with a fixed error alert and no cart add; other non-empty text is shown
			// with OK adding to the cart and Cancel dropping it; an empty result adds to the cart
			// at once.
			if("0".equals(result)){
				new AlertDialog.Builder(current).setTitle("提示").setMessage("系统出现错误,请联系管理员").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
			}else if(!"".equals(result)){
		    	new AlertDialog.Builder(current).setTitle("提示").setMessage(result).setPositiveButton("确定", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	//添加到购物车
		            	int position = mListview.getCheckedItemPosition();
		    			Map properties = new HashMap();
		    	    	properties.put("moduleid", "FuncMygoodsmgrNorQuery");
		    	    	properties.put("methodName", "modShoppingcar");
		    	    	properties.put("callbackRely", "");
		    	    	List ls = new ArrayList();
		    	    	List rows = new ArrayList();
		    	    	rows.add(currgoods);
		    	    	ls.add(new HashMap());
		    	    	ls.add(rows);
		    	    	// The cart request carries an empty map, the one-row list and this
		    	    	// operation name as its third parameter.
		    	    	ls.add("insertorupdateshoppingcar");
		    	    	properties.put("params", ls);
						// current.new binds the cart task to the screen now shown so its dialogs
						// appear there; currgoods still comes from the screen that ran the check.
						current.new AddToShopcarTask().execute(properties);	
		            }
		        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        }).show();
			}else{
				//添加到购物车
            	int position = mListview.getCheckedItemPosition();
    			Map properties = new HashMap();
    	    	properties.put("moduleid", "FuncMygoodsmgrNorQuery");
    	    	properties.put("methodName", "modShoppingcar");
    	    	properties.put("callbackRely", "");
    	    	List ls = new ArrayList();
    	    	List rows = new ArrayList();
    	    	rows.add(currgoods);
    	    	ls.add(new HashMap());
    	    	ls.add(rows);
    	    	ls.add("insertorupdateshoppingcar");
    	    	properties.put("params", ls);
				current.new AddToShopcarTask().execute(properties);					
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_CHECK);
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	} 
	/**
	 * Asks the server, through doClearSessionInfo, to make selectedCustomer the session customer;
	 * on success the label shows its name and the goods list is emptied, so a new search is
	 * needed.
	 */
	class SetCustomerTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			String s;
			Map properties = new HashMap();
	    	properties.put("moduleid", "FuncMygoodsmgrNorQuery");
	    	properties.put("methodName", "doClearSessionInfo");
	    	properties.put("callbackRely", "");
	    	List ls = new ArrayList();
	    	ls.add(new HashMap());
	    	// Params are an empty map, then the whole customer map, including the session_ keys
	    	// set by doQueryCustomer.
	    	ls.add(selectedCustomer);
	    	properties.put("params", ls);
			try {
				JSONObject obj = (JSONObject) ba.invoke(properties);
				// The server's refusal is returned as its text and shown instead of the change.
				if (obj.has("error")) {
					return obj.getString("error");
				}
				s = "true";
			} catch (Exception e) {
				e.printStackTrace();
				s=e.getMessage();
				// Any other failure yields "false". onPostExecute checks only for "true", so the
				// customer label and goods list stay unchanged.
				return "false";
			}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog
			// closes; the chosen customer goes to that screen.
			closeDialog(queryActivity.this, current, DIALOG_SEARCHING);
			if("true".equals(result)){
				// The customer is copied to current, which may be a newer screen than the one that
				// started the task.
				current.selectedCustomer = selectedCustomer;
				String customname = (String) selectedCustomer.get("customname");
				current.mTextview.setText(customname);
				current.list1.clear();
				current.adapter.notifyDataSetChanged();
			}else{
				// The "false" fallback asks the user to choose again; a server refusal shows as
				// its own text.
				Toast.makeText(queryActivity.this, "false".equals(result) ? "请重新选择客户!" : result, Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_SEARCHING);
		}
	    	  
	}
	/**
	 * Needs at least one loaded row; asks dsr for a download address of the current search with
	 * the listed columns, then fetches it in the background.
	 */
	public void download(){
		if(list1.size()==0){
			Toast.makeText(this, "还没有查询到数据，不能下载!", Toast.LENGTH_SHORT).show();
			return;
		}
		String urlstr = dsr.download("FuncMygoodsmgrDownLoad", "opcode,goodsname,goodstype,prodarea,goodsunit,unitprice,stmemo");
		if(NetworkUtil.netCheckin(this)){
			new DownloadFileAsync().execute(urlstr);
		}
	}
	
	  /**
	   * Streams the download to an .xls file on external storage and reports percent to
	   * mProgressDialog.
	   */
	  class DownloadFileAsync extends AsyncTask<String, String, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(DIALOG_DOWNLOAD_PROGRESS);
			}

			@Override
			protected String doInBackground(String... aurl) {
				HttpGet request = new HttpGet(aurl[0]);
				// The session id is sent as the Cookie header of the request.
				request.setHeader("Cookie", appstate.getSessionid());
				try {
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						InputStream inputStream = entity.getContent();
						long lenghtOfFile = entity.getContentLength();
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						Calendar calendar = Calendar.getInstance();
						// mkdir creates only the last directory, so /sdcard itself must already
						// exist.
						File f = new File("/sdcard/pelrefen/");
						if (!f.exists() && !f.isDirectory()) {
							f.mkdir();
						}
						// The file name is "goods" plus a 14-digit yyyyMMddHHmmss stamp, so
						// downloads in different seconds get separate files.
						OutputStream output = new FileOutputStream(
								"/sdcard/pelrefen/"
								+ "goods"
								+ sdf.format(calendar.getTime()) + ".xls");
						// An unknown length (-1) is replaced by a fixed divisor so a percent can
						// still be computed.
						if (lenghtOfFile == -1) {
							lenghtOfFile = 29696;
						}
						byte[] data = new byte[1024];

						long total = 0;
						while (true) {
							int count = inputStream.read(data);
							if (count == -1) {
								break;
							}
							total += count;
							// Percent is bytes so far times 100 over the length, e.g. 512 of 2048
							// bytes gives 25; it is sent as text and parsed back in
							// onProgressUpdate.
							publishProgress("" + (int) ((total * 100) / lenghtOfFile));
							output.write(data, 0, count);
						}
						output.flush();
						output.close();
						inputStream.close();
					}else{
						// A non-OK status returns a message, but onPostExecute does not read its
						// argument, so only the dialog closes.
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
			
			@Override
			protected void onProgressUpdate(String... progress) {
				Log.d("ANDRO_ASYNC", progress[0]);
				mProgressDialog.setProgress(Integer.parseInt(progress[0]));
			}

			@Override
			protected void onPostExecute(String unused) {
				// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog closes.
				closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
			}
		
	  }


	/**
	 * Gives BaseActivity the title layout for this screen.
	 */
	@Override
	public int getTitleResource() {
		return R.layout.purchaserequisition_title;
	}
}
