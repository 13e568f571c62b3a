/*
 * Shows one goods row passed in as JSON, lets the user type a whole-number purchase quantity, and
 * adds the row to a shopping cart through two remote calls. onCreate copies the row into currgoods
 * and fills the labels. The commit button stores the quantity and line total in that map and
 * starts CheckJyfwTask. That task's answer decides whether the cart add runs at once, runs after a
 * confirm, or does not run. AddToShopcarTask then sends the same map. Both tasks use the
 * DIALOG_CHECK spinner id and show their answers on the static current screen.
 */
package com.pelrefen.Activity.func.purchaserequisition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//电子商城-采购申请-选购详情/营稳定编辑页面
public class detailActivity extends Activity{
	/**
	 * Remote caller bound to the session id read from the application object at creation. Each
	 * task invokes it with a moduleid/methodName/params map and casts the reply to a JSONObject.
	 */
	private BAMethod ba;
	private PelrefenApp appstate;
	private ProgressDialog mCommitDialog;//提交progress
	private ProgressDialog mCheckDialog;//鉴证progress
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	public static final int DIALOG_COMMIT = 0;//提交数据
	public static final int DIALOG_SAVETOTMP = 1; //保存到缓存
	public static final int DIALOG_CANCEL = 2; //取消
	public static final int DIALOG_DATE = 3;//日期选择
	public static final int DIALOG_CHECK = 4;//鉴证
	private EditText mEditTextgoodsqty;
	private Button mButton_commit,mButton_cancel;
	/**
	 * Preferences file that onBackPressed writes the typed quantity into, under the key memo.
	 */
	private final String PREFERENCES_NAME="entrustedapprove";
	private TextView mTextViewGoodsname,mTextViewOpcode,mTextViewGoodstype,mTextViewProdarea,mTextViewGoodsunit,mTextViewUnitprice,mTextViewStmemo;
	/**
	 * String copy of every field of the incoming row, later extended with goodsqty, useqty and
	 * total_line. This same map object goes into both the check request and the cart request, so
	 * whatever it holds when a request is built is what gets sent.
	 */
	private HashMap currgoods;

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static detailActivity current;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so tasks started from an earlier instance address this one.
        current = this;
        setContentView(R.layout.purchaserequisition_editview);
        appstate = (PelrefenApp) this.getApplicationContext();
        ba = new BAMethod("com.ebig.ba.bainterface.SoInputBAInterface", appstate.getSessionid(),ConstSet.base);
        
        this.mEditTextgoodsqty = (EditText) this.findViewById(R.id.EditTextGoodsqty);
        // Only the ten digits are accepted, so no sign, decimal point or space can be typed; the
        // commit check relies on this to parse the text as an Integer.
        this.mEditTextgoodsqty.setKeyListener(new NumberKeyListener(){
        	@Override
    		protected char[] getAcceptedChars() {
    			char[] numberChars = {'1','2','3','4','5','6','7','8','9','0'};
    			return numberChars;
    		}

    		@Override
    		public int getInputType() {
    			return android.text.InputType.TYPE_CLASS_NUMBER;
    		}
        });
        
