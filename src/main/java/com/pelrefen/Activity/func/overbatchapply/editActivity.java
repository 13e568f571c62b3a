/*
 * Shows the fields of one record held in row as read-only text and lets the user agree to it or
 * stop it. Either button asks for confirmation and checks the network. It then builds a request
 * map that CommitTask passes to doSave on a background thread, while a spinner with id
 * DIALOG_COMMIT is shown. doSave turns the JSON reply into a message and sets approveresult.
 * onPostExecute closes the spinner and shows that message on the current screen; on success it
 * returns result code 1 and finishes.
 */
package com.pelrefen.Activity.func.overbatchapply;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class editActivity extends BaseEditActivity {
	
	private Button mButton_agree;
	private Button mButton_disagree;
	private Button mButton_back;

	/**
	 * The launching intent, kept so it can be handed back as result data when the screen finishes
	 * after a successful commit.
	 */
	public Intent intent;
	
	/**
	 * Set only in onCreateDialog, so it stays null until the first commit shows the spinner.
	 */
	public ProgressDialog mCommitDialog;
	
	/**
	 * The same id is used by showDialog in onPreExecute, by the switch in onCreateDialog and by
	 * closeDialog in onPostExecute, so all three must agree.
	 */
	public static final int DIALOG_COMMIT=2;
	
	/**
	 * Written by doSave on the background thread and read on the main thread when OK is pressed in
	 * the result dialog; only a reply without an error key assigns it.
	 */
	public boolean approveresult;

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static editActivity current;
	
	/**
	 * 跟访问地址交互
	 */
	@Override
	public String doSave(Map inMap)
	{
		String successtip;
		try{
			// A reply that is not a JSONObject throws ClassCastException, which the catch below
			// turns into the returned message.
			JSONObject jsonobj=(JSONObject) ba.invoke(inMap);
			Iterator iterator = jsonobj.keys();
	        // Scans every top-level key, and an error key wins over any data: for example
	        // {"error":"timeout"} returns timeout.
	        while(iterator.hasNext()){
	            String json_key = (String)iterator.next();
	            if("error".equals(json_key)){
	            	Object json_value = jsonobj.get("error");
	            	successtip=json_value.toString();
	            	return successtip;
	            }

			}
	        
	        // With no error key, data must exist and hold both success and retmsg; if either is
	        // missing, the call throws JSONException and its message is returned instead.
	        JSONObject responseObj=(JSONObject) jsonobj.get("data");
	        String issuccess = responseObj.getString("success");
	        successtip = responseObj.getString("retmsg");
	        // Only the exact string true counts as success, so "1" or "True" sets approveresult to
	        // false.
	        if("true".equals(issuccess)){
	        	//如果成功把值修改了；通过标识传回
	        	approveresult=true;
	        }else{
	        	approveresult=false;
	        }
			
		}catch(Exception e){
			e.printStackTrace();
			// The exception message becomes the text shown in the result dialog.
			successtip = e.getMessage();
		}
	
		return successtip;
	}
	

	public TextView mTV_obapplyid;
	public TextView mTV_batchqty;
	public TextView mTV_jhreason;
	public TextView mTV_cgreason;
	public TextView mTV_memo;
	public TextView mTV_targetrgdate;
	public TextView mTV_targetsadate;
	public TextView mTV_inputdate;
	public TextView mTV_inputmanname;
	public TextView mTV_applymanname;
	public TextView mTV_goodsopcode;
	public TextView mTV_goodsname;
	public TextView mTV_goodstype;
	public TextView mTV_goodsunit;
	public TextView mTV_busidtlqty;
	public TextView mTV_curlv;
	public TextView mTV_needlv;
	public TextView mTV_jhyname;
	public TextView mTV_cgyname;
	public TextView mTV_finishqty;
	public TextView mTV_prodarea;
	public TextView mTV_unitprice;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so a CommitTask started by an earlier instance sees this screen as soon as it
		// exists.
		current = this;
		this.setContentView(R.layout.overbatchapply_editview);
		intent = getIntent();
		appstate = (PelrefenApp) getApplicationContext();
		// doSave sends every request through ba, which is built with the named server class and
		// the session id taken from the application object.
		ba = new BAMethod("com.ebig.wf.OverBatchApplyUtil", appstate.getSessionid(), ConstSet.base);
		
		mTV_obapplyid = (TextView) this.findViewById(R.id.TV_obapplyid);
		// Each row value is cast to CharSequence, so a value that is not text throws here; a
		// missing key gives null, which setText shows as empty.
		mTV_obapplyid.setText((CharSequence) row.get("applyid"));
		
		mTV_batchqty = (TextView) this.findViewById(R.id.TV_batchqty);
		mTV_batchqty.setText((CharSequence) row.get("batchqty"));
		mTV_jhreason = (TextView) this.findViewById(R.id.TV_jhreason);
		mTV_jhreason.setText((CharSequence) row.get("jhreason"));
		mTV_cgreason = (TextView) this.findViewById(R.id.TV_cgreason);
		mTV_cgreason.setText((CharSequence) row.get("cgreason"));
		mTV_memo = (TextView) this.findViewById(R.id.TV_memo);
		mTV_memo.setText((CharSequence) row.get("memo"));
		mTV_targetrgdate = (TextView) this.findViewById(R.id.TV_targetrgdate);
		mTV_targetrgdate.setText((CharSequence) row.get("targetrgdate"));
		mTV_targetsadate = (TextView) this.findViewById(R.id.TV_targetsadate);
		mTV_targetsadate.setText((CharSequence) row.get("targetsadate"));
		mTV_inputdate = (TextView) this.findViewById(R.id.TV_inputdate);
		mTV_inputdate.setText((CharSequence) row.get("inputdate"));
		mTV_inputmanname = (TextView) this.findViewById(R.id.TV_inputmanname);
		mTV_inputmanname.setText((CharSequence) row.get("inputmanname"));
		mTV_applymanname = (TextView) this.findViewById(R.id.TV_applymanname);
		mTV_applymanname.setText((CharSequence) row.get("applymanname"));
		
		//第二块
		mTV_curlv = (TextView) this.findViewById(R.id.TV_curlv);
		mTV_curlv.setText((CharSequence) row.get("curlv"));
		mTV_needlv = (TextView) this.findViewById(R.id.TV_needlv);
		mTV_needlv.setText((CharSequence) row.get("needlv"));
		mTV_finishqty = (TextView) this.findViewById(R.id.TV_finishqty);
		mTV_finishqty.setText((CharSequence) row.get("finishqty"));
		mTV_unitprice = (TextView) this.findViewById(R.id.TV_unitprice);
		mTV_unitprice.setText((CharSequence) row.get("unitprice"));
		mTV_busidtlqty = (TextView) this.findViewById(R.id.TV_busidtlqty);
		mTV_busidtlqty.setText((CharSequence) row.get("busidtlqty"));
		mTV_jhyname = (TextView) this.findViewById(R.id.TV_jhyname);
		mTV_jhyname.setText((CharSequence) row.get("jhyname"));
		mTV_cgyname = (TextView) this.findViewById(R.id.TV_cgyname);
		mTV_cgyname.setText((CharSequence) row.get("cgyname"));
		//第三块
		mTV_goodsopcode = (TextView) this.findViewById(R.id.TV_goodsopcode);
		mTV_goodsopcode.setText((CharSequence) row.get("goodsopcode"));
		mTV_goodsname = (TextView) this.findViewById(R.id.TV_goodsname);
		mTV_goodsname.setText((CharSequence) row.get("goodsname"));
		mTV_goodstype = (TextView) this.findViewById(R.id.TV_goodstype);
		mTV_goodstype.setText((CharSequence) row.get("goodstype"));
		
		mTV_prodarea = (TextView) this.findViewById(R.id.TV_prodarea);
		mTV_prodarea.setText((CharSequence) row.get("prodarea"));
		
		
		mTV_goodsunit = (TextView) this.findViewById(R.id.TV_goodsunit);
		mTV_goodsunit.setText((CharSequence) row.get("goodsunit"));
		
		//同意或终止
		mButton_agree = (Button) findViewById(R.id.agree);
		mButton_disagree = (Button) findViewById(R.id.disagree);		
		mButton_back = (Button) this.findViewById(R.id.ButtonBack);
		mButton_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				editActivity.this.finish();
			}
		});
		
		mButton_agree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(editActivity.this)
				.setTitle("提示")
				.setMessage("确定同意?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Agree request: params holds an empty map, then true, then the whole row.
						// The disagree request below differs only in passing false.
						Map properties = new HashMap();
						properties.put("moduleid", "FuncOverbatchapplyCard");
						properties.put("methodName", "checkByMan");
						properties.put("callbackRely", "");
						List ls = new ArrayList();
						Map initmap= new HashMap();
						ls.add(initmap);
						ls.add(true);
						ls.add(row);
						properties.put("params", ls);
						// When netCheckin returns false, no task starts, no spinner appears and
						// the screen stays open.
						if (NetworkUtil.netCheckin(editActivity.this)) {
							new CommitTask().execute(properties);
						}	
						
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
			}
		});
		
		
		
		mButton_disagree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(editActivity.this)
				.setTitle("提示")
				.setMessage("确定终止?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						Map properties = new HashMap();
						properties.put("moduleid", "FuncOverbatchapplyCard");
						properties.put("methodName", "checkByMan");
						properties.put("callbackRely", "");
						List ls = new ArrayList();
						Map initmap= new HashMap();
						ls.add(initmap);
						// This false is the only difference from the agree request.
						ls.add(false);
						ls.add(row);
						properties.put("params", ls);
						if (NetworkUtil.netCheckin(editActivity.this)) {
							new CommitTask().execute(properties);
						}	
						
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
			}
		});
				
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case DIALOG_COMMIT:
			// Built again whenever the system asks for this id. Because it cannot be cancelled,
			// the spinner closes only through closeDialog once the request ends.
			this.mCommitDialog = new ProgressDialog(this);
			this.mCommitDialog.setMessage("正在提交数据...");
			this.mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.mCommitDialog.setCancelable(false);
			this.mCommitDialog.show();
			return this.mCommitDialog;
		}
		// Any other id is left to the superclass.
		return super.onCreateDialog(id);
	}

	/**
	 * Takes the request map and returns the message for the user; no progress is ever published,
	 * so onProgressUpdate only forwards to super.
	 */
	class CommitTask extends AsyncTask<Map, String, String> {
		@Override
		protected String doInBackground(Map... params) {

			// Runs off the main thread so the network call in doSave does not block the UI; only
			// the first map passed to execute is used.
			return doSave(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// Dismissed before the result dialog is built so the two never show together. A screen
			// recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
			new AlertDialog.Builder(current)
					.setTitle("提示")
					.setMessage(result)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// approveresult and intent belong to the instance that ran the task,
							// while setResult and finish go to current, so a recreated screen is
							// the one that closes with result code 1. On failure only the dialog
							// closes, and the user can try again.
							if(approveresult){//如果成功了 则finish,否则不处理。
								current.setResult(1, intent);
								current.finish();
							}
							
						}
					}).show();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Runs on the main thread before doInBackground, so the spinner is already showing
			// when the request is sent.
			showDialog(DIALOG_COMMIT);

		}

		@Override
		protected void onProgressUpdate(String... values) {

			super.onProgressUpdate(values);
		}
	}


}
