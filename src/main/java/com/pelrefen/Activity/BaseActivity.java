/*
 * Serves as the shared base for list screens that query data in the background and download files,
 * keeping the login session in the application object across screen recreation. onCreate restores
 * the session from saved state, sends the user to login when it is no longer valid, and builds the
 * footer views that showFooter swaps between loading, more and end states. QueryTask runs the
 * subclass's doQuery off the UI thread and picks the footer from lastitem_requestmore when it
 * ends. DownloadFileAsync saves a response body under the document folder while driving the
 * progress dialog. Subclasses must assign mTextview before starting a QueryTask, since both its
 * start and its end write to it.
 */
package com.pelrefen.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.MainAppActivity;
import com.pelrefen.sf.MainAppGridActivity;
import com.pelrefen.sf.R;
import com.pelrefen.sf.login;
import com.pelrefen.sf.modules.ModuleInfo;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class BaseActivity extends Activity implements TitleInterface {
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int DIALOG_SEARCHING = 2;
	protected static final int DIALOG_SEARCH = 256;

	/**
	 * Bundle keys under which onSaveInstanceState stores the session fields and onCreate reads
	 * them back; onCreate restores them only when the session id key is present.
	 */
	public static final String PELREFEN_APPSTATE_SESSIONID = "pelrefen_appstate_sessionid";
	public static final String PELREFEN_APPSTATE_SESSIONCUSTOMID = "pelrefen_appstate_sessioncustomid";
	public static final String PELREFEN_APPSTATE_ACCOUNTTYPE = "pelrefen_appstate_accounttype";
	public static final String PELREFEN_APPSTATE_PHONEMODULES = "pelrefen_appstate_phonemodules";
	public static final String PELREFEN_APPSTATE_USERNAME = "pelrefen_appstate_username";
	public static final String PELREFEN_APPSTATE_PASSWORD = "pelrefen_appstate_password";
	public static final String PELREFEN_APPSTATE_SESSION_VALIDTIME = "pelrefen_appstate_session_validtime";
	/**
	 * Bundle key for the serialized list1 rows, read back in onRestoreInstanceState.
	 */
	public static final String PELREFEN_ACTIVITY_LIST_DATA = "restoreList";

	protected PelrefenApp appstate;
	protected ProgressDialog mProgressDialog;
	protected ProgressDialog mSearchingDialog;
	protected TextView mTextview;
	protected Button mButtonQuery;
	protected Button mButtonClose;
	protected Button mButtonDownload;
	protected ListView mListview;
	public SimpleAdapter adapter;
	/**
	 * Rows shown by the subclass's list; they are saved whole with the instance state, so every
	 * map in it must stay a serializable HashMap of strings.
	 */
	protected ArrayList<HashMap<String, String>> list1 = new ArrayList<HashMap<String, String>>();

	protected DataSetRequest dsr;
	protected String startidx;
	protected String pagerownum;

	/**
	 * Handle to the running query; while it runs, onBackPressed cancels it instead of offering to
	 * quit.
	 */
	protected AsyncTask queryJob;
	/**
	 * Handle to the running download, cancelled by the progress dialog's cancel button.
	 */
	protected AsyncTask downloadJob;

	protected boolean requery = false;
	protected String needpagecount = "true";

	/**
	 * Path of the last file downloaded, or "" after a failed download; the open-file button in the
	 * result dialog acts only when it is non-empty.
	 */
	public String downloadfilepath;

	public LinearLayout footerLayout;
	public LinearLayout loadingLayout;
	public LinearLayout nextLayout;
	public LinearLayout finishLayout;
	public LinearLayout.LayoutParams mLayoutParams;
	public LinearLayout.LayoutParams FFlayoutParams; // 填充

	/**
	 * Chooses the footer a finished or cancelled query shows: true gives the more row (type 2),
	 * false the end-of-list row (type 4).
	 */
	protected boolean lastitem_requestmore = false;

	public TextView sumfieldsTV;
	/**
	 * Summary text shown above the more or end row; showFooter(3) clears it when a query starts,
	 * so doQuery must set it again for a summary to appear.
	 */
	public String sumfieldString;
	public boolean firstCreateFlag = true;// 初始化时是true，保存恢复信息时已初始化，所以为false。

	public List<String> sbname=new ArrayList<String>();
	public List<Integer> sbid=new ArrayList<Integer>();

	/** The screen of each class now shown; a download ending after its screen was recreated reports there. */
	private static final Map<Class<?>, BaseActivity> current = new HashMap<Class<?>, BaseActivity>();

	/**
	 * Closes dialog id of a task started on screen, on the screen of its class now shown: dismissDialog
	 * while that is still screen, else removeDialog on the screen that replaced it when it was
	 * recreated (e.g. turned), which shows the dialog again.
	 */
	public static void closeDialog(Activity screen, Activity now, int id) {
		if (now == screen) {
			screen.dismissDialog(id);
		} else {
			now.removeDialog(id);
		}
	}

	/**
	 * Hands a row that a query task found on its worker thread to the UI thread, which adds it to
	 * rows and tells the adapter, so the list never sees its rows change off the UI thread.
	 */
	protected void addRow(final List rows, final Map row, final BaseAdapter adapter) {
		runOnUiThread(new Runnable() {
			public void run() {
				rows.add(row);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before anything else, so a download started on an earlier instance of this
		// class finds the new screen when it ends.
		current.put(getClass(), this);

		// Assumes the application class is PelrefenApp. Any other class fails this cast.
		appstate = (PelrefenApp) getApplicationContext();

		// 说明是由于不明原因重新开启，保存有应用状态
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(PELREFEN_APPSTATE_SESSIONID)) {
			// Restores the session only after a recreation with saved state; a first start keeps
			// whatever the application object already holds.
			appstate.setSessionid(savedInstanceState
					.getString(PELREFEN_APPSTATE_SESSIONID));
			appstate.setmExpiresTime(savedInstanceState
					.getLong(PELREFEN_APPSTATE_SESSION_VALIDTIME));
			appstate.setSessioncustomid(savedInstanceState
					.getString(PELREFEN_APPSTATE_SESSIONCUSTOMID));
			appstate.setAccount_type(savedInstanceState
					.getString(PELREFEN_APPSTATE_ACCOUNTTYPE));
			appstate.setPhonemodules(savedInstanceState
					.getString(PELREFEN_APPSTATE_PHONEMODULES));
			appstate.setUsername(savedInstanceState
					.getString(PELREFEN_APPSTATE_USERNAME));
			appstate.setPassword(savedInstanceState
					.getString(PELREFEN_APPSTATE_PASSWORD));

			firstCreateFlag = false;
		}

		// An expired session shows a message, opens login and finishes this screen, yet onCreate
		// still goes on to build the footer views below, and subclass code after super.onCreate
		// also runs.
		if (!appstate.isSessionValid()) {
			Toast.makeText(this, "超时需要重新登陆!", Toast.LENGTH_SHORT).show();

			Intent it = new Intent(this, login.class);
			this.startActivity(it);
			this.finish();
		}

		setTitle("");

		// 在最底层等待显示状态
		mLayoutParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		// mLayoutParams wraps both dimensions and FFlayoutParams fills the width; the state rows
		// are added with the first, their texts and the summary with the second.
		FFlayoutParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// 最底部载入中
		loadingLayout = new LinearLayout(this);
		loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar pb = new ProgressBar(this);
		pb.setPadding(0, 0, 15, 0);
		loadingLayout.addView(pb, mLayoutParams);
		TextView tvLoading = new TextView(this);
		tvLoading.setText("加载中...");
		tvLoading.setGravity(Gravity.CENTER_VERTICAL);
		loadingLayout.addView(tvLoading, FFlayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);

		// 更多字样
		nextLayout = new LinearLayout(this);
		nextLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvNext = new TextView(this);
		tvNext.setText("更多...");
		tvNext.setHeight(50);
		tvNext.setGravity(Gravity.CENTER_VERTICAL);
		nextLayout.addView(tvNext, FFlayoutParams);
		nextLayout.setGravity(Gravity.CENTER);

		// 已到达最后一条字样
		finishLayout = new LinearLayout(this);
		finishLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvFinish = new TextView(this);
		tvFinish.setText("已到达最后一条");
		tvFinish.setHeight(50);
		tvFinish.setGravity(Gravity.CENTER_VERTICAL);
		finishLayout.addView(tvFinish, FFlayoutParams);
		finishLayout.setGravity(Gravity.CENTER);

		// footer默认是隐藏的
		footerLayout = new LinearLayout(this);
		// Starts hidden and holds at most one state row, plus the summary for types 2 and 4;
		// showFooter empties it before each change.
		footerLayout.setGravity(Gravity.CENTER);
		footerLayout.setVisibility(View.GONE);
		footerLayout.setOrientation(LinearLayout.VERTICAL);

		// The summary view is built once and moved in and out of footerLayout by showFooter, which
		// removes all views first so the view never has two parents.
		sumfieldsTV = new TextView(this);
		sumfieldsTV.setTextColor(getBaseContext().getResources().getColor(
				R.color.orange)); // 橙色表示
		sumfieldsTV.setTextSize(18);
		Typeface type = Typeface.create("黑体", Typeface.BOLD);
		sumfieldsTV.setTypeface(type);
		// 字体水平居中
		sumfieldsTV.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	@Override
	// 实现自己定义的按返回键要做的事情
	public void onBackPressed() {
		// 如果当前正在后台查询，则当前的是取消查询，
		if (queryJob != null
				&& queryJob.getStatus() == android.os.AsyncTask.Status.RUNNING
				&& queryJob.isCancelled() == false) {
			// Cancelling only while the task runs and is not yet cancelled means a second back
			// press during a cancel opens the quit dialog rather than cancelling again.
			queryJob.cancel(true);
		} else {
			new AlertDialog.Builder(BaseActivity.this)
					.setTitle("提示")
					.setMessage("确定退出？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Quitting closes the current tab's module: displaytype 1
									// searches MainAppActivity.currentModules by getModuleid,
									// displaytype 2 searches MainAppGridActivity.currentModules by
									// the module_id entry; with any other displaytype, or no
									// match, the dialog just closes.
									String moduleid = MainActivity.mPelrefenTabHost
											.getCurrentTabTag();
									if (MainActivity.displaytype == 1) {
										int length = MainAppActivity.currentModules
												.size();

										for (int i = 0; i < length; i++) {
											ModuleInfo mi = MainAppActivity.currentModules
													.get(i);
											if (mi.getModuleid().equals(
													moduleid)) {
												// 找到了模块所在位置，移除并关闭该标签
												MainAppActivity.currentModules
														.remove(mi);
												MainActivity.mPelrefenTabHost
														.setCurrentTab(0);
												MainActivity.closeOneTag(
														moduleid,
														BaseActivity.this);
												// Returning right after remove matters, since length
												// was read before the list shrank and a further get
												// could run past its end.
												return;
											}
										}
									} else if (MainActivity.displaytype == 2) {
										int length = MainAppGridActivity.currentModules
												.size();

										for (int i = 0; i < length; i++) {
											HashMap<String, Object> mi = MainAppGridActivity.currentModules
													.get(i);
											// Each grid entry must hold a non-null String under
											// module_id, or this comparison throws.
											if (((String) mi.get("module_id"))
													.equals(moduleid)) {
												// 找到了模块所在位置，移除并关闭该标签
												MainAppGridActivity.currentModules
														.remove(mi);
												MainActivity.mPelrefenTabHost
														.setCurrentTab(0);
												MainActivity.closeOneTag(
														moduleid,
														BaseActivity.this);
												return;
											}
										}
									}
								}
							}).setNegativeButton("取消", null).show();
		}
	}

	public int getTitleResource() {
		return R.layout.basetitle;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle("");
	}

	/**
	 * 查询前检测网络，保证查询的顺利执行。
	 * 
	 * @return
	 */
	public boolean beforeQuery() {
		return NetworkUtil.netCheckin(this);
	}

	/**
	 * 下载前检查存储目录。
	 * 
	 * @return
	 */
	public boolean beforeDownload() {
		return checkFilePath();
	}

	/**
	 * 确保下载目录存在
	 * 
	 * @return
	 */
	private boolean checkFilePath() {
		// Creates the app folder and then its document subfolder, parent first since mkdir makes
		// one level only; the method returns true whatever mkdir reports.
		File sd = new File("/sdcard/pelrefen");
		if (!sd.exists() && !sd.isDirectory()) {
			sd.mkdir();
		}

		File doc = new File("/sdcard/pelrefen/document");
		if (!doc.exists() && !doc.isDirectory()) {
			doc.mkdir();
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Only the download progress id is built here; every other id, DIALOG_SEARCHING and
		// DIALOG_SEARCH included, yields null from this method.
		case DIALOG_DOWNLOAD_PROGRESS:
			// 生成下载进度对话框ProgressDialog
			mProgressDialog = new ProgressDialog(this);
			// 显示的消息
			mProgressDialog.setMessage("下载文件...");
			// 进度显示样式，水平进度条
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// 设置CANCEL是在屏幕上任意地方单击一下就Cancel掉，还是只有点击CANCEL按键时才Cancel
			mProgressDialog.setCancelable(true);
			// Cancel stops the download only while it runs and is not yet cancelled, then closes
			// the dialog in either case.
			mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 要处理后台任务
							if (downloadJob != null
									&& downloadJob.getStatus() == android.os.AsyncTask.Status.RUNNING
									&& downloadJob.isCancelled() == false) {
								downloadJob.cancel(true);
							}
							dialog.dismiss();
						}
					});

			mProgressDialog.show();

			// mProgressDialog is replaced each time this dialog is created, and onProgressUpdate
			// writes to whichever instance is held at that moment.
			dialog = mProgressDialog;
			break;
		default:
			break;
		}

		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 存储应用状态
		outState.putString(PELREFEN_APPSTATE_SESSIONID, appstate.getSessionid());
		outState.putString(PELREFEN_APPSTATE_SESSIONCUSTOMID,
				appstate.getSessioncustomid());
		outState.putString(PELREFEN_APPSTATE_ACCOUNTTYPE,
				appstate.getAccount_type());
		outState.putString(PELREFEN_APPSTATE_PHONEMODULES,
				appstate.getPhonemodules());
		outState.putString(PELREFEN_APPSTATE_USERNAME, appstate.getUsername());
		outState.putString(PELREFEN_APPSTATE_PASSWORD, appstate.getPassword());
		outState.putLong(PELREFEN_APPSTATE_SESSION_VALIDTIME,
				appstate.getmExpiresTime());

		// Saving list1 lets a recreated screen show its rows again without a new query.
		outState.putSerializable(PELREFEN_ACTIVITY_LIST_DATA, list1);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// 恢复list数据。

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(PELREFEN_ACTIVITY_LIST_DATA)) {
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> listtmp = (ArrayList<HashMap<String, String>>) savedInstanceState
					.getSerializable(PELREFEN_ACTIVITY_LIST_DATA);

			// Restored rows are appended to list1, so rows a subclass put there in onCreate stay
			// in front; an empty saved list leaves list1 untouched.
			if (listtmp.size() > 0) {
				this.list1.addAll(listtmp);
			}

			// Notifies only when a subclass has already set adapter by this point.
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 下载 业务数据 的查询功能 语句
	 */
	public abstract String doQuery();

	/**
	 * 异步查询数据任务。异步查询是用内部类实现的，这样可以调用引用者的变量和方法，相对比较方便。在onPreExecute()方法中，显示
	 * 加载中的底部提示。 在doInBackground(Params... params)中，调用抽象函数doQuery(),子类
	 * 只要实现doQuery()就可以实现真正的查询。
	 * 
	 */
	public class QueryTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			// Runs on a worker thread, so doQuery must not touch views directly; addRow hands rows
			// to the UI thread, and the returned string becomes mTextview's text.
			return doQuery();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (lastitem_requestmore) {
				showFooter(2);
			} else {
				showFooter(4);
			}
			mTextview.setText(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Type 3 clears the summary and shows the loading row before doQuery starts.
			showFooter(3);
			mTextview.setText("");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// A cancelled query skips onPostExecute, so the footer is reset here the same way,
			// while mTextview keeps the empty text set at start.
			if (lastitem_requestmore) {
				showFooter(2);
			} else {
				showFooter(4);
			}
		}

	}

	/**
	 * Asyn method to download file<br>
	 * first paramenter - put path in doInBackground<br>
	 * second parameter - display progress by calling onProgressUpdate<br>
	 * third parameter - show result fo file download in main thread<br>
	 * 
	 */
	public class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// show progress dialog
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... paths) {
			// paths[0] is the URL, so execute must be given at least one path; the session id is
			// sent as the whole Cookie header.
			HttpGet request = new HttpGet(paths[0]);
			request.setHeader("Cookie", appstate.getSessionid());

			OutputStream output;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(request);
				// Result protocol: the saved file path on status 200, "0" on any other status, and
				// null when the request or file writing throws; onPostExecute treats both of the
				// latter as failure.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					long lenghtOfFile = entity.getContentLength();

					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					Calendar c = Calendar.getInstance();// 可以对每个时间域单独修改
					// 目录不存在就创建目录
					File sd = new File("/sdcard/pelrefen/");
					if (!sd.exists() && !sd.isDirectory()) {
						sd.mkdir();
					}

					File doc = new File("/sdcard/pelrefen/document/");
					if (!doc.exists() && !doc.isDirectory()) {
						doc.mkdir();
					}

					// Names the file by the current time to the second with an .xls suffix, so two
					// downloads started within the same second write to the same file.
					String filePath = "/sdcard/pelrefen/document/"
							+ formatter.format(c.getTime()) + ".xls";
					output = new FileOutputStream(filePath);

					// Get the file length, if = -1, use default

					if (lenghtOfFile == -1) {
						// Without a Content-Length the body is assumed to be 29696 bytes (29 *
						// 1024), so the percentage still has a divisor.
						lenghtOfFile = 29 * 1024;
					}

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					int percent = 0;
					// The first read always publishes; after that percent counts publishes, and a
					// new value goes out whenever the current percentage exceeds it. With the
					// 29696 default and 1024-byte reads this gives 3 (percent becomes 1), then 6
					// (percent 2), then 10, so nearly every read publishes.
					while ((count = is.read(data)) != -1) {
						total += count;
						// publishing the progress....
						if (percent == 0
								|| (int) ((total * 100) / lenghtOfFile)
										- percent > 0) {
							percent++;
							publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						}
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					is.close();
					return filePath;
				} else {
					return "0";
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// The percentage string arrives on the UI thread and is parsed back to an int for the
			// bar.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			// A screen recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
			final BaseActivity now = current.get(BaseActivity.this.getClass());
			closeDialog(BaseActivity.this, now, DIALOG_DOWNLOAD_PROGRESS);
			// downloadfilepath is reset first so a failed download never leaves an earlier path
			// for the open button.
			downloadfilepath = "";
			String message = "下载完成!\n打开文件?\n(需要先安装阅读Excel文件的软件)";
			// 要判断是否成功，如果失败，请重新下载
			if (result == null || "0".equals(result)) {
				message = "文件下载失败，请重新下载";
			} else {
				downloadfilepath = result;

			}

			// The result dialog is built on the screen now shown, since the screen that started
			// this task may already be gone.
			new AlertDialog.Builder(now)
					.setTitle("提示")
					.setMessage(message)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									if (!"".equals(downloadfilepath)) {
										// 打开文件
										Intent intent = new Intent(
												"android.intent.action.VIEW");
										intent.setAction(Intent.ACTION_VIEW);
										File file = new File(downloadfilepath);// 取得文件
										intent.setDataAndType(Uri.fromFile(file),
												"application/vnd.ms-excel");
										try {
											// startActivity runs on the screen that started the
											// download, while the error text goes to the current
											// screen's mTextview.
											startActivity(intent);// 打开文件
										} catch (ActivityNotFoundException e) {
											now.mTextview.setText("没有找到阅读Excel文件的软件");
										}
									}

								}
							}).setNegativeButton("取消", null).show();

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancelling closes the progress dialog on the screen that started the task.
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

	}

	/**
	 * Types: 1 hides the footer, 2 shows the summary over the more row, 3 shows only the loading
	 * row and clears the summary, 4 shows the summary over the end row; any other value changes
	 * nothing.
	 */
	public void showFooter(int type) {
		switch (type) {
		case 1:
			footerLayout.setVisibility(View.GONE);
			break;
		case 2:
			footerLayout.removeAllViews();
			sumfieldsTV.setText(sumfieldString);
			footerLayout.addView(sumfieldsTV, FFlayoutParams);
			footerLayout.addView(nextLayout, mLayoutParams);
			footerLayout.setVisibility(View.VISIBLE);
			break;
		case 3:
			footerLayout.removeAllViews();
			sumfieldString = "";
			sumfieldsTV.setText("");
			footerLayout.addView(loadingLayout, mLayoutParams);
			footerLayout.setVisibility(View.VISIBLE);
			break;
		case 4:
			footerLayout.removeAllViews();
			sumfieldsTV.setText(sumfieldString);
			footerLayout.addView(sumfieldsTV, FFlayoutParams);
			footerLayout.addView(finishLayout, mLayoutParams);
			footerLayout.setVisibility(View.VISIBLE);
			break;
		}
	}

}
