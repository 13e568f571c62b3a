/*
 * Loads one employee record with a background QueryTask when the screen opens and the network
 * check passes. It fills the name label and three edit fields from the shared result map. Edited
 * values are saved through CommitTask after a confirm dialog. Both tasks call the same BAMethod
 * instance with module FuncPersoninfoNorQuery, and any reply carrying an error key is shown as
 * text. A running CommitTask is handed across recreation through onRetainNonConfigurationInstance
 * and re-pointed at the new screen in onCreate, so its progress dialog and result alert reach the
 * screen now showing.
 */
package com.pelrefen.Activity.func.personinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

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

/**
 * @brief 通讯录编辑界面类
 * 
 */

public class editActivity extends Activity {
	/**
	 * Dialog ids for showDialog and removeDialog. Only DIALOG_COMMIT is built in onCreateDialog;
	 * any other id gets null.
	 */
	public static final int DIALOG_COMMIT = 0;
	public static final int DIALOG_SAVETOTMP = 1;
	public static final int DIALOG_CANCEL = 2;
	public static final int DIALOG_DATE = 3;
	private PelrefenApp appstate;
	private BAMethod ba;// BA调用类实例

	private Button mButton_commit;
	private Button mButton_cancel;
	private ProgressDialog mCommitDialog;//进度对话框
	private ProgressBar mProgress;//顶部进度条
	
	private TextView mTextViewEmployeename;
	private EditText mEditTextMobile;
	private EditText mEditTextPhone;
	private EditText mEditTextEmail;
	
