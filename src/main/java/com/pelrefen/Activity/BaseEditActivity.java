/*
 * Base for edit screens that save one record in the background. onCreate reads the row map passed
 * in the starting intent, and doSaveTask shows a spinner that the user cannot cancel, runs the
 * subclass's doSave off the UI thread, then shows the returned text in a dialog whose OK button
 * closes the screen.
 */
package com.pelrefen.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelrefen.BA.BAMethod;
import com.pelrefen.util.PelrefenApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseEditActivity extends Activity {
	public static final int DIALOG_SAVE = 1;
	public ProgressDialog mSaveDialog;
	public PelrefenApp appstate;
	public BAMethod ba;
	public HashMap row;
	
	public List<String> sbname=new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appstate= (PelrefenApp) getApplicationContext();
		Bundle bb=getIntent().getExtras();
		// The intent must carry extras with a serializable map under "row"; with no extras at all
		// getExtras gives null and this line throws.
		row =(HashMap) bb.getSerializable("row");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SAVE:
			// 生成一个等待保存结果对话框ProgressDialog
			mSaveDialog = new ProgressDialog(this);
			// 显示的消息
			mSaveDialog.setMessage("正在保存数据...");
			// 进度显示样式，旋转进度条
			mSaveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// 设置CANCEL是在屏幕上任意地方单击一下就Cancel掉，还是只有点击CANCEL按键时才Cancel
			mSaveDialog.setCancelable(false);

			mSaveDialog.show();

			dialog = mSaveDialog;
			
			break;
		default:
			// Ids other than DIALOG_SAVE fall to the platform's default handling.
			dialog =super.onCreateDialog(id); 
			break;
		}

		return dialog;
	}
	
	@Override
	// 实现自己定义的按返回键要做的事情
	public void onBackPressed() {
		// Back closes the screen at once with no confirmation, even while a save runs.
		this.finish();
	}

	public class doSaveTask extends AsyncTask<Map, String, String> {

		@Override
		protected String doInBackground(Map... params) {
			// Only the first map passed to execute is saved, and execute must be given at least
			// one; doSave runs on a worker thread and its returned text becomes the result
			// message.
			return doSave(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The user cannot cancel the spinner, so this dismissal, or the one in onCancelled, is
			// what closes it.
			dismissDialog(DIALOG_SAVE);

			new AlertDialog.Builder(BaseEditActivity.this).setTitle("提示")
					.setMessage(result)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											// 直接返回前一个页面
											BaseEditActivity.this.finish();
										}
									}).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showDialog(DIALOG_SAVE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissDialog(DIALOG_SAVE);
		}

	}

	/**
	 * 保存业务数据
	 */
	public abstract String doSave(Map map);
}
