/*
 * Shows one record held in the inherited row map and lets the user approve or reject it with a
 * remote call. onCreate fills eight read-only text views from row and wires three buttons. Agree
 * and disagree each ask for confirmation, then build the same request map, differing only in a
 * true or false flag, and run it on CommitTask. CommitTask shows a spinner that cannot be
 * cancelled, calls doSave off the UI thread, then reports the returned message on the screen held
 * in current. A successful approval ends that screen with result code 1, and any other outcome
 * leaves it open.
 */
package com.pelrefen.Activity.func.bmssarecquery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.BaseEditActivity;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class detailEditActivity extends BaseEditActivity{
	
	private Button mButton_agree;
	private Button mButton_disagree;
	private Button mButton_back;
	
	public TextView mTV_goodsname;
	public TextView mTV_sarecdtlid;
	public TextView mTV_goodstype;
	public TextView mTV_prodarea;
	public TextView mTV_unitprice;
	public TextView mTV_total_line;
	public TextView mTV_goodsqty;
	public TextView mTV_sarecid;
	
	public static final int DIALOG_COMMIT = 2;
	public ProgressDialog mCommitDialog;
	public boolean approveresult;
	public Intent intent;

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static detailEditActivity current;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance overwrites this, so the most recently created screen receives results.
		current = this;
		setContentView(R.layout.bmssarecquery_detaileditview);
		intent = getIntent();
		
		//初始化全局变量
		appstate = (PelrefenApp) getApplicationContext();
		// ba must exist before any commit, because doSave calls it. It carries the session id from
		// the application object.
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", appstate.getSessionid(), ConstSet.base);
		
		//绑定数据
		mTV_sarecdtlid = (TextView)findViewById(R.id.TV_sarecdtlid);
		// Each value is cast to CharSequence, so a row entry that is not text, such as a number,
		// throws ClassCastException and onCreate fails. A missing key gives null, which the
		// TextView shows as empty.
		mTV_sarecdtlid.setText((CharSequence) row.get("sarecdtlid"));
		
		mTV_goodsname = (TextView)findViewById(R.id.TV_goodsname);
		mTV_goodsname.setText((CharSequence) row.get("goodsname"));
		
		mTV_goodstype = (TextView)findViewById(R.id.TV_goodstype);
		mTV_goodstype.setText((CharSequence) row.get("goodstype"));
		
		mTV_prodarea = (TextView)findViewById(R.id.TV_prodarea);
		mTV_prodarea.setText((CharSequence) row.get("prodarea"));
		
		mTV_unitprice = (TextView)findViewById(R.id.TV_unitprice);
		mTV_unitprice.setText((CharSequence) row.get("unitprice"));
		
		mTV_total_line = (TextView)findViewById(R.id.TV_total_line);
		mTV_total_line.setText((CharSequence) row.get("total_line"));
		
		mTV_goodsqty = (TextView)findViewById(R.id.TV_goodsqty);
		mTV_goodsqty.setText((CharSequence) row.get("goodsqty"));
		
		mTV_sarecid = (TextView)findViewById(R.id.TV_sarecid);
		mTV_sarecid.setText((CharSequence) row.get("sarecid"));
		
		
		
		//通过按钮
		mButton_agree = (Button)findViewById(R.id.agree);
		
		//驳回按钮
		mButton_disagree = (Button)findViewById(R.id.disagree);
		
		//返回按钮
		mButton_back = (Button)findViewById(R.id.ButtonBack);
		
		// Back closes the screen without calling setResult, so the caller gets the default
		// cancelled result.
		mButton_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		mButton_agree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				new AlertDialog.Builder(detailEditActivity.this).setTitle("提示").setMessage("确定同意?").setPositiveButton("确定", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// doSave hands this map unchanged to ba.invoke. params is
								// positional: an empty map, then true for approval, then the whole
								// row, so position rather than name identifies each argument.
								Map properties = new HashMap();
								properties.put("moduleid", "FuncBmssarecquery");
								properties.put("methodName", "checkByMan");
								properties.put("callbackRely", "");
								List ls = new ArrayList();
								ls.add(new HashMap());
								ls.add(true);
								ls.add(row);
								properties.put("params", ls);
								// Nothing is sent when netCheckin returns false, and the
								// confirmation dialog has already closed by then.
								if(NetworkUtil.netCheckin(detailEditActivity.this)){
									new CommitTask().execute(properties);
								}
							}
		    
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which){return;}
		}).show();
			
		}
		});
		
		mButton_disagree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
						
						new AlertDialog.Builder(detailEditActivity.this).setTitle("提示").setMessage("确定不同意?").setPositiveButton("确定", 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// This request is identical to the agree request except
										// that the flag in the second params slot is false.
										Map properties = new HashMap();
										properties.put("moduleid", "FuncBmssarecquery");
										properties.put("methodName", "checkByMan");
										properties.put("callbackRely", "");
										List ls = new ArrayList();
										ls.add(new HashMap());
										ls.add(false);
										ls.add(row);
										properties.put("params", ls);
										if(NetworkUtil.netCheckin(detailEditActivity.this)){
											new CommitTask().execute(properties);
										}
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which){return;}
								}).show();
			}
		});
	}
	/**
	 * Runs on the CommitTask worker thread and returns the text to show the user. If the reply has
	 * an error key, that value's text is returned and approveresult keeps its earlier value.
	 * Otherwise approveresult becomes true only when data.success is the string "true":
	 * {"data":{"success":"true"}} gives true and the success message, while "false" or any other
	 * string gives false. Any exception, including a missing data or success key or a null reply,
	 * is caught and its message returned.
	 */
	public String doSave(Map properties) {
		try {
			JSONObject json = (JSONObject) ba.invoke(properties);
			if (json.has("error")) return json.get("error").toString();
			approveresult = "true".equals(json.getJSONObject("data").getString("success"));
			return approveresult ? "审批成功!" : "审批失败!";
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}
			
	
	/**
	 * The framework calls this on the first showDialog(DIALOG_COMMIT). The spinner is not
	 * cancelable, so Back cannot dismiss it during a commit, and it stays until onPostExecute
	 * closes it. Other ids go to the base class.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_COMMIT: {
				mCommitDialog = new ProgressDialog(this);
				mCommitDialog.setMessage("正在提交数据...");
				mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mCommitDialog.setCancelable(false);
				mCommitDialog.show();
				return mCommitDialog;
			}
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * This is an inner class, so it keeps the instance that started it. The spinner, doSave and
	 * intent belong to that instance, while the result dialog goes to current.
	 */
	class CommitTask extends AsyncTask<Map, String, String>{

		/**
		 * params[0] is the request map built by the agree or disagree handler. Only this first
		 * argument is read.
		 */
		protected String doInBackground(Map... params) {
			return doSave(params[0]);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			BaseActivity.closeDialog(detailEditActivity.this, current, DIALOG_COMMIT);
			new AlertDialog.Builder(current).setTitle("提示").setMessage(result).setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// On failure or error the screen stays open so the user can try again.
					if(approveresult){
						current.setResult(1, intent);
						current.finish();
					}
				}
			}).show();
		}

		/**
		 * Runs on the UI thread before doInBackground, so the spinner is up before the remote call
		 * starts.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_COMMIT);
		}

		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}
}