	private HashMap result = new HashMap();//员工信息查询结果
	private CommitTask mCommitTask;// the save under way, handed to the screen recreated while it runs

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Picks up the save task the previous instance returned from
		// onRetainNonConfigurationInstance. It is null on a fresh start; when present, its
		// activity field is moved to this instance.
		mCommitTask = (CommitTask) getLastNonConfigurationInstance();
		if (mCommitTask != null) mCommitTask.activity = this;
		setContentView(R.layout.personinfo_editview);
		appstate = (PelrefenApp) getApplicationContext();
		// Every server call on this screen goes through this one BAMethod, built with the session
		// id held by the application object, so appstate must be set first.
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface",appstate.getSessionid(),ConstSet.base);
		mButton_commit = (Button)findViewById(R.id.Button_commit);
		mButton_cancel = (Button)findViewById(R.id.Button_cancel);
		mButton_commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(editActivity.this).setTitle("提示").setMessage("确定保存?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		        	Map properties = new HashMap();
		    	    String moduleid = "FuncPersoninfoNorQuery";
		            String methodName = "updatePersonInfo";
		            String callbackRely = "";
		            properties.put("moduleid", moduleid);
					properties.put("methodName", methodName);
					properties.put("callbackRely", callbackRely);
					// params is a list whose first entry is an empty map and whose second carries
					// the edited values, e.g. [{}, {mobile=..., phone=..., outemail=...}]. doQuery
					// uses the same layout with only the empty map.
					List ls = new ArrayList();
					ls.add(new HashMap());
					HashMap row = new HashMap();
					row.put("mobile", mEditTextMobile.getText().toString());
					row.put("phone", mEditTextPhone.getText().toString());
					row.put("outemail", mEditTextEmail.getText().toString());
					ls.add(row);
					properties.put("params", ls);
					// When the network check fails nothing is sent, and mCommitTask keeps its
					// previous value.
					if(NetworkUtil.netCheckin(editActivity.this)){
						// The task is stored so onRetainNonConfigurationInstance can hand it to a
						// recreated screen.
						mCommitTask = (CommitTask) new CommitTask().execute(properties);
					}
		    		}
		    	}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		}
		    	}).show();
			}
		});
		mButton_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});		
		mProgress = (ProgressBar)findViewById(R.id.TitleProgressBar);
		mTextViewEmployeename = (TextView)findViewById(R.id.TextView_employeename);
		mEditTextMobile = (EditText)findViewById(R.id.EditText_mobile);
		mEditTextPhone = (EditText)findViewById(R.id.EditText_phone);
		mEditTextEmail = (EditText)findViewById(R.id.EditText_email);
        // The record is loaded once per creation and only when the network check passes; otherwise
        // the fields keep what the layout gives them.
        if(NetworkUtil.netCheckin(this)){
			new QueryTask().execute(new HashMap());
		}
	}
	
	/**
	 * Flips the focusability of all three edit fields together, taking the mobile field's current
	 * state as the reference, so all three end up with the same setting.
	 */
	private void toggleEditable(){
		boolean f = mEditTextMobile.isFocusable();
		mEditTextMobile.setFocusable(!f);
		mEditTextPhone.setFocusable(!f);
		mEditTextEmail.setFocusable(!f);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case DIALOG_COMMIT:
			// This dialog cannot be cancelled, so it stays up until CommitTask.onPostExecute calls
			// removeDialog.
			mCommitDialog = new ProgressDialog(this);
			mCommitDialog.setMessage("正在提交数据...");
			mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCommitDialog.setCancelable(false);
			mCommitDialog.show();
			return mCommitDialog;
		default:
			return null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the last save task started, whether or not it has finished, or null if none was
		// started; the next instance reads it back in onCreate.
		return mCommitTask;
	}

	// 按back后再确定退出
	@Override
	public void onBackPressed() {
		// Back does not close at once. The screen finishes only on the confirm button, and the
		// negative button just dismisses the alert.
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确定退出？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	finish();
		    }
		    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		    }).show();
	}
	
	
	/**
	 * 查询员工信息方法
	 */
	public String doQuery(Map condition) {
		Map properties = new HashMap();
		String moduleid = "FuncPersoninfoNorQuery";
		String methodName = "retPersonInfo";
		String callbackRely = "";

		properties.put("moduleid", moduleid);
		properties.put("methodName", methodName);
		properties.put("callbackRely", callbackRely);
		List ls = new ArrayList();
		ls.add(new HashMap());
		properties.put("params", ls);
		JSONObject obj = null;
		try {
			obj = (JSONObject) ba.invoke(properties);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed invoke yields the exception's toString, so the alert shows its class name
			// as well as the message.
			return e.toString();
		}
		try {
			// An error key takes precedence over the data, and its value's text is returned as it
			// is.
			Iterator<String> it = obj.keys();
			while (it.hasNext()) {
				String key = it.next();
				if ("error".equals(key)) {
					Object err = obj.get("error");
					return err.toString();
				}
			}
			// datasetresponse
			Object data = obj.get("data");
			JSONArray jsa = ((JSONObject) data).getJSONArray("rows");
			if (jsa.length() > 0) {
				// Each row overwrites the same five keys in result, so with several rows the last
				// one is what the screen shows.
				for (int j = 0; j < jsa.length(); j++) {
					JSONObject map = jsa.getJSONObject(j);
				    String employeeopcode = map.getString("employeeopcode");
				    String employeename = map.getString("employeename");				   
				    String mobile = map.getString("mobile");
				    String phone = map.getString("phone");
				    String outemail = map.getString("outemail");
				    result.put("employeeopcode", employeeopcode);
				    result.put("employeename", employeename);
				    result.put("mobile", mobile);
				    result.put("phone", phone);
				    result.put("outemail", outemail);
				}
			} else {
				// No rows still counts as success, leaving result as it was for onPostExecute.
				return "";
			}
			return "";
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key, such as data, rows or one of the five fields, ends here with the JSON
			// message.
			return e.getMessage();
		}
	}
	
	/**
	 * 查询异步任务类
	 * 
	 * 
	 */
	class QueryTask extends AsyncTask<Map, String, String> {
		@Override
		protected String doInBackground(Map... params) {
			String restr = doQuery(params[0]);
			return restr;
		}

		@Override
		protected void onPostExecute(String re) {
			super.onPostExecute(re);
			// This runs on the UI thread after doQuery. A returned error text is shown and the fields
			// are left as they are; otherwise the result map filled in the background is read.
			mProgress.setVisibility(View.GONE);
			if (!"".equals(re)) {
				new AlertDialog.Builder(editActivity.this).setTitle("提示").setMessage(re)
					.setPositiveButton("确定", null).show();
				return;
			}
			String employeeopcode = (String) result.get("employeeopcode");
			String employeename = (String) result.get("employeename");
			String mobile = (String) result.get("mobile");
			String phone = (String) result.get("phone");
			String outemail = (String) result.get("outemail");
			// The label reads as (opcode)name, e.g. (E01) followed by the name.
			mTextViewEmployeename.setText("(" + employeeopcode + ")" + employeename);
			mEditTextMobile.setText(mobile);
			mEditTextPhone.setText(phone);
			mEditTextEmail.setText(outemail);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the title bar spinner, which onPostExecute hides again whether or not the
			// query succeeded.
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * 修改员工信息异步任务类
	 * 
	 * 
	 */
	class CommitTask extends AsyncTask<Map, String, String> {
		editActivity activity = editActivity.this;// the screen showing the task, the new one after a recreation
		protected String doInBackground(Map... params) {
			try {
				// The properties map built in the commit button handler is sent as it is, through
				// the outer screen's BAMethod.
				JSONObject obj = (JSONObject) ba.invoke(params[0]);
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String key = it.next();
					if ("error".equals(key)) {
						Object err = obj.get("error");
						return err.toString();
					}
				}
				JSONObject data = (JSONObject) obj.get("data");
				String result = data.getString("success");
				// Only the exact string true under data.success counts as saved; anything else,
				// including false, gives the failure text.
				if ("true".equals(result)) {
					return "保存成功!";
				} else {
					return "保存失败!";
				}
			} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing key or a reply of an unexpected type, returns the
			// exception message.
			return e.getMessage();
			}
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress dialog opened in onPreExecute is removed before the result alert
			// appears. Both go to the screen showing the task now (a recreated one takes the dialog
			// over), and removeDialog does not throw where that screen holds no such dialog.
			activity.removeDialog(DIALOG_COMMIT);
			new AlertDialog.Builder(activity).setTitle("提示").setMessage(result)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    	}
			    }).show();
		}
		
		@Override
		protected void onPreExecute() {
		        super.onPreExecute();
		        // Opens the non-cancellable spinner from onCreateDialog before the call starts.
		        showDialog(DIALOG_COMMIT);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		        super.onProgressUpdate(values);
		}
	}

}