        this.mButton_commit = (Button) this.findViewById(R.id.Button_commit);
        this.mButton_cancel =(Button) this.findViewById(R.id.Button_cancel);
        this.mButton_commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String goodsqty =mEditTextgoodsqty.getText().toString();
				// Empty text or a value below 1 (for example "0" or "000") is rejected with a
				// notice, and no request is sent.
				if(goodsqty==null || "".equals(goodsqty) || (new Integer(goodsqty)).intValue()<1)
				{
					new AlertDialog.Builder(detailActivity.this).setTitle("提示")
					.setMessage("请输入采购数量!")
					.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					return;
				}
				// unitprice arrives as a string from the incoming row and is parsed as a Double
				// below; goodsqty and useqty both carry the typed quantity.
				String unitprice = (String) currgoods.get("unitprice");
				currgoods.put("goodsqty", goodsqty);
				currgoods.put("useqty", goodsqty);
				// Example: quantity "3" and unit price "2.5" give 7.5, stored as the string "7.5"
				// in total_line.
				double salmoney = (new Double(goodsqty)).doubleValue() * (new Double(unitprice)).doubleValue();
				currgoods.put("total_line", String.valueOf(salmoney));
				Map properties = new HashMap();
				properties.put("moduleid", "FuncMygoodsmgrNorQuery");
				properties.put("methodName", "jyfwcheck");
				properties.put("callbackRely", "");
				// params is a two-item list: an empty map, then a list holding the single goods
				// row.
				List ls = new ArrayList();
				List rows = new ArrayList();
				rows.add(currgoods);
				ls.add(new HashMap());
				ls.add(rows);
				properties.put("params",ls);
				// If the network check fails, nothing further happens here, but the quantity and
				// total already written to currgoods stay in the map.
				if (NetworkUtil.netCheckin(detailActivity.this))
				{
					CheckJyfwTask checktask= new CheckJyfwTask();
					checktask.execute(properties);
				}
			}
        	
        });
        this.mButton_cancel.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				detailActivity.this.finish();
			}
		});
        
        mTextViewGoodsname = (TextView) this.findViewById(R.id.TextViewGoodsname);
        mTextViewOpcode = (TextView) this.findViewById(R.id.TextViewOpcode);
        mTextViewGoodstype = (TextView) this.findViewById(R.id.TextViewGoodstype);
        mTextViewProdarea = (TextView) this.findViewById(R.id.TextViewProdarea);
        mTextViewGoodsunit = (TextView) this.findViewById(R.id.TextViewGoodsunit);
        mTextViewUnitprice = (TextView) this.findViewById(R.id.TextViewUintPrice);
        mTextViewStmemo=(TextView) this.findViewById(R.id.TextViewStmemo);
        
        // Each JSON value, number or string, is stored through toString, so later lookups can cast
        // it to String.
        Bundle myBundle = this.getIntent().getExtras();
        String res_str  = myBundle.getString("row");
        currgoods = new HashMap();
        try {
        	JSONObject rowJson = new JSONObject(res_str);
        	Iterator<String> it = rowJson.keys();
        	while (it.hasNext())
            {
            	String key = it.next();
            	Object otmp = rowJson.get(key);
            	currgoods.put(key, otmp.toString());
            }
        	// The map is filled before the labels are read, so a row lacking one of these fields
        	// still leaves currgoods complete. getString then throws, and the labels after the
        	// missing field stay unset.
        	String goodsname = rowJson.getString("goodsname");
        	String opcode = rowJson.getString("opcode");
        	String goodstype = rowJson.getString("goodstype");
        	String prodarea = rowJson.getString("prodarea");
        	String goodsunit = rowJson.getString("goodsunit");
        	String unitprice = rowJson.getString("unitprice");
        	String stmemo =rowJson.getString("stmemo");
        	mTextViewGoodsname.setText("品名:"+goodsname);
        	mTextViewOpcode.setText("编码:"+opcode);
        	mTextViewGoodstype.setText("规格:"+goodstype);
        	mTextViewProdarea.setText("产地:"+prodarea);
        	mTextViewGoodsunit.setText("单位:"+goodsunit);
        	mTextViewUnitprice.setText("单价(￥):"+unitprice);
        	mTextViewStmemo.setText(stmemo);

		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	@Override
    protected Dialog onCreateDialog(int id) {
        // COMMIT and CHECK build the same non-cancelable spinner, which can only be closed in
        // code; each task's onPostExecute does this.
        switch(id) {
        case DIALOG_COMMIT:
        	mCommitDialog = new ProgressDialog(this);
        	mCommitDialog.setMessage("正在提交数据...");
        	mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	mCommitDialog.setCancelable(false);
        	mCommitDialog.show();
        	return mCommitDialog;
        case DIALOG_DATE:
        	//date select
			final DatePicker dstart = new DatePicker(this);
			// The picker starts at today's date, and its change listener does nothing.
			Calendar c = Calendar.getInstance();
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker view, int year,
												  int month, int day) {
						}
					});
			LinearLayout ll=new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(dstart);
			return new AlertDialog.Builder(this)
					.setTitle("请选择").setView(ll)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int which) {
				        	new StringBuilder().append(dstart.getYear())
							.append("-").append((dstart.getMonth() + 1))
										.append("-").append(dstart.getDayOfMonth()).toString();
				        	
				        }
				    })
				    .setNegativeButton(R.string.cancel, null)
				    .create();
        case DIALOG_CHECK:
        	mCheckDialog = new ProgressDialog(this);
        	mCheckDialog.setMessage("正在提交数据...");
        	mCheckDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	mCheckDialog.setCancelable(false);
        	mCheckDialog.show();
        	return mCheckDialog;
        }
        // Any other id, including SAVETOTMP and CANCEL, yields null.
        return null;
    }
    /**
     * Sends one request and turns the reply into a message. If the reply has an error key, the
     * message is that key's text. Otherwise it is a success or failure notice, chosen by whether
     * data.success is the string "true". Any exception, including a missing data or success key,
     * returns its message.
     */
    class CommitTask extends AsyncTask<Map, String, String> {
		@Override
		protected String doInBackground(  Map  ... params) {
			try {
				JSONObject obj = (JSONObject) ba.invoke(params[0]);
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String tmp = it.next();
					// A reply containing an error key counts as a failure whatever else it holds.
					if ("error".equals(tmp)) {
						Object terr = obj.get(tmp);
						return terr.toString();
					}
				}
				JSONObject data = (JSONObject) obj.get("data");
				String result = data.getString("success");
				return "true".equals(result) ? "提交成功!" : "提交失败!";
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			BaseActivity.closeDialog(detailActivity.this, current, DIALOG_COMMIT);
			new AlertDialog.Builder(current).setTitle("提示")
			.setMessage(result)
			.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the spinner is up before the request
			// starts.
			showDialog(DIALOG_COMMIT);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}
    /**
     * Same error handling as CommitTask, but any reply with a data key counts as success. The data
     * value is only fetched, so a reply without data ends in the exception branch.
     */
    class AddToShopcarTask extends AsyncTask<Map, String, String> {
		@Override
		protected String doInBackground(  Map  ... params) {
			try {
				JSONObject obj = (JSONObject) ba.invoke(params[0]);
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String tmp = it.next();
					if ("error".equals(tmp)) {
						Object terr = obj.get(tmp);
						return terr.toString();
					}
				}
				JSONObject data = (JSONObject) obj.get("data");
				return "已添加到购物车";
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			BaseActivity.closeDialog(detailActivity.this, current, DIALOG_CHECK);
			new AlertDialog.Builder(current).setTitle("提示")
			.setMessage(result)
			.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirming the added-to-cart notice closes this screen; after an error it stays.
							if ("已添加到购物车".equals(result)) {
								current.finish();
							}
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
     * Runs the jyfwcheck call and returns the error text, the data value as a string, or an
     * exception message. onPostExecute reads "0" as a system error, other non-empty text as a
     * warning the user may accept, and an empty string as a pass.
     */
    class CheckJyfwTask extends AsyncTask<Map, String, String> {
		@Override
		protected String doInBackground(  Map  ... params) {
			try {
				JSONObject obj = (JSONObject) ba.invoke(params[0]);
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String tmp = it.next();
					if ("error".equals(tmp)) {
						Object terr = obj.get(tmp);
						return terr.toString();
					}
				}
				Object data = obj.get("data");
				return data.toString();
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// This must run before any AddToShopcarTask starts, because that task shows the same
			// dialog id again. A screen recreated meanwhile (e.g. turned) shows the spinner again,
			// which removeDialog closes; the answer and the cart add go to that screen.
			BaseActivity.closeDialog(detailActivity.this, current, DIALOG_CHECK);
			// Example: data "0" shows the system-error notice, and the row is not added to the
			// cart.
			if ("0".equals(result))
			{
				new AlertDialog.Builder(current).setTitle("提示")
				.setMessage("系统出现错误,请联系管理员")
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
				
			}else if (!"".equals(result))
			{
				// The returned text is shown as-is; choosing OK still adds the row to the cart,
				// while Cancel drops it.
				new AlertDialog.Builder(current).setTitle("提示")
				.setMessage(result)
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Map properties = new HashMap();
								properties.put("moduleid", "FuncMygoodsmgrNorQuery");
								properties.put("methodName", "modShoppingcar");
								properties.put("callbackRely", "");
								List ls = new ArrayList();
								List rows = new ArrayList();
								rows.add(currgoods);
								ls.add(new HashMap());
								ls.add(rows);
								// The cart request differs from the check request only by this
								// third params item, which names the operation.
								ls.add("insertorupdateshoppingcar");
								properties.put("params",ls);
								// Created on current, so its spinner and final notice belong to
								// the screen now shown.
								AddToShopcarTask task = current.new AddToShopcarTask();
								task.execute(properties);
							}
						})
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
				
			}else
			{
				// Empty text means the check passed, so the cart add starts without asking.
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
				properties.put("params",ls);
				AddToShopcarTask task = current.new AddToShopcarTask();
				task.execute(properties);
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
     * Back asks for confirmation instead of closing at once; only the OK choice saves the typed
     * quantity and finishes.
     */
    @Override
	public void onBackPressed()
	{
    	new AlertDialog.Builder(detailActivity.this).setTitle("提示").setMessage("确定退出？")
		.setPositiveButton(
			"确定",
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mEditTextgoodsqty.getText().toString() != null) {
						SharedPreferences MyPreferences = detailActivity.this.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = MyPreferences.edit();
						// The quantity text, possibly empty, replaces any earlier memo value;
						// commit writes it synchronously before finish runs.
						editor.putString("memo", mEditTextgoodsqty.getText().toString());
						editor.commit();
					}
					detailActivity.this.finish();
				}
			}).setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	
	}
}
