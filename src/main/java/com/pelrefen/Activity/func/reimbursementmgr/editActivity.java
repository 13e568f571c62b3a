/*
 * Shows a form for a memo and a requested finish date, submits them through a remote call in a
 * background task, and keeps an unsent memo as a draft in private shared preferences. The draft is
 * loaded and cleared on each start, and is written again by the save button or by confirming the
 * exit prompt. Submitting builds a map describing the call and runs it in CommitTask, which shows
 * a blocking progress dialog and then an alert with the outcome text. The running task is carried
 * across a configuration recreation so that its result reaches the current screen.
 */
package com.pelrefen.Activity.func.reimbursementmgr;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class editActivity extends Activity {
	private final String PREFERENCES_NAME = "entrustedapprove";
	private EditText mEditTextmemo;
	private EditText mEditTextReqDate;

	public static final int DIALOG_COMMIT = 0;
	public static final int DIALOG_SAVETOTMP = 1;
	public static final int DIALOG_CANCEL = 2;
	public static final int DIALOG_DATE = 3;
	private Button mButton_commit;
	private Button mButton_savetotmp;
	private Button mButton_cancel;

	private ProgressDialog mCommitDialog;
	private CommitTask mCommitTask;// the commit under way, handed to the screen recreated while it runs

	private PelrefenApp appstate;
	private BAMethod ba;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the object the previous instance returned from onRetainNonConfigurationInstance,
		// or null on a fresh start. A task still running is pointed at this new screen.
		mCommitTask = (CommitTask) getLastNonConfigurationInstance();
		if (mCommitTask != null) mCommitTask.activity = this;
		setContentView(R.layout.entrustedapprove_editview);
		appstate = (PelrefenApp) getApplicationContext();
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface",
				appstate.getSessionid(), ConstSet.base);

		mButton_commit = (Button) findViewById(R.id.Button_commit);
		mButton_savetotmp = (Button) findViewById(R.id.Button_savetotmp);
		mButton_cancel = (Button) findViewById(R.id.Button_cancel);
		mEditTextmemo = (EditText) findViewById(R.id.EditTextmemo);

		// The draft is read once and then blanked, so it comes back only on the next start and
		// only if it was saved again.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		mEditTextmemo.setText(preferences.getString("memo", ""));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("memo", "");
		editor.commit();
		mEditTextReqDate = (EditText) findViewById(R.id.EditTextrequestfinishdate);
		// 默认日期为当前时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		String defdate = sdf.format(calendar.getTime());
		mEditTextReqDate.setText(defdate);
		mEditTextReqDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DATE);
			}
		});

		// 提交信息
		mButton_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The params list is positional: an empty map, then the memo, then the requested
				// date. Its order must match what the remote method expects.
				Map properties = new HashMap();
				properties.put("moduleid",
						"FuncPhoneentrustedapproveNorQuery");
				properties.put("methodName", "EntrusteDapproveCommit");
				properties.put("callbackRely", "");
				List ls = new ArrayList();
				ls.add(new HashMap());
				ls.add(mEditTextmemo.getText().toString());
				ls.add(mEditTextReqDate.getText().toString());
				properties.put("params", ls);
				// The task is kept in the field so that onRetainNonConfigurationInstance can hand
				// it to a recreated screen.
				mCommitTask = (CommitTask) new CommitTask().execute(properties);
			}
		});
		// 返回
		mButton_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editActivity.this.finish();

			}
		});

		// 保存
		mButton_savetotmp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences MyPreferences = getSharedPreferences(
						PREFERENCES_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = MyPreferences.edit();
				editor.putString("memo", mEditTextmemo.getText().toString());
				editor.commit();
				// The OK button has an empty listener, so it only closes the alert.
				new AlertDialog.Builder(editActivity.this).setTitle("提示")
						.setMessage("保存成功").setPositiveButton("确定", new_listener)
						.show();
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The spinner cannot be cancelled, so the user waits until onPostExecute removes it.
		case DIALOG_COMMIT:
			mCommitDialog = new ProgressDialog(this);
			mCommitDialog.setMessage("正在提交数据...");
			mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCommitDialog.setCancelable(false);
			mCommitDialog.show();
			dialog = mCommitDialog;
			break;
		case DIALOG_DATE:
			// showDialog caches the dialog it builds. The picker therefore starts at the day it
			// was first opened, and a later opening shows the last choice.
			final DatePicker dstart = new DatePicker(this);
			Calendar c = Calendar.getInstance();
			dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
						}
					});
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(dstart);
			dialog = new AlertDialog.Builder(this).setTitle("请选择").setView(ll)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// DatePicker months are zero-based, hence the +1. Parts are not zero
							// padded, so month index 2 and day 5 become 3 and 5, unlike the
							// yyyy-MM-dd default.
							String credate = String.valueOf(dstart.getYear())
									+ "-"
									+ String.valueOf(dstart.getMonth() + 1)
									+ "-"
									+ String.valueOf(dstart.getDayOfMonth());
							mEditTextReqDate.setText(credate);

						}

					}).setNegativeButton(R.string.cancel, null).create();
			break;
		// Any other id, including DIALOG_SAVETOTMP and DIALOG_CANCEL, yields null.
		default:
			break;
		}
		return dialog;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The task is returned even after it has finished. onCreate then only reattaches it.
		return mCommitTask;
	}

	class CommitTask extends AsyncTask<Map, String, String> {
		editActivity activity = editActivity.this;// the screen showing the task, the new one after a recreation

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(Map... params) {
			String commitRet = "";
			try {
				// If the response has an "error" key, that value's text is returned and data is
				// never read. Otherwise data.success equal to "true" gives the success message,
				// and any other value gives the failure message.
				JSONObject obj = (JSONObject) ba.invoke(params[0]);
				Iterator<String> iter = obj.keys();
				String key;
				while (iter.hasNext()) {
					key = iter.next();
					if ("error".equals(key)) {
						Object errorobj = obj.get("error");
						return errorobj.toString();
					}
				}
				JSONObject data = (JSONObject) obj.get("data");
				String success = data.getString("success");
				if ("true".equals(success))
					return commitRet = "提交成功!";
				else
					return commitRet = "提交失败!";
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed before the result alert is shown. Both go to the
			// screen showing the task now (a recreated one takes the dialog over), and removeDialog
			// does not throw where that screen holds no such dialog.
			activity.removeDialog(DIALOG_COMMIT);
			new AlertDialog.Builder(activity).setTitle("提示")
					.setMessage(result).setPositiveButton("确定", new_listener)
					.show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This call goes to the screen that started the task and runs on the UI thread before
			// doInBackground.
			showDialog(DIALOG_COMMIT);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

	}

	@Override
	public void onBackPressed() {

		// Confirming saves the draft and leaves. Cancelling only closes the prompt.
		new AlertDialog.Builder(editActivity.this).setTitle("提示")
				.setMessage("确定退出？").setPositiveButton("确定", yes_listener)
				.setNegativeButton("取消", no_listener).show();

	}

	private DialogInterface.OnClickListener yes_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The memo text is stored as the draft before finishing, so the next start restores
			// it.
			if (mEditTextmemo.getText().toString() != null) {
				SharedPreferences MyPreferences = getSharedPreferences(
						PREFERENCES_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = MyPreferences.edit();
				editor.putString("memo", mEditTextmemo.getText().toString());
				editor.commit();
			}
			editActivity.this.finish();
		}
	};

	/**
	 * Empty listeners still close their AlertDialog, because dialog buttons dismiss it after their
	 * listener runs.
	 */
	private DialogInterface.OnClickListener no_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	private DialogInterface.OnClickListener new_listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
}
