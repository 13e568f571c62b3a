/*
 * Shows one vendor approval record taken from row and lets the user agree or disagree with it.
 * Either button asks for confirmation, then builds a checkByMan request. The two requests differ
 * only in the boolean at params index 1. When the network check passes, the request runs in
 * CommitTask. CommitTask shows the DIALOG_COMMIT spinner and calls doSave off the UI thread
 * through ba, then shows doSave's message. doSave sets approveresult, and only when it is true
 * does confirming that message close the screen with result code 1.
 */
package com.pelrefen.Activity.func.venderapprove;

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
	private Button mButton_back;
	private Button mButton_agree;
	private Button mButton_disagree;
	public TextView mTV_uvenderassid;
	public TextView mTV_vendername;
	public TextView mTV_vname2;
	public TextView mTV_inputman;
	public TextView mTV_ywperson;
	public TextView mTV_finishflag;
	public TextView mTV_nextstep;
	public TextView mTV_addedflag;
	public TextView mTV_credate;
	public TextView mTV_asstype;
	public TextView mTV_assid;
	public TextView mTV_stageid;
	/**
	 * One id shared by showDialog in onPreExecute, onCreateDialog and the closeDialog call in
	 * onPostExecute.
	 */
	public static final int DIALOG_COMMIT = 2;
	public ProgressDialog mCommitDialog;
	public Intent intent;
	/**
	 * Set only by doSave. On an error reply or an exception it keeps its previous value, false
	 * until a commit succeeds.
	 */
	public boolean approveresult;
	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static editActivity current;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.venderapprove_editview);
     	intent=getIntent();
    	appstate=(PelrefenApp) getApplicationContext();
    	// Built with the session id from the application state; every request doSave sends goes
    	// through this one instance.
    	ba=new BAMethod("com.ebig.wf.FirstManagerApproveUtil",appstate.getSessionid(),ConstSet.base);
			
		mTV_uvenderassid=(TextView) findViewById(R.id.TV_uvenderassid);
		// Each value is cast to CharSequence, so a non-text value under a key throws
		// ClassCastException here, while a missing key leaves the view empty.
		mTV_uvenderassid.setText((CharSequence) row.get("uvenderassid"));
		
		mTV_vendername=(TextView) findViewById(R.id.TV_vendername);
		mTV_vendername.setText((CharSequence) row.get("vendername"));
		
		mTV_vname2=(TextView) findViewById(R.id.TV_vname2);
		mTV_vname2.setText((CharSequence) row.get("vname2"));
		
		mTV_inputman=(TextView) findViewById(R.id.TV_inputman);
		mTV_inputman.setText((CharSequence) row.get("inputman"));
		
		mTV_ywperson=(TextView) findViewById(R.id.TV_ywperson);
		mTV_ywperson.setText((CharSequence) row.get("ywperson"));
		
		mTV_finishflag=(TextView) findViewById(R.id.TV_finishflag);
		mTV_finishflag.setText((CharSequence) row.get("finishflag"));
		
		mTV_nextstep=(TextView) findViewById(R.id.TV_nextstep);
		mTV_nextstep.setText((CharSequence) row.get("nextstep"));
		
		mTV_addedflag=(TextView) findViewById(R.id.TV_addedflag);
		mTV_addedflag.setText((CharSequence) row.get("addedflag"));
		
		mTV_credate=(TextView) findViewById(R.id.TV_credate);
		mTV_credate.setText((CharSequence) row.get("credate"));
		
		mTV_asstype=(TextView) findViewById(R.id.TV_asstype);
		mTV_asstype.setText((CharSequence) row.get("asstype"));
		
		mTV_assid=(TextView) findViewById(R.id.TV_assid);
		mTV_assid.setText((CharSequence) row.get("assid"));
		
		mTV_stageid=(TextView) findViewById(R.id.TV_stageid);
		mTV_stageid.setText((CharSequence) row.get("stageid"));

		mButton_agree=(Button) this.findViewById(R.id.agree);
		mButton_disagree=(Button) this.findViewById(R.id.disagree);
		mButton_back=(Button) this.findViewById(R.id.ButtonBack);
		mButton_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mButton_agree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(editActivity.this)  //组件
				.setTitle("提示")  //标题
				.setMessage("确定同意?")  //消息提示
				.setPositiveButton("确定",   //确定按钮
				new	DialogInterface.OnClickListener() {    //确定按钮被点击事件
					public void onClick(DialogInterface dialog, int which) {
		   	    		// Request for checkByMan with params in the order empty map, approval
		   	    		// flag, row, "DwVenderassmgr"; true at index 1 means agree.
		   	    		Map properties=new HashMap();
		   				properties.put("moduleid", "FuncVenderapproveCard");
		   				properties.put("methodName", "checkByMan");
		   				properties.put("callbackRely", "");
		   				List ls=new ArrayList();
		   				ls.add(new HashMap());
		   				ls.add(true);
		   				ls.add(row);
		   				ls.add("DwVenderassmgr");
		   				properties.put("params",ls);
		   				
	   				// If the check fails nothing is sent and no spinner appears.
	   				if (NetworkUtil.netCheckin(editActivity.this)){
	                	CommitTask mSaveThread=new CommitTask();
	            	    mSaveThread.execute(properties);
	   				}
					}	
				})
				.setNegativeButton("取消",   //取消按钮
				new DialogInterface.OnClickListener() {   //取消按钮被点击事件
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
		});
		
		mButton_disagree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(editActivity.this)  //组件
				.setTitle("提示")  //标题
				.setMessage("确定不同意?")  //消息提示
				.setPositiveButton("确定",   //确定按钮
				new	DialogInterface.OnClickListener() {    //确定按钮被点击事件
					public void onClick(DialogInterface dialog, int which) {
		   	    		Map properties=new HashMap();
		   				properties.put("moduleid", "FuncVenderapproveCard");
		   				properties.put("methodName", "checkByMan");
		   				properties.put("callbackRely", "");
		   				List ls=new ArrayList();
		   				ls.add(new HashMap());
		   				// Same request as the agree button except this false, which marks
		   				// disagreement.
		   				ls.add(false);
		   				ls.add(row);
		   				ls.add("DwVenderassmgr");
		   				properties.put("params",ls);
		   				
	   				if (NetworkUtil.netCheckin(editActivity.this)){
	                	CommitTask mSaveThread=new CommitTask();
	            	    mSaveThread.execute(properties);
	   				}
					}	
				})
				.setNegativeButton("取消",   //取消按钮
				new DialogInterface.OnClickListener() {   //取消按钮被点击事件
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
				mCommitDialog= new ProgressDialog(this);
				mCommitDialog.setMessage("正在提交数据...");
				mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so the spinner stays until onPostExecute closes it after doSave
				// returns.
				mCommitDialog.setCancelable(false);
				mCommitDialog.show();
				return mCommitDialog;
			default:
			return super.onCreateDialog(id);
		}
	}
	class CommitTask extends AsyncTask<Map,String,String>{
		protected String doInBackground(Map... arg0) {
			// Runs on a worker thread; only the first map passed to execute is used.
			return doSave(arg0[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
			// Built on current rather than editActivity.this, so the message appears on the screen
			// now shown even if the one that started the task was recreated.
			new AlertDialog.Builder(current)  //组件
			.setTitle("提示")  //标题
			.setMessage(result)  //消息提示
			.setPositiveButton("确定",   //确定按钮
			new	DialogInterface.OnClickListener() {    //确定按钮被点击事件
				public void onClick(DialogInterface dialog, int which) {
					// approveresult here is the field of the instance that ran doSave, while
					// setResult and finish go to current.
					if(approveresult){
	    		   		current.setResult(1,intent);
			            current.finish();
					}
				}	
			})	
			.show();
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
	@Override
	public String doSave(Map parameters){
		String rs="";
		try {
   	    	// The reply must be a JSONObject; any other type throws ClassCastException, and the
   	    	// catch below turns it into the message.
   	    	JSONObject edr=(JSONObject) ba.invoke(parameters);
			// Any "error" key wins before "data" is read; its value's string form becomes the
			// message and approveresult is left unchanged.
			Iterator rsit=edr.keys();
 			while(rsit.hasNext())
			{
				String rskey=rsit.next().toString();
				if("error".equals(rskey)){
					//json转string
					Object error=edr.get("error");
					rs=error.toString();
					return rs;
	    		}
			}
			// Example: {"data":{"success":"true"}} sets approveresult true; any other success
			// value, such as "false", sets it false.
			JSONObject subresult=(JSONObject) edr.get("data");
			String success=subresult.getString("success");
			if("true".equals(success)){
				approveresult=true;
				rs="审批成功!";
			}else{
				approveresult=false;
				rs="审批失败!";
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// A missing "data" or "success" key also lands here; approveresult is unchanged and
			// the message may be null.
			rs=ex.getMessage();
		}
		return rs;
	}

}
