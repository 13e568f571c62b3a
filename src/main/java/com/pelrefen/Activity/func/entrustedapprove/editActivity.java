/*
 * Lets the user enter a memo and a requested finish date and submit them through a BAMethod call.
 * The memo draft lives in private shared preferences. onCreate loads the draft and then clears the
 * stored copy, while the save-to-temp button and a confirmed back press write it again. Commit
 * builds a request map and runs it on a CommitTask, whose onPreExecute shows the progress dialog
 * and whose onPostExecute removes it and shows the resulting message. A running task is passed
 * across recreation by onRetainNonConfigurationInstance and picked up again in onCreate.
 */
package com.pelrefen.Activity.func.entrustedapprove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class editActivity extends Activity
{
	/**
	 * Preferences file holding the memo draft under the key "memo".
	 */
	private final String PREFERENCES_NAME = "entrustedapprove";		
	/**
	 * Ids for showDialog. onCreateDialog builds only DIALOG_COMMIT and DIALOG_DATE and returns
	 * null for the others.
	 */
	public static final int DIALOG_COMMIT = 0;
	public static final int DIALOG_SAVETOTMP = 1;
	public static final int DIALOG_CANCEL = 2;
	public static final int DIALOG_DATE = 3;
	private PelrefenApp appstate;
	private BAMethod ba;
	private Button mButton_commit,mButton_savetotmp,mButton_cancel;
	private EditText mEditTextReqDate, mEditTextmemo;
	private ProgressDialog mCommitDialog;
	private CommitTask mCommitTask;// the commit under way, handed to the screen recreated while it runs
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A task kept from the previous screen is rebound here so its onPostExecute reports to
		// this screen. It is null on a fresh start.
		mCommitTask = (CommitTask) getLastNonConfigurationInstance();
		if (mCommitTask != null) mCommitTask.activity = this;
		setContentView(R.layout.entrustedapprove_editview);
		appstate=(PelrefenApp)this.getApplicationContext();
		// Client that CommitTask uses to send the request, built with the session id held by the
		// application object.
		ba = new BAMethod( "com.ebig.ba.bainterface.PhoneAppBAInterface", appstate.getSessionid(), ConstSet.base);	
		mButton_commit = (Button)findViewById(R.id.Button_commit);
		mButton_savetotmp = (Button)findViewById(R.id.Button_savetotmp);
		mButton_cancel = (Button)findViewById(R.id.Button_cancel);
		
		mEditTextmemo = (EditText)findViewById(R.id.EditTextmemo);
		// The stored draft is read into the field and blanked at once, so it is restored only
		// once. Leaving without saving again drops it.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);		
		mEditTextmemo.setText(prefs.getString("memo", ""));		
		SharedPreferences.Editor PreEditor = prefs.edit();
		PreEditor.putString("memo", "");	
		PreEditor.commit();	
		
		mEditTextReqDate = (EditText)findViewById(R.id.EditTextrequestfinishdate);		
		// The default date is today in the yyyy-MM-dd form, with month and day zero-padded.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
		Calendar c = Calendar.getInstance();
		//format对象的format方法可以对Date转型成指定的格式    
		String defdate = df.format(c.getTime());		
		mEditTextReqDate.setText(defdate);	
		mEditTextReqDate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(DIALOG_DATE);
			}
		});
		//提交
		mButton_commit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The module and method names select the server call. The params list is
				// positional: index 0 is an empty map, 1 the memo text, 2 the requested date.
				Map reqobj = new HashMap();
				reqobj.put("moduleid", "FuncPhoneentrustedapproveNorQuery");
				reqobj.put("methodName", "EntrusteDapproveCommit");
				reqobj.put("callbackRely", "");
				List ls = new ArrayList();
				Map map = new HashMap();//0
				ls.add(map);
				ls.add(mEditTextmemo.getText().toString());//1
				ls.add(mEditTextReqDate.getText().toString());//2					
				reqobj.put("params", ls);	
				// No task starts when netCheckin returns false. The field keeps the new task so a
				// recreation during the request can hand it on.
				if(NetworkUtil.netCheckin(editActivity.this)){mCommitTask = (CommitTask) new CommitTask().execute(reqobj);}	
			}
		});
		//取消
		mButton_cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Finishes without writing the memo, so after onCreate cleared the stored copy the
				// draft is lost.
				finish();
			}
		});
		//暂存
		mButton_savetotmp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Overwrites any earlier draft. commit writes synchronously, before the
				// confirmation dialog appears.
				SharedPreferences MyPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);						
				SharedPreferences.Editor MyEditor = MyPreferences.edit();
				MyEditor.putString("memo", mEditTextmemo.getText().toString());				
				MyEditor.commit();
				new AlertDialog.Builder(editActivity.this)
				.setTitle("提示")
				.setMessage("保存成功")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{}
						}
						).show();
			}
		});
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_COMMIT:
				// Built for each commit, as onPostExecute removes it. It is not cancelable, so it
				// stays up until onPostExecute removes it.
				mCommitDialog = new ProgressDialog(this);
				mCommitDialog.setMessage("正在提交数据...");				
				mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mCommitDialog.setCancelable(false);
				mCommitDialog.show();
				dialog = mCommitDialog;
				break;
			case DIALOG_DATE: 			
				// showDialog builds this dialog once and reuses it, so the first open starts at
				// today and later opens keep the last picker state.
				final DatePicker dstart = new DatePicker(this);
                Calendar cstart = Calendar.getInstance();
                dstart.init(cstart.get(Calendar.YEAR), cstart.get(Calendar.MONTH),cstart.get(Calendar.DATE), new DatePicker.OnDateChangedListener()
                {
                // The listener does nothing; the date is read only when OK is pressed.
                public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth)
                {
                 }
                 });          	      
                 LinearLayout llstart = new LinearLayout(this);             
                 llstart.setOrientation(LinearLayout.VERTICAL);
                 llstart.addView(dstart);
                 dialog = new AlertDialog.Builder(this).setTitle("请选择").setView(llstart)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                 public void onClick(DialogInterface dialog, int whichButton)
                 {
                   // getMonth is zero-based, hence the +1. Parts are not zero-padded, unlike the
                   // default, so month index 2 gives "3" rather than "03".
                   String creDate = ( dstart.getYear() + "-" + (dstart.getMonth()+1)  + "-" + dstart.getDayOfMonth());
                   mEditTextReqDate.setText(creDate);
                 }
                 }).setNegativeButton(R.string.cancel, null).create();	
				break;
			default:
				break;
		}
		return dialog;
	}
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Returns the running task, or null, to the recreated screen, which takes it back in
		// onCreate.
		return mCommitTask;
	}
	public void onBackPressed()
	{
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("确定退出？")
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{						
						//保存当前填写
						if (mEditTextmemo.getText().toString() != null)
						{
							// A confirmed exit saves the memo as a draft before finishing, unlike
							// the cancel button.
							SharedPreferences MyPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);							
							SharedPreferences.Editor MyEditor = MyPreferences.edit();									
							MyEditor.putString("memo", mEditTextmemo.getText().toString());
							MyEditor.commit();
						}
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{}
		}).show();
	}
	class CommitTask extends AsyncTask<Map, String, String>
	{
		editActivity activity = editActivity.this;// the screen showing the task, the new one after a recreation
		/**
		 * Runs on a worker thread and returns the text to show. An "error" key returns its text,
		 * which is empty when the error is blank. Otherwise data.success equal to "true" gives the
		 * success text and any other value the failure text. An exception returns its message.
		 */
		protected String doInBackground(Map... map)
		{
			String result="";
			try
			{
				//webmethod
				JSONObject obj = (JSONObject) ba.invoke(map[0]);
				// Returns as soon as an "error" key is found, skipping the data part entirely.
				Iterator keys = obj.keys();
				String strJson="";
				while(keys.hasNext())
				{
					strJson= (String)keys.next();
					if("error".equals(strJson))
					{
						Object objE = obj.get("error");
						if (objE.toString().equals(""))
						{
							result = "";
						}
						else
							result = objE.toString();
						return result;
					}
				}
				// get and getString throw when "data" or "success" is absent, and the catch below
				// turns that into the exception message.
				obj = (JSONObject) obj.get("data");	
				result=obj.getString("success");
				if ("true".equals(result))
					result="提交成功!";
				else
					result="提交失败!";	
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = e.getMessage();
			}
			return result;
		}
		protected void onPostExecute(final String result)
		{
			super.onPostExecute(result);
			// This pairs with showDialog in onPreExecute and must run before the result dialog is
			// shown. Both go to the screen showing the task now (a recreated one takes the dialog
			// over), and removeDialog does not throw where that screen holds no such dialog.
			activity.removeDialog(DIALOG_COMMIT);
			// Shows the doInBackground result unchanged, including an empty string or the server's
			// error text. The button only dismisses the dialog.
			new AlertDialog.Builder(activity).setTitle("提示").setMessage(result)
			.setPositiveButton("确定",new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which){}
			}).show();						
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Runs on the UI thread before doInBackground and creates the progress dialog through
			// onCreateDialog on the screen that started the task.
			showDialog(DIALOG_COMMIT);
		}
		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
		}
	}
}
