/*
 * Opens a web page in a WebView, signing in through a q parameter built from today's date and the
 * stored credentials. Every later link stays inside the same view. A Handler on the UI thread
 * shows or hides one spinner: loadurl and any progress under 100 post 0, and progress 100 posts 1.
 * Back walks the WebView history first; with no history left it asks before exiting. Exiting
 * finishes the activity when there is no tab host. Inside the tab host it removes the current
 * module from the list that matches displaytype and closes its tab.
 */
package com.pelrefen.Activity.func.webmbms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.MainAppActivity;
import com.pelrefen.sf.MainAppGridActivity;
import com.pelrefen.sf.R;
import com.pelrefen.sf.modules.ModuleInfo;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.Encrypter;
import com.pelrefen.util.PelrefenApp;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class queryActivity extends Activity {
	final Activity activity = this;
	WebView wv;
	Handler handler;
	ProgressDialog pd;
	private PelrefenApp appstate;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webmbms_main);
		appstate = (PelrefenApp) getApplicationContext();
		Calendar c = Calendar.getInstance();
		// quick-login token: weekday(Mon=1..Sun=7)-username-month-day-password, Base64-encoded
		String quickstr="";
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Sunday maps to 7 and other days drop by
		// one; Wednesday (4) gives "3".
		if (c.get(Calendar.DAY_OF_WEEK)==1){quickstr=quickstr+"7";}
		else{quickstr=quickstr + String.valueOf(c.get(Calendar.DAY_OF_WEEK)-1);}
		quickstr=quickstr+"-";
		quickstr=quickstr+appstate.getUsername();
		quickstr=quickstr+"-";
		// MONTH is zero-based, so March (2) gives "3"; a Wednesday on 5 March yields
		// "3-<user>-3-5-" before the password.
		quickstr=quickstr+String.valueOf(c.get(Calendar.MONTH)+1);
		quickstr=quickstr+"-";
		quickstr=quickstr+String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		quickstr=quickstr+"-";
		try {
			// If decoding throws any listed exception, the password part is left out but the
			// trailing dash stays and the page still loads.
			quickstr=quickstr+Encrypter.decode(appstate.getPassword());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Uses the platform default charset for the bytes.
		final String quicklogin =Base64.encodeToString(quickstr.getBytes(), Base64.DEFAULT);
		// Created on the UI thread, so pd is shown and hidden there even when the message comes
		// from the loadurl thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						pd.show();
						break;
					case 1:
						pd.hide();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		// Must come before loadurl, because init creates wv and pd, which both the load and the
		// handler use.
		init();
		loadurl(wv,ConstSet.weburl+"?q="+quicklogin);
	}

	// WebView加载页面优化方法
	public void init() {
		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				loadurl(view, url);

				// Returning true stops the WebView from loading the link itself; loadurl loads it
				// instead and shows the spinner first.
				return true;
			}

		});

		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
				super.onProgressChanged(view, progress);
			}

		});
		// Created before any load starts, so the handler always finds pd set.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("数据载入中，请稍候！");
	}
	
	@Override
	public void onBackPressed() {
		// History is used first; the exit dialog appears only once there is no page to go back to.
		if (wv.canGoBack()){
				wv.goBack();
		}else{
			new AlertDialog.Builder(queryActivity.this)  //组件
					.setTitle("提示")  //标题
					.setMessage("确定退出？")  //消息提示
					.setPositiveButton("确定",   //确定按钮
							new	DialogInterface.OnClickListener() {    //确定按钮被点击事件
								public void onClick(DialogInterface dialog, int which) {
									// Without a tab host the activity stands alone and simply
									// finishes.
									if (MainActivity.mPelrefenTabHost==null)
									{
										queryActivity.this.finish();
									}else
									{
										String moduleid=MainActivity.mPelrefenTabHost.getCurrentTabTag();
										// displaytype picks which module list holds the current
										// tab; for any other value nothing is removed or closed.
										if (MainActivity.displaytype==1)
										{
											int length =MainAppActivity.currentModules.size();
											for(int i=0;i<length;i++)
											{
												ModuleInfo mi=MainAppActivity.currentModules.get(i);
												if(mi.getModuleid().equals(moduleid))
												{
													MainAppActivity.currentModules.remove(mi);
													MainActivity.mPelrefenTabHost.setCurrentTab(0);
													MainActivity.closeOneTag(moduleid,queryActivity.this);
													// The break is needed because remove shifts the list
													// while length stays stale; going on could index
													// past the end. Only the first match is removed.
													break;
												}
											}
										}else if (MainActivity.displaytype==2)
										{
											int length =MainAppGridActivity.currentModules.size();
											for(int i=0;i<length;i++)
											{
												HashMap<String,Object> mi=MainAppGridActivity.currentModules.get(i);
												if(((String) mi.get("module_id")).equals(moduleid))
												{
													MainAppGridActivity.currentModules.remove(mi);
													MainActivity.mPelrefenTabHost.setCurrentTab(0);
													MainActivity.closeOneTag(moduleid,queryActivity.this);
													break;
												}
											}
										}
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
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		// 重写按键功能
		// Back is consumed here and true is returned, so the default back handling does not run
		// for this key press.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ConfirmExit();
			return true;
		} else{
			return super.onKeyDown(keyCode, event);
		}
		
	}
	
	/**
	 * Same exit steps as onBackPressed, behind a dialog with different wording.
	 */
	public void ConfirmExit(){
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		ad.setTitle("退出");
		ad.setMessage("退出功能?");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
				if (MainActivity.mPelrefenTabHost==null)
				{
					queryActivity.this.finish();
				}else
				{
					String moduleid=MainActivity.mPelrefenTabHost.getCurrentTabTag();
					if (MainActivity.displaytype==1)
					{
						int length =MainAppActivity.currentModules.size();
						for(int i=0;i<length;i++)
						{
							ModuleInfo mi=MainAppActivity.currentModules.get(i);
							if(mi.getModuleid().equals(moduleid))
							{
								MainAppActivity.currentModules.remove(mi);
								MainActivity.mPelrefenTabHost.setCurrentTab(0);
								MainActivity.closeOneTag(moduleid,queryActivity.this);
								break;
							}
						}
					}else if (MainActivity.displaytype==2)
					{
						int length =MainAppGridActivity.currentModules.size();
						for(int i=0;i<length;i++)
						{
							HashMap<String,Object> mi=MainAppGridActivity.currentModules.get(i);
							if(((String) mi.get("module_id")).equals(moduleid))
							{
								MainAppGridActivity.currentModules.remove(mi);
								MainActivity.mPelrefenTabHost.setCurrentTab(0);
								MainActivity.closeOneTag(moduleid,queryActivity.this);
								break;
							}
						}
					}
				}
		     }
		});
		ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int i) {
		     }
		 });
		ad.show();
	}


	public void loadurl(final WebView view, final String url) {
		new Thread() {
			public void run() {
				// Posts 0 before the load request so the spinner is up while the page starts
				// loading.
				handler.sendEmptyMessage(0);

				view.loadUrl(url);
			}
		}.start();
	}

}
