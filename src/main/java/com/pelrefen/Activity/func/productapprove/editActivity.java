/*
 * Shows one product approval record from the row map in read-only text views and lets the user
 * agree or disagree with it. Each choice asks for confirmation, builds a checkByMan request whose
 * params list carries the approval flag and the row, and, if the network check passes, hands it to
 * CommitTask. CommitTask shows a spinner, runs doSave off the UI thread through ba.invoke, then
 * closes the spinner and shows the returned message on the current screen. doSave records the
 * outcome in approveresult, which that message's OK button reads to decide whether to return
 * result code 1 and finish.
 */
package com.pelrefen.Activity.func.productapprove;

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

public class editActivity  extends BaseEditActivity {

	private Button mButton_agree, mButton_disagree, mButton_back;
	public TextView mTV_inputman, mTV_pname, mTV_ptype, mTV_punit,
			mTV_factoryname, mTV_supplyername, mTV_credate, mTV_assid,mTV_nextstep;
	public Intent intent;
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the commit spinner.
	 */
	public static final int DIALOG_COMMIT = 2;
	public ProgressDialog mCommitDialog;
	/**
	 * Written by doSave on the background thread and read when the result message's OK button is
	 * pressed; an error reply or an exception leaves it as it was.
	 */
	public boolean approveresult;

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static editActivity current;

	/**
	 * Sends the request map through ba.invoke and turns the JSON reply into a message. A top-level
	 * key named error wins: its value's text is returned and approveresult is not touched.
	 * Otherwise data.success must be the string "true" to count as success; any other value, such
	 * as "false", sets approveresult false. A missing data object or a failing invoke ends in the
	 * catch, which returns the exception message.
	 */
	@Override
	public String doSave(Map m)
	{
		try {
			JSONObject res = (JSONObject) ba.invoke(m);
			// Walks every key and stops at the first one equal to error.
			Iterator it = res.keys();
			while (it.hasNext()) {
				String keyword = (String) it.next();
				if ("error".equals(keyword)) {
					Object a = res.get(keyword);
					return a.toString();
				}
			}

			JSONObject dataobj = (JSONObject) res.get("data");
			String success = dataobj.getString("success");
			if ("true".equals(success)) {
				approveresult = true;
				return "审批成功!";
			} else {
				approveresult = false;
				return "审批失败!";
			}

		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}
	/**
	 * Runs doSave off the UI thread; its String result is the message shown to the user. Only the
	 * first map passed to execute is used.
	 */
	class CommitTask extends AsyncTask<Map, String, String> {
		@Override
		protected String doInBackground(Map... params) {

			return doSave(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Pairs with showDialog in onPreExecute; the spinner cannot be cancelled, so this is
			// the only way it closes. A screen recreated meanwhile (e.g. turned) shows the spinner
			// again, which removeDialog closes.
			BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
			
			// Built on current rather than the outer screen so the message appears on the screen
			// now shown, while approveresult is read from the outer instance that ran doSave.
			new AlertDialog.Builder(current)
			.setTitle("提示")
			.setMessage(result)
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if (approveresult)
							{
							// Reached only after a successful reply; on failure the screen stays
							// open so the user can try again.
							current.setResult(1,intent);
							current.finish();
							}
						}
					}).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first call builds the spinner through onCreateDialog.
			showDialog(DIALOG_COMMIT);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.productapprove_editview);
		
		intent = getIntent();

		appstate = (PelrefenApp) getApplicationContext();
		// The service name, the session id held by the application object and ConstSet.base make
		// up the remote call that doSave uses.
		ba = new BAMethod("com.ebig.wf.FirstManagerApproveUtil", appstate
				.getSessionid(), ConstSet.base);
		
		mTV_inputman = (TextView) findViewById(R.id.TV_inputman);
		// Each field is read from the row map by key and cast to CharSequence; a missing key gives
		// null, which setText shows as empty text.
		mTV_inputman.setText((CharSequence)row.get("inputman"));
		
		mTV_pname = (TextView) findViewById(R.id.TV_pname);
		mTV_pname.setText((CharSequence)row.get("pname"));
		
		mTV_ptype = (TextView) findViewById(R.id.TV_ptype);
		mTV_ptype.setText((CharSequence)row.get("ptype"));
		
		mTV_punit = (TextView) findViewById(R.id.TV_punit);
		mTV_punit.setText((CharSequence)row.get("punit"));
		
		mTV_factoryname = (TextView) findViewById(R.id.TV_factoryname);
		mTV_factoryname.setText((CharSequence)row.get("factoryname"));
		
		mTV_supplyername = (TextView) findViewById(R.id.TV_supplyername);
		mTV_supplyername.setText((CharSequence)row.get("supplyername"));
		
		mTV_credate = (TextView) findViewById(R.id.TV_credate);
		mTV_credate.setText((CharSequence)row.get("credate"));
		
		mTV_assid = (TextView) findViewById(R.id.TV_assid);
		mTV_assid.setText((CharSequence)row.get("assid"));

		mTV_nextstep = (TextView) findViewById(R.id.TV_nextstep);
		mTV_nextstep.setText((CharSequence)row.get("nextstep"));


		mButton_agree = (Button) findViewById(R.id.agree);
		mButton_disagree = (Button) findViewById(R.id.disagree);
		mButton_back = (Button) findViewById(R.id.ButtonBack);
		
		mButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mButton_agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(editActivity.this)
						.setTitle("提示")
						.setMessage("确定同意?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										// Request for checkByMan on the FuncProductapproveCard
										// module, with callbackRely sent empty.
										Map properties = new HashMap();
										properties.put("moduleid",
												"FuncProductapproveCard");
										properties.put("methodName", "checkByMan");
										properties.put("callbackRely", "");

										// params: empty map, approval flag, current row, data window name
										List ls = new ArrayList();
										Map a1 = new HashMap();
										ls.add(a1);
										// true marks agreement; the disagree button builds the
										// same list with false.
										ls.add(true);
										ls.add(row);
										ls.add("DwProductassmgr");
										properties.put("params", ls);

										// When the check fails no task starts, so no spinner
										// appears and approveresult keeps its value.
										if (NetworkUtil.netCheckin(editActivity.this)) {
											new CommitTask().execute(properties);
										}

									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}

		});

		mButton_disagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(editActivity.this)
						.setTitle("提示")
						.setMessage("确定不同意?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										Map properties = new HashMap();
										properties.put("moduleid",
												"FuncProductapproveCard");
										properties.put("methodName", "checkByMan");
										properties.put("callbackRely", "");

										// Same four positional params as the agree path: empty
										// map, flag, row and data window name.
										List ls = new ArrayList();
										Map a1 = new HashMap();
										ls.add(a1);
										ls.add(false);
										ls.add(row);
										ls.add("DwProductassmgr");
										properties.put("params", ls);

										if (NetworkUtil.netCheckin(editActivity.this)) {
											new CommitTask().execute(properties);
										}

									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		});
		
	}

	/**
	 * Reached through showDialog; mCommitDialog keeps a reference to the spinner it builds.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_COMMIT:
			mCommitDialog = new ProgressDialog(this);
			mCommitDialog.setMessage("正在提交数据...");
			mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back cannot close it while the request runs; onPostExecute closes it.
			mCommitDialog.setCancelable(false);
			mCommitDialog.show();
			dialog = mCommitDialog;
			break;
		default:
			// Any other id is left to the base class.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

}
