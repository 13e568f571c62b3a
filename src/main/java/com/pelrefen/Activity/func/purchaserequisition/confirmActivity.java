/*
 * Confirms a purchase cart before it becomes an order, talking to a remote business interface
 * through `ba.invoke` from background AsyncTasks. On creation it loads the cart rows into
 * `list_shopcar`, which backs the list adapter. The user must pick a delivery address, fetched on
 * the first tap into `list_address1`, before committing. Rows can be re-quantified or deleted
 * through a context menu; each change is sent to the server and the cart is then reloaded. The
 * memo text moves between visits through shared preferences. The static `current` lets tasks that
 * finish after a screen rebuild report to the new screen.
 */
package com.pelrefen.Activity.func.purchaserequisition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class confirmActivity extends Activity{
	/**
	 * Built in onCreate with the session id from the application object; every server call in this
	 * class passes it a properties map of moduleid, methodName, callbackRely and a params list.
	 */
	private BAMethod ba;
	private PelrefenApp appstate;

	/**
	 * Holds the chosen address name, which commit sends as targetpostname; a tap on it opens the
	 * address chooser rather than editing text.
	 */
	private EditText mEditTexttargetpos;
	
	/**
	 * Prefilled from the "memo" preference on creation and written back there by the save button
	 * and by confirmed back navigation.
	 */
	private EditText mEditTextmemo;
	
	private ListView mShopcarListview;
	
	/**
	 * Ids passed to showDialog; onCreateDialog builds a dialog for DIALOG_COMMIT,
	 * DIALOG_SEARCHING, INPUT_GOODSQTY and RADIO_DIALOG_ADDRESS, and returns null for the other
	 * ids.
	 */
	public final static int DIALOG_COMMIT = 0;
    
    public final static int DIALOG_SAVETOTMP = 1;
    
    public final static int DIALOG_CANCEL = 2;
    
    public final static int DIALOG_DATE = 3;
    
    public final static int DIALOG_CHOOSEADDRESS = 4;
    
    public final static int DIALOG_SEARCHING = 5;//查询购物车数据通信对话框
    
    public final static int RADIO_DIALOG_ADDRESS = 6;//收货地址对话框
    
    public final static int INPUT_GOODSQTY = 7;//输入商品数量
    
    /**
     * Context-menu item ids, read in onContextItemSelected; they are a separate number space from
     * the dialog ids, so sharing the values 0 and 1 with them does not clash.
     */
    public final static int DEL_CAR_ID = 0;//删除菜单ID
    
    public final static int MOD_CAR_ID = 1;//修改菜单ID
    
	/**
	 * Spinner for the commit and also for cart edits, since EditShopcarTask shows DIALOG_COMMIT
	 * too.
	 */
	private ProgressDialog mCommitDialog;
	
	private ProgressDialog mSearchingDialog;//购物车数据查询的通信对话框
	
	private Button mButton_commit;
	
	private Button mButton_savetotmp;
	
	private Button mButton_cancel;
	
	/**
	 * Private preferences file whose only key used here is "memo".
	 */
	private final String PREFERENCES_NAME = "shopcar";
	
	/**
	 * Empty means no address has been chosen yet; the commit button refuses to go on while it is
	 * empty.
	 */
	private String selectedtargetposid = "";
	
	private SimpleAdapter adapter_address;//收货地址适配器
	
	/**
	 * Each row has targetposid and targetposname; the address dialog's adapter reads this list by
	 * reference.
	 */
	ArrayList<HashMap<String,String>> list_address1 = new ArrayList<HashMap<String,String>>();//收货地址临时列表
	
	private SimpleAdapter adapter_shopcar;//购物车列表适配器
	
	/**
	 * Each row carries goods, typeprodarea, unitprice and goodsqty for display, plus goodsid,
	 * goodsunit, shopcarid and the raw name fields. The list's checked position indexes this list
	 * directly when a row is edited or deleted.
	 */
	ArrayList<HashMap<String,String>> list_shopcar = new ArrayList<HashMap<String,String>>();//购物车临时列表
	
	/**
	 * False until an address is picked from the dialog; while false, each tap on the address field
	 * queries the server again instead of reopening the built dialog.
	 */
	private boolean initflag = false;

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static confirmActivity current;
	
	/**
	 * Sets `current` before anything else, so any task started by an earlier instance of this
	 * screen reports to this one.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.purchaserequisition_confirm);
		appstate =(PelrefenApp)getApplicationContext(); 
		ba = new BAMethod("com.ebig.ba.bainterface.SoInputBAInterface",appstate.getSessionid(),ConstSet.base);
		
		mButton_commit = (Button) findViewById(R.id.Button_commit);
		mButton_savetotmp = (Button) findViewById(R.id.Button_savetotmp);
		mButton_cancel = (Button) findViewById(R.id.Button_cancel);
		
		mEditTextmemo = (EditText) findViewById(R.id.EditTextmemo);
	
		// Reads the saved memo and then blanks the stored value, so a draft is shown once; it
		// survives to the next visit only if the save button or confirmed back navigation writes
		// it again.
		SharedPreferences preferences =getSharedPreferences(PREFERENCES_NAME,Activity.MODE_PRIVATE);
		mEditTextmemo.setText(preferences.getString("memo", ""));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("memo", "");
		editor.commit();
		this.getIntent().getExtras();
		
		mEditTexttargetpos = (EditText) findViewById(R.id.EditTexttargetpos);
		// The first tap fetches addresses, and that task opens the chooser on success; after a
		// choice, taps reopen the cached dialog with the same list.
		mEditTexttargetpos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!initflag){
					new retTargetposTask().execute();
				}else{
					showDialog(RADIO_DIALOG_ADDRESS);	
				}		
			}
		});
		
		mButton_commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in order: address chosen, then cart not empty, then a confirmation
				// before CommitTask starts.
				if("".equals(selectedtargetposid)){
					new AlertDialog.Builder(confirmActivity.this)
					.setTitle("提示")
					.setMessage("请选择送货地址")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
				}else{
					if(list_shopcar.size()==0){
						new AlertDialog.Builder(confirmActivity.this)
						.setTitle("提示")
						.setMessage("购物车中还没有商品,请选择要采购的商品")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							// With an empty cart, acknowledging the alert closes this screen.
							public void onClick(DialogInterface dialog, int which) {
								confirmActivity.this.finish();
							}
						}).show();
					}else{
						new AlertDialog.Builder(confirmActivity.this)
						.setTitle("提示")
						.setMessage("确定提交订单?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The order is sent only when the network check passes; otherwise
								// this handler does nothing further.
								boolean flag = NetworkUtil.netCheckin(confirmActivity.this);
		    		        	if(flag){
		    		        		 new CommitTask().execute();
		    		        	}
							}
						}).setNegativeButton("继续采购",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Opens the goods query screen on top of this one without
								// finishing it, so returning lands back here.
								Intent it = new Intent(confirmActivity.this,queryActivity.class);
								startActivity(it);		
							}
						}).show();
					}
				}

			}
		});

		mButton_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmActivity.this.finish();
			}
		});
		
		// Stores only the memo text; the chosen address and the cart are not kept by this button.
		mButton_savetotmp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences MyPreferences = getSharedPreferences(PREFERENCES_NAME,Activity.MODE_PRIVATE);
            	SharedPreferences.Editor editor = MyPreferences.edit();
            	editor.putString("memo", mEditTextmemo.getText().toString());
            	editor.commit();
            	new AlertDialog.Builder(confirmActivity.this)
				.setTitle("提示")
				.setMessage("保存成功")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		});
		
		
		
		
		// Both adapters hold the lists themselves, so code elsewhere changes the lists and then
		// calls notifyDataSetChanged rather than building new adapters.
		adapter_address = new SimpleAdapter(this, 
				list_address1,
				R.layout.purchaserequisition_address_listitem,
		                new String[]{"targetposname"},
		                new int[]{R.id.textViewaddress});
		
		adapter_shopcar = new SimpleAdapter(this, 
				list_shopcar,
				R.layout.purchaserequisition_shopcar,
		                new String[]{"goods","typeprodarea","unitprice","goodsqty"},
		                new int[]{R.id.textViewgoods,R.id.textViewgoodstype,R.id.textViewprice,R.id.textViewgoodsqty});
		
		mShopcarListview = (ListView) findViewById(R.id.ListView01);
		mShopcarListview.setAdapter(adapter_shopcar);
		// Empties the cart list before the load task appends rows to it.
		list_shopcar.clear();
		// Without a network, the cart is not loaded and no menu or click handlers are attached, so
		// rows cannot be edited on this screen.
		boolean flag21 = NetworkUtil.netCheckin(confirmActivity.this);
	    if(flag21){
	    	new retShopcarTask().execute();
	    	this.registerForContextMenu(mShopcarListview);//注册上下文菜单
	    	mShopcarListview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
					menu.add(0, MOD_CAR_ID,0, "修改数量");
			    	menu.add(0, DEL_CAR_ID,0, "删除");
				}
			});
	    	mShopcarListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    	// Checking the row on long press lets the delete and quantity handlers find it through
	    	// getCheckedItemPosition; returning false lets the long press go on to open the
	    	// context menu.
	    	mShopcarListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					mShopcarListview.setItemChecked(position,true);// 长按也选择了项
					return false;
				}
			});
	    	// A short tap checks the row and opens the same context menu, so both gestures lead to
	    	// the same edit path.
	    	mShopcarListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mShopcarListview.setItemChecked(position,true);
					openContextMenu(view);
				}
	    		
	    	});
	    }
	    
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {   
		case DEL_CAR_ID://删除
			new AlertDialog.Builder(confirmActivity.this)
			.setTitle("提示")
			.setMessage("你选择了删除这条记录,确定?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The position is read when the user confirms, not when the menu opened, so it
					// is the row checked at that moment.
					int position = mShopcarListview.getCheckedItemPosition();
					HashMap<String,String> tmp = list_shopcar.get(position);
					
					Map properties = new HashMap();
					properties.put("moduleid", "FuncMygoodsmgrNorQuery");
					properties.put("methodName", "modShoppingcar");
					properties.put("callbackRely", "");
					// params参数
					List paramList = new ArrayList();
					List rows = new ArrayList();
				
					rows.add(tmp);
					//params参数一个表头
					paramList.add(new HashMap());
					paramList.add(rows);
					paramList.add("deleteshoppingcar");//采购制单模块的购物车数据
					// 将params放入properties
					properties.put("params", paramList);
				
					boolean flag = NetworkUtil.netCheckin(confirmActivity.this);
	    			if(flag){
	    				new EditShopcarTask().execute(properties);
	    			}
				}
			}).setNegativeButton("取消", null).show();
			break;   
		case MOD_CAR_ID://修改
			// Managed dialogs are built once per id and then reused, so the quantity box may still
			// show the text typed last time.
			showDialog(INPUT_GOODSQTY);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override 
	protected Dialog onCreateDialog(int id) { 
		Dialog dialog = null; 
		switch (id) { 
		case DIALOG_COMMIT:
			 
			mCommitDialog = new ProgressDialog(confirmActivity.this); 
			mCommitDialog.setMessage("正在提交数据..."); 
			mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			// The commit spinner cannot be dismissed by the user; the search spinner can, but
			// cancelling it does not stop its task.
			mCommitDialog.setCancelable(false); 
			mCommitDialog.show(); 
			dialog = mCommitDialog; 
			break;
		case DIALOG_SEARCHING://查询数据时的动态对话框
			mSearchingDialog = new ProgressDialog(confirmActivity.this); 
			mSearchingDialog.setMessage("正在查询数据..."); 
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			mSearchingDialog.setCancelable(true); 
			mSearchingDialog.show(); 
			dialog = mSearchingDialog; 
			break;
		case INPUT_GOODSQTY://输入数量对话框
			final EditText inputqty = new EditText(this);
			inputqty.setHint("输入采购数量");
			inputqty.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			inputqty.setInputType(InputType.TYPE_CLASS_NUMBER);//只能输入数字
			// Only the ten digit characters are accepted, so the text can never hold a sign or a
			// decimal point.
			inputqty.setKeyListener(new NumberKeyListener() {  
			    public int getInputType() { 
			      return InputType.TYPE_CLASS_NUMBER;//只能输入数字
			    } 
			    @Override 
			    protected char[] getAcceptedChars() { //允许输入 0，1，2，3，4，5，6，7，8，9 的数字字符串
			        char[] numberChars = { 
			          '1','2','3','4','5','6','7','8','9','0' 
			        }; 
			        return numberChars; 
			    } 
			    
			  }); 
			dialog = new AlertDialog.Builder(this).setTitle("请输入采购数量") 
					.setView(inputqty) 
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() { 
						@Override 
						public void onClick(DialogInterface dialog, int which) { 
							String value = inputqty.getText().toString();
							// Empty text is rejected, and so is a parsed value below 1; for
							// example "0" shows the prompt, while "3" goes on.
							if (value==null||"".equals(value)||(new Integer(value))<1){
								new AlertDialog.Builder(confirmActivity.this)
								.setTitle("提示")
								.setMessage("请输入采购数量!")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
							}else{
								// The row map in list_shopcar is changed in place and then sent to
								// the server; the displayed list is refreshed only when
								// EditShopcarTask reloads the cart.
								int position = mShopcarListview.getCheckedItemPosition(); 
								HashMap<String,String> tmp = list_shopcar.get(position);
								String unitprice = tmp.get("unitprice");
								tmp.put("goodsqty", value);
								tmp.put("useqty", value);//可用数量
								// Line total is quantity times unit price, for example "3" times
								// "12.5" gives "37.5".
								tmp.put("total_line",String.valueOf((new Double(value)).doubleValue()*(new Double(unitprice)).doubleValue()));//总金额
								Map properties = new HashMap();
								properties.put("moduleid", "FuncMygoodsmgrNorQuery");
								properties.put("methodName", "modShoppingcar");
								properties.put("callbackRely", "");
								// params参数
								List paramList = new ArrayList();
								List rows = new ArrayList();
							
								rows.add(tmp);
								//params参数一个表头
								paramList.add(new HashMap());
								paramList.add(rows);
								paramList.add("updateshoppingcar");//采购制单模块的购物车数据
								// 将params放入properties
								properties.put("params", paramList);
							
								boolean flag = NetworkUtil.netCheckin(confirmActivity.this);
				    			if(flag){
				    				new EditShopcarTask().execute(properties);
				    			}
				    			
							}
						} 
					}) 
	
					.setNegativeButton(R.string.cancel, null) 
					.create(); 
			break;
		case DIALOG_CHOOSEADDRESS:
			break;
		case RADIO_DIALOG_ADDRESS://收货地址
			AlertDialog.Builder builder_address = new AlertDialog.Builder(this);
		    builder_address.setTitle("请选择送货地址");
		    // -1 means no item is preselected; a pick stores the id and name, closes the chooser
		    // and sets initflag so later taps reuse it.
		    builder_address.setSingleChoiceItems(adapter_address, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			HashMap<String,String> m = list_address1.get(which);
			selectedtargetposid = m.get("targetposid");
		    mEditTexttargetpos.setText(m.get("targetposname"));
		    dialog.dismiss();
		    initflag = true;
			}
		    });
		    dialog = builder_address.create();
			break;
		default: 
			break; 
		} 
		return dialog; 
	} 
	
	class CommitTask extends AsyncTask<Map,String,String>{

		@Override
		protected String doInBackground(Map... params) {
			String str=null;
			   
			   Map propertiesclear = new HashMap();
			   propertiesclear.put("moduleid", "FuncMygoodsmgrNorQuery");
			   propertiesclear.put("methodName", "doClearSessionInfo");
			   propertiesclear.put("callbackRely","");
			   // Sent as the second params entry of the session-clearing call, with an empty value
			   // for session_salesid.
			   HashMap sessionFlag = new HashMap();
			   sessionFlag.put("session_salesid", "");
			   // params参数
			   List paramList = new ArrayList();
			   paramList.add(new HashMap());
			   paramList.add(sessionFlag);
			   // 将params放入properties
			   propertiesclear.put("params", paramList);
			   
			Map properties = new HashMap();
			properties.put("moduleid", "FuncMygoodsmgrNorQuery");
			properties.put("methodName", "doGuideSave");
			properties.put("callbackRely", "");
			
			// params参数
			List docParams = new ArrayList();
			List rows = new ArrayList();
			// Recomputes each row's useqty and total_line from its current goodsqty before
			// sending, for example quantity "2" and price "10" give "20.0".
			for(int i=0;i<list_shopcar.size();i++){
				Map tmp = list_shopcar.get(i);
				String unitprice = (String)tmp.get("unitprice");
				String goodsqty = (String)tmp.get("goodsqty");
				tmp.put("useqty", goodsqty); 
				tmp.put("total_line", String.valueOf(((new Double(goodsqty)).doubleValue())*((new Double(unitprice)).doubleValue())));//总金额
				rows.add(tmp);
			}
			// Third params entry for the save call: the address id, the shown address name and the
			// memo text.
			Map docmemo = new HashMap();
			docmemo.put("targetpostid", selectedtargetposid);
			docmemo.put("targetpostname", mEditTexttargetpos.getText().toString());
			docmemo.put("docmemo", mEditTextmemo.getText().toString());
			// params参数一个表头
			docParams.add(new HashMap());
			docParams.add(rows);
			docParams.add(docmemo);
			// 将params放入properties
			properties.put("params", docParams);
			try{
				   //先执行清空session参数
				   JSONObject obj = (JSONObject) ba.invoke(propertiesclear);
				   Iterator keys = obj.keys();
				   while (keys.hasNext()) {
					     String key = (String) keys.next();
					     if ("error".equals(key)) {// 错误数据的话
					    	 str = obj.get("error").toString();
					    	 return str;
					     }
				   }
				   //执行购采购制单数据
				   obj = (JSONObject) ba.invoke(properties);
				   Iterator keys1 = obj.keys();
				   while (keys1.hasNext()) {
					     String key1 = (String) keys1.next();
					     if ("error".equals(key1)) {// 错误数据的话
					    	 str = obj.get("error").toString();
					    	 return str;
					     }
				   }
				   // The save reply's data is the new document number, which is shown to the user
				   // on success.
				   String docno = obj.get("data").toString();
				   if("-1".equals(docno)){//调用接口失败或调接口出异常,尚未生成采购单
					   return "提交失败!";
				   }else{
					   Map propertiesdelshopcar = new HashMap();
					   propertiesdelshopcar.put("moduleid", "FuncMygoodsmgrNorQuery");
					   propertiesdelshopcar.put("methodName", "doDeleteShopcar");
					   propertiesdelshopcar.put("callbackRely", "");
					   // params参数
					   List delparamList = new ArrayList();

					   //params参数一个表头
					   delparamList.add(new HashMap());
					   // The delete call reuses the same row maps that were just saved, so exactly
					   // the submitted rows are removed.
					   delparamList.add(rows);
					   // 将params放入properties
					   propertiesdelshopcar.put("params", delparamList);
					   // The reply of this delete call is not inspected; the success message
					   // follows whatever it returns, unless it throws.
					   ba.invoke(propertiesdelshopcar); 
					   // The list is cleared on the UI thread, and through `current`, so the
					   // screen visible at that moment shows an empty cart.
					   runOnUiThread(new Runnable() {
					   	public void run() {
					   		current.list_shopcar.clear();
					   		current.adapter_shopcar.notifyDataSetChanged();
					   	}
					   });
					   return "提交成功!单号:"+docno;   
				   }
			    }catch (Exception e) {
					e.printStackTrace();
					str = e.getMessage();
				}
				return str;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			BaseActivity.closeDialog(confirmActivity.this, current, DIALOG_COMMIT);
			// The result alert is built on `current`, so it appears on the screen the user now
			// sees.
			new AlertDialog.Builder(current)
			.setTitle("提示")
			.setMessage(result)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			confirmActivity.this.showDialog(DIALOG_COMMIT);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			
			super.onProgressUpdate(values);
		}
		
	}

	//购物车编辑删除改变数量用
	class EditShopcarTask extends AsyncTask<Map,String,String>{

		@Override
		protected String doInBackground(Map... params) {
			String str=null;
			try{
				JSONObject obj = (JSONObject) ba.invoke(params[0]);
				@SuppressWarnings("rawtypes")
				Iterator keys = obj.keys();
				while (keys.hasNext()) {
					 String key = (String) keys.next();
					 if ("error".equals(key)) {// 错误数据的话
						 str = obj.get("error").toString();
						 return str;
					 }
				}
				JSONObject j = (JSONObject)obj.get("data");
				return "操作成功";
		    }catch (Exception e) {
				e.printStackTrace();
				str = e.getMessage();
			}
			return str;
		}
			
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			BaseActivity.closeDialog(confirmActivity.this, current, DIALOG_COMMIT);
			new AlertDialog.Builder(current)
			.setTitle("提示")
			.setMessage(result)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// After the user acknowledges, the cart is cleared and loaded again from the
					// server, so the list matches the server state, whether the edit succeeded or
					// failed.
					current.list_shopcar.clear();
					 current.new retShopcarTask().execute();
				}
			}).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			confirmActivity.this.showDialog(DIALOG_COMMIT);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			
			super.onProgressUpdate(values);
		}
		
	}
	
	//查询购物车数据
	public String doQueryShopcar(){
		Map properties = new HashMap();
		properties.put("moduleid", "FuncMygoodsmgrNorQuery");
		properties.put("methodName", "returnCarGoods");
		properties.put("callbackRely", "");
		// params参数
		List paramList = new ArrayList();
		//params参数一个表头
		paramList.add(new HashMap());
	
		// 将params放入properties
		properties.put("params", paramList);
		JSONObject obj = null;
		String result1 = null;
		try{
			 obj = (JSONObject) ba.invoke(properties);
		     }catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
			try{
					 Iterator keys= obj.keys();
					 while (keys.hasNext()) {
						 String key = (String) keys.next();
						 if ("error".equals(key)) {// 错误数据的话
							 Object o1 = obj.get("error");
							 result1 =o1.toString();
							 return result1;
						 }
					 }
					 // Set before parsing so that a JSONException, caught below, replaces it with
					 // the exception message.
					 result1 ="success";
					 Object o = obj.get("data");  
					 JSONObject dataf= (JSONObject) o;
					 JSONArray jsa = dataf.getJSONArray("rows");
					 if (jsa.length()>0){
						 for (int j=0;j<jsa.length();j++){
							 JSONObject map = jsa.getJSONObject(j);
							 Map<String,String> m = new HashMap<String,String>();//保存每一个map的临时变量
							 String goodsname ="";
							 String opcode="";
							 String goodstype = "";
							 String prodarea = "";
							 String goodsqty ="";
							 String unitprice="";
							 String goodsid ="";
							 String goodsunit = "";
							 String shopcarid = "";
							 StringBuffer typeBuffer = new StringBuffer();
							 goodsname = map.getString("goodsname");
							 goodstype = map.getString("goodstype");
							 prodarea = map.getString("prodarea");
							 goodsid = map.getString("goodsid");
							 goodsqty = map.getString("goodsqty");
							 unitprice = map.getString("unitprice");
							 goodsunit = map.getString("goodsunit");
							 shopcarid = map.getString("shopcarid");
							 // getString throws if any of these keys is absent, which stops the
							 // loop; rows already posted stay in the list.
							 opcode = map.getString("opcode");
						
							 // Joins type, origin and unit with slashes, for example "A", "B" and
							 // "box" give "A/B/box".
							 typeBuffer.append(goodstype+"/");
							 typeBuffer.append(prodarea+"/");
							 typeBuffer.append(goodsunit);
							
							 m.put("goodsname", goodsname);
							 m.put("goodstype", goodstype);
							 m.put("prodarea", prodarea);
							 m.put("goodsqty", goodsqty);
							 m.put("unitprice", unitprice);
							 m.put("goodsid", goodsid);
							 m.put("goodsunit", goodsunit);
							 m.put("shopcarid", shopcarid);
							 
							 // Display name prefixes the operation code in parentheses, for
							 // example opcode "X01" and name "Pen" give "(X01)Pen".
							 m.put("goods", "("+opcode+")"+goodsname);
							 m.put("typeprodarea", typeBuffer.toString());
							
							 // A final reference is needed so the runnable can add this exact row
							 // after the loop has moved on.
							 final HashMap<String, String> row = (HashMap<String, String>) m;
							 runOnUiThread(new Runnable() {
							 	public void run() {
							 		list_shopcar.add(row);
							 		adapter_shopcar.notifyDataSetChanged();
							 	}
							 });
						 }
					 }else{
						 return "购物车暂时还没有商品!";
					 }
			}catch (JSONException e) {
					e.printStackTrace();
					result1 = e.getMessage();
			}
		return result1;
	}
	
	class retShopcarTask extends AsyncTask<Map,String,String>{

		@Override
		protected String doInBackground(Map... params) {
			String ret = doQueryShopcar();
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) loads the cart itself and closes its spinner.
			if (current != confirmActivity.this) {
				return;
			}
			confirmActivity.this.dismissDialog(DIALOG_SEARCHING);//关闭动态对话框
			// Any result other than "success", including the empty-cart message, is shown as an
			// alert.
			if(!("success".equals(result))){
				new AlertDialog.Builder(confirmActivity.this)
				.setTitle("提示")
				.setMessage(result)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
					}
				}).show();	
			}else{
				adapter_shopcar.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			confirmActivity.this.showDialog(DIALOG_SEARCHING);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	//查询收货地址数据
	public String doQueryTargetpos(){
		Map properties = new HashMap();
		properties.put("moduleid", "FuncMygoodsmgrNorQuery");
		properties.put("methodName", "rettargetpos");
		properties.put("callbackRely", "");
		// params参数
		List paramList = new ArrayList();
		//params参数一个表头
		paramList.add(new HashMap());
	
		// 将params放入properties
		properties.put("params", paramList);
		JSONObject obj = null;
		String result1 = null;
		try{
			 obj = (JSONObject) ba.invoke(properties);
		     }catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
			try{
					 Iterator keys= obj.keys();
					 while (keys.hasNext()) {
						 String key = (String) keys.next();
						 if ("error".equals(key)) {// 错误数据的话
							 Object o1 = obj.get("error");
							 result1 =o1.toString();
							 return result1;
						 }
					 }
					 // Set before parsing so that a JSONException, caught below, replaces it with
					 // the exception message.
					 result1 ="success";
					 Object o = obj.get("data");  
					 JSONObject dataf= (JSONObject) o;
					 JSONArray jsa = dataf.getJSONArray("rows");
					 if (jsa.length()>0){
						 for (int j=0;j<jsa.length();j++){
							 JSONObject map = jsa.getJSONObject(j);
							 Map<String,String> m = new HashMap<String,String>();//保存每一个map的临时变量
							 StringBuffer typeBuffer = new StringBuffer();
							 String targetposid = "";
							 String targetposname = "";
							 targetposid = map.getString("targetposid");
							 targetposname = map.getString("targetposname");			
							 m.put("targetposid", targetposid);
							 m.put("targetposname", targetposname);
							 list_address1.add((HashMap<String, String>) m);					
						 }
					 }else{
						 return "没有查找到该客户的送货地址信息";
					 }
			}catch (JSONException e) {
					e.printStackTrace();
					result1 = e.getMessage();
			}
		return result1;
	}
	
	class retTargetposTask extends AsyncTask<Map,String,String>{

		@Override
		protected String doInBackground(Map... params) {
			String ret = doQueryTargetpos();
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog
			// closes; the addresses were read into the old screen, a tap on the new one reads them again.
			if (current != confirmActivity.this) {
				current.removeDialog(DIALOG_SEARCHING);
				return;
			}
			confirmActivity.this.dismissDialog(DIALOG_SEARCHING);//关闭动态对话框
			if(!("success".equals(result))){
				new AlertDialog.Builder(confirmActivity.this)
				.setTitle("提示")
				.setMessage(result)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
					}
				}).show();	
			}else{
				// The first call builds the chooser through onCreateDialog; it lists whatever
				// list_address1 now holds.
				showDialog(RADIO_DIALOG_ADDRESS);//显示送货地址对话框
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			confirmActivity.this.showDialog(DIALOG_SEARCHING);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(confirmActivity.this)
		.setTitle("提示")
		.setMessage("确定退出？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
  
				if(mEditTextmemo.getText().toString()!=null){
					SharedPreferences MyPreferences = getSharedPreferences(PREFERENCES_NAME,Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = MyPreferences.edit();
					editor.putString("memo", mEditTextmemo.getText().toString());
					editor.commit();
				}
				confirmActivity.this.finish();	
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}
}
