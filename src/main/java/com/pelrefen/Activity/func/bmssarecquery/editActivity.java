/*
 * Shows the header of one record held in the inherited row map and lets the user approve or reject
 * it through a remote call. onCreate fills eight text views from row, then wires back, agree and
 * disagree buttons. Agree and disagree confirm first, then build a request that differs only by a
 * true or false flag, and run it on CommitTask. CommitTask puts up a spinner, runs doSave on a
 * worker thread, and shows the returned message on the screen held in current. After a successful
 * approval, confirming that message closes the screen with result code 1.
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class editActivity extends BaseEditActivity {
	public static final int DIALOG_COMMIT = 2;
	public ProgressDialog mCommitDialog;
	
	public TextView mTV_sarecid;
	public TextView mTV_credate;
	public TextView mTV_customname;
	public TextView mTV_total;
	public TextView mTV_rectype;
	public TextView mTV_recmethod;
	public TextView mTV_salername;
	public TextView mTV_custommemo;
	
	public Intent intent;
	
	private Button mButton_agree, mButton_disagree, mButton_back;
	
	public boolean approveresult;

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static editActivity current;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance replaces the previous one here, so the newest screen receives any
		// pending result.
		current = this;
		setContentView(R.layout.bmssarecquery_editview);
		intent = getIntent();
		
		//初始化全局变量
		appstate = (PelrefenApp) getApplicationContext();
		// doSave needs ba, and the session id comes from the application object, so this must run
		// before any button can start a commit.
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", appstate.getSessionid(), ConstSet.base);
		
		sbname.add("sarecid");
		sbname.add("credate");
		sbname.add("customname");
		sbname.add("total");
		sbname.add("rectype");
		sbname.add("recmethod");
		sbname.add("salername");
		sbname.add("custommemo");
		sbname.add("customopcode");
		
		for(int i=0;i<sbname.size();i++)//利用反射给成员变量赋值
		{
			String key = sbname.get(i);
			Class c = this.getClass();
			try
			{
				Field f = c.getDeclaredField("mTV_"+key);
				f.set(key, row.get(key));
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		
		//销售订单id
		mTV_sarecid = (TextView)findViewById(R.id.TV_sarecid);
		// Each row value is cast to CharSequence, so a non-text entry throws ClassCastException
		// and onCreate stops. A missing key yields null, which the TextView shows as blank.
		mTV_sarecid.setText((CharSequence) row.get("sarecid"));
		
		//销售订单日期
		mTV_credate = (TextView)findViewById(R.id.TV_credate);
		mTV_credate.setText((CharSequence) row.get("credate"));
		
		//客户名称
		mTV_customname = (TextView)findViewById(R.id.TV_customname);
		mTV_customname.setText((CharSequence) row.get("customname"));
		
		//销售订单总额
		mTV_total = (TextView)findViewById(R.id.TV_total);
		mTV_total.setText((CharSequence) row.get("total"));
		
		//回访类型
		mTV_rectype = (TextView)findViewById(R.id.TV_rectype);
		mTV_rectype.setText((CharSequence) row.get("rectype"));
		
		//回访方式
		mTV_recmethod = (TextView)findViewById(R.id.TV_recmethod);
		mTV_recmethod.setText((CharSequence) row.get("recmethod"));
		
		//申请人
		mTV_salername = (TextView)findViewById(R.id.TV_salername);
		mTV_salername.setText((CharSequence) row.get("salername"));
		
		//客户反馈
		mTV_custommemo = (TextView)findViewById(R.id.TV_custommemo);
		mTV_custommemo.setText((CharSequence) row.get("custommemo"));
		
		//通过按钮
		mButton_agree = (Button)findViewById(R.id.agree);
		
		//驳回按钮
		mButton_disagree = (Button)findViewById(R.id.disagree);
		
		//返回按钮
		mButton_back = (Button)findViewById(R.id.ButtonBack);
	
		// Closing here sets no result, so the launching screen receives the default cancelled
		// code.
		mButton_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		mButton_agree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				new AlertDialog.Builder(editActivity.this).setTitle("提示").setMessage("确定同意?").setPositiveButton("确定", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// This map goes unchanged to ba.invoke. The params list is read by
								// position: an empty map, true meaning approve, then the full row.
								Map properties = new HashMap();
								properties.put("moduleid", "FuncBmssarecquery");
								properties.put("methodName", "checkByMan");
								properties.put("callbackRely", "");
								List ls = new ArrayList();
								ls.add(new HashMap());
								ls.add(true);
								ls.add(row);
								properties.put("params", ls);
								// When netCheckin returns false, no task starts and nothing is
								// sent.
								if(NetworkUtil.netCheckin(editActivity.this)){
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
				
						new AlertDialog.Builder(editActivity.this).setTitle("提示").setMessage("确定不同意?").setPositiveButton("确定", 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Identical to the approve request apart from false in the
										// second params position.
										Map properties = new HashMap();
										properties.put("moduleid", "FuncBmssarecquery");
										properties.put("methodName", "checkByMan");
										properties.put("callbackRely", "");
										List ls = new ArrayList();
										ls.add(new HashMap());
										ls.add(false);
										ls.add(row);
										properties.put("params", ls);
										if(NetworkUtil.netCheckin(editActivity.this)){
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
	 * Called from doInBackground, so it runs off the UI thread. An error key in the reply makes
	 * its value the returned text and leaves approveresult unchanged. Otherwise approveresult is
	 * true only for data.success equal to the string "true". For example,
	 * {"data":{"success":"true"}} returns the success text, and "false" returns the failure text.
	 * A null reply, a missing data or success key, or a failed call is caught, and the exception
	 * message is returned instead.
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
	 * showDialog(DIALOG_COMMIT) triggers this the first time. setCancelable(false) keeps Back from
	 * dismissing the spinner while doSave runs. Unknown ids fall through to the base class.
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
	 * As an inner class it holds the screen that started it. The spinner, doSave and intent belong
	 * to that screen, while the result dialog and finish go to current.
	 */
	class CommitTask extends AsyncTask<Map, String, String>{

		/**
		 * Only params[0], the map built by an agree or disagree handler, is used.
		 */
		protected String doInBackground(Map... params) {
			return doSave(params[0]);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
			new AlertDialog.Builder(current).setTitle("提示").setMessage(result).setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// If the approval failed or returned an error, the screen stays open for
					// another try. On success the caller receives code 1 with the intent that
					// launched the starting screen.
					if(approveresult){
						current.setResult(1, intent);
						current.finish();
					}
				}
			}).show();
		}

		/**
		 * Runs on the UI thread before doInBackground, so the spinner shows before the request
		 * leaves.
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
