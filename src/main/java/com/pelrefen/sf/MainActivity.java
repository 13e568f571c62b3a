/*
 * Runs the app's main tab screen. onCreate restores session fields from a saved Bundle into the
 * shared PelrefenApp, builds one home tab showing MainAppGridActivity and styles the tab widgets.
 * Unless state was restored, it also starts a background version check. That check compares the
 * server's versionCode with the installed one and, when the server's is newer, offers to start
 * UpdateSoftService with the computed display height. UpdateVersionAsync downloads an APK to
 * external storage and reports progress in a notification; the downloading flag, downloadJob and
 * the notification id are shared with the back-press and dialog cancel handling.
 */
package com.pelrefen.sf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.services.UpdateSoftService;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.SimpleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * list, mPelrefenTabHost and displaytype are static so closeOneTag can reach them without an
 * instance; onCreate overwrites them each time it runs.
 */
public class MainActivity extends TabActivity {
	
	//屏幕高度
	public String displayerHeight;
	
    // Keys to persist state in onSaveInstanceState.
    // (sessionid,sessioncustomid,accounttype,phonemodules,username,password)
	public static final String PELREFEN_APPSTATE_SESSIONID = "pelrefen_appstate_sessionid";
	/**
	 * These keys are used in pairs by onSaveInstanceState and onCreate; only the presence of the
	 * session id key decides whether all six values are restored.
	 */
	public static final String PELREFEN_APPSTATE_SESSIONCUSTOMID = "pelrefen_appstate_sessioncustomid";
	public static final String PELREFEN_APPSTATE_ACCOUNTTYPE="pelrefen_appstate_accounttype";
	public static final String PELREFEN_APPSTATE_PHONEMODULES="pelrefen_appstate_phonemodules";
	public static final String PELREFEN_APPSTATE_USERNAME="pelrefen_appstate_username";
	public static final String PELREFEN_APPSTATE_PASSWORD="pelrefen_appstate_password";
    
	/**
	 * Set by casting getApplicationContext in onCreate, so the application class must be
	 * PelrefenApp; onSaveInstanceState and the download task read session data from it.
	 */
	private PelrefenApp appstate; //全局变量对象appstate
	/**
	 * Filled by checkVersion so that this package's versionCode can be compared with the server's.
	 */
	private PackageInfo info;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.mainactivity);
        
        //appstate
        appstate=(PelrefenApp)getApplicationContext();
        
        //appstate load
    	if (savedInstanceState != null && savedInstanceState.containsKey(PELREFEN_APPSTATE_SESSIONID)) {
    		// The session values go into the shared application object before ba is constructed,
    		// because that constructor is given appstate.getSessionid().
    		appstate.setSessionid(savedInstanceState.getString(PELREFEN_APPSTATE_SESSIONID));
    		appstate.setSessioncustomid(savedInstanceState.getString(PELREFEN_APPSTATE_SESSIONCUSTOMID));
    		appstate.setAccount_type(savedInstanceState.getString(PELREFEN_APPSTATE_ACCOUNTTYPE));
    		appstate.setPhonemodules(savedInstanceState.getString(PELREFEN_APPSTATE_PHONEMODULES));
    		appstate.setUsername(savedInstanceState.getString(PELREFEN_APPSTATE_USERNAME));
    		appstate.setPassword(savedInstanceState.getString(PELREFEN_APPSTATE_PASSWORD));
    		
    		// A restored instance skips the startup version check; needCheckVersion starts as true
    		// from its field initializer, which runs before onCreate.
    		needCheckVersion=false;
    	}   
    	
    	// nm must be set before any download notification is posted or cancelled, including by
    	// onBackPressed.
    	nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	
		//ba的初始化
		ba=new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface",appstate.getSessionid(),ConstSet.base);
    	
    	// Stored in the static field so that closeOneTag can rebuild the tabs; the bottom padding
    	// is reduced by 5 pixels.
    	mPelrefenTabHost=getTabHost();
    	mPelrefenTabHost.setPadding(mPelrefenTabHost.getPaddingLeft(), mPelrefenTabHost.getPaddingTop(), mPelrefenTabHost.getPaddingRight(), mPelrefenTabHost.getPaddingBottom()-5);
    	Resources rs=getResources();
    	// list is static and outlives this activity, so it is cleared to stop a recreated activity
    	// from keeping stale TabSpecs.
    	list.clear();
    	
		Intent layout1intent = new Intent();
		//displaytype ~ 2:网格模式
		displaytype=2;
		// The only tab hosts MainAppGridActivity; displaytype was set to 2 just before, which its
		// comment calls grid mode.
		layout1intent.setClass(this, MainAppGridActivity.class);
		TabSpec layout1spec = mPelrefenTabHost.newTabSpec("layout1");
		layout1spec.setIndicator("首页",rs.getDrawable(R.drawable.icon_1_n));
		layout1spec.setContent(layout1intent);
		mPelrefenTabHost.addTab(layout1spec);
		// Every added spec is also recorded in list, because closeOneTag re-adds tabs only from
		// this list.
		list.add(layout1spec);
		
		//设置tabwidget背景效果
		mTabWidget=mPelrefenTabHost.getTabWidget();
		// The current tab gets the home_btn_bg_d background and the others home_btn_bg_n; titles
		// turn white, and title and icon heights become 30 and 20 dip converted by
		// SimpleUtils.dip2px.
		for(int i=0;i<mTabWidget.getChildCount();i++) {
			 View view =  mTabWidget.getChildAt(i); 
		     if(mPelrefenTabHost.getCurrentTab()==i) { 
		         view.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_btn_bg_d));   
		     } else {
		         view.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_btn_bg_n)); 
		     }
		     
		     TextView tv=(TextView)mTabWidget.getChildAt(i).findViewById(android.R.id.title);
		     tv.setTextColor(Color.rgb(255, 255, 255));
		     tv.getLayoutParams().height=SimpleUtils.dip2px(MainActivity.this, 30);
		     ImageView iv=(ImageView)mTabWidget.getChildAt(i).findViewById(android.R.id.icon);
		     iv.getLayoutParams().height=SimpleUtils.dip2px(MainActivity.this, 20);
		}
		
		// Tab changes refresh only the backgrounds; text colour and heights set in the setup loop
		// stay on the existing tab views.
		mPelrefenTabHost.setOnTabChangedListener(new OnTabChangeListener(){
			 @Override
		     public void onTabChanged(String tabId) {		            
		            //设置tabwidget背景效果
		            for(int i=0;i<mTabWidget.getChildCount();i++) {
		                 View view =  mTabWidget.getChildAt(i); 
		                 if(mPelrefenTabHost.getCurrentTab()==i)   
		                     view.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_btn_bg_d));    
		                 else  
		                     view.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_btn_bg_n));  
		            }
		     }
		}); 
		
		
		//checkversion
		if(needCheckVersion) {
			(new checkVersion()).execute();
		}
	
	DisplayMetrics dm=new DisplayMetrics(); 
	getWindowManager().getDefaultDisplay().getMetrics(dm); 
	
	// Multiplies the pixel height by density, so 800 px at density 1.5 gives 1200.0, stored as the
	// string "1200.0" and later passed to UpdateSoftService.
	float height= dm.heightPixels*dm.density;
	displayerHeight=String.valueOf(height);
		
	}
    	
    //数据请求处理的网络请求Handler对象
	private BAMethod ba;
    
    //修改标题 
  	@Override 
		protected void onChildTitleChanged(Activity childActivity, 
				CharSequence title) { 
    		super.onChildTitleChanged(childActivity, title); 
    	
	}
	/**----------------------activity退出的统一接口----------------------
  	 * */
     public void onBackPressed(){
   		// While a download job is running and not cancelled, Back stops it instead of asking to
   		// exit: the flag is cleared first so the read loop ends at its next check, then the task
   		// is cancelled and its notification removed.
   		if(downloadJob!=null && downloadJob.getStatus()==Status.RUNNING && !downloadJob.isCancelled()) {
   			downloading=false;
   			downloadJob.cancel(true);
   			//cancel通知
   			nm.cancel(downloadNotification_id);
   			return;
   		}
		(new AlertDialog.Builder(this)).setTitle("提示").setMessage("确定退出？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			// Confirming finishes the activity; the negative button does nothing beyond closing
			// the dialog.
			public void onClick(DialogInterface dialog, int id) {
				MainActivity.this.finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		}).show();
     }
   
    /**
     * Keeps the tab specs in the order they were added; closeOneTag removes a tab by editing this
     * list, clearing the host and re-adding the remaining specs.
     */
    public static ArrayList<TabSpec> list=new ArrayList<TabSpec> ();
	public static TabHost mPelrefenTabHost;
	/**
	 * Removes only the first spec whose tag equals tag, and breaks at once so the loop never
	 * indexes past the shortened list. If nothing matches, the tabs are still cleared and re-added
	 * unchanged. Example: with tabs layout1 and x, closeOneTag("x", ctx) leaves only layout1. The
	 * method needs mPelrefenTabHost set by onCreate.
	 */
	public static void closeOneTag(String tag,Context context) {
		int length = list.size();
    	for(int i=0;i<length;i++) {
    		TabSpec t=list.get(i);
    		if(t.getTag().equals(tag)) {
    			list.remove(t);
    			break;
    		}
    	}
    	// clearAllTabs discards the tab views, so title colour and heights are reapplied below;
    	// backgrounds are not reset here.
    	mPelrefenTabHost.clearAllTabs();
		for(TabSpec spec:list) {
			mPelrefenTabHost.addTab(spec);
		}
		
		TabWidget m=mPelrefenTabHost.getTabWidget();
		for(int i=0;i<m.getChildCount();i++) {
			 TextView tv=(TextView)m.getChildAt(i).findViewById(android.R.id.title);
		     tv.setTextColor(Color.rgb(255, 255, 255));
		     tv.getLayoutParams().height=SimpleUtils.dip2px(context, 30);
		     ImageView iv=(ImageView)m.getChildAt(i).findViewById(android.R.id.icon);
		     iv.getLayoutParams().height=SimpleUtils.dip2px(context, 20);
		}
	}

	/**
	 * Set to 2 in onCreate.
	 */
	public static int displaytype;

	/**
	 * The only dialog id that onCreateDialog builds a dialog for.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;				//进度条
	private ProgressDialog mProgressDialog;
    private TabWidget mTabWidget;
	
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// item01 selects the first tab, item03 starts UpdateSoftService the same way the update
		// prompt does, item04 finishes the activity and item05 clears the stored password. Every
		// id, known or not, returns true.
		switch (item.getItemId()) {
		case R.id.item01: {
			mPelrefenTabHost.setCurrentTab(0);
			break;
		}
		case R.id.item03: {
			//检查版本
			Intent it=new Intent(MainActivity.this,UpdateSoftService.class);
			//使用Bundle来携带数据
			Bundle myBundelForName = new Bundle();
			myBundelForName.putString("displayerHeight", displayerHeight);
			it.putExtras(myBundelForName);
			startService(it);
			break;
		}
		case R.id.item04: {
			finish();
			break;
		}
		case R.id.item05: {      //清除保存的用户名密码
			// Changes only keeppassword and pwd in the private "logininfo" preferences and leaves
			// other entries as they are; commit writes synchronously.
			SharedPreferences MyPreferences=getSharedPreferences("logininfo", MODE_PRIVATE);
			SharedPreferences.Editor editor=MyPreferences.edit();
			editor.putString("keeppassword", "false");
			editor.putString("pwd", ""); 
			editor.commit();
			Toast.makeText(this, "已清除帐号密码信息!", Toast.LENGTH_SHORT).show();

			break;
		}
		default:
			break;
		}
		return true;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_DOWNLOAD_PROGRESS returns null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:		//下载进度
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			// The cancel button stops a running job the same way Back does; the task's onCancelled
			// then removes the notification.
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(downloadJob!=null && downloadJob.getStatus()==Status.RUNNING && !downloadJob.isCancelled()) {
						downloading=false;
						downloadJob.cancel(true);
					}					
				}
			});
			mProgressDialog.show();
			dialog=mProgressDialog;
			break;

		default:
			break;
		}
		return dialog;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
     super.onConfigurationChanged(newConfig);
    }
    
    
        
    //检查版本升级
    private String serverVersionName="";
    private String updateMemo="";
    /**
     * Returns true only when the reply has no "error" key and its versionCode parses to a number
     * greater than the installed versionCode; every other path, including thrown exceptions,
     * returns false. It also sets serverVersionName and updateMemo, which the prompt in
     * onPostExecute reads. It is called from the checkVersion task's doInBackground.
     */
    public boolean checkVersion() {
    	boolean flag=false;		//无更新
    	PackageManager manager= getPackageManager();
    	
    	try {
			info=manager.getPackageInfo(getPackageName(), 0);
			//进行访问
			Map<String,Object> properties = new HashMap<String,Object>();							
			// The request map passed to ba.invoke holds moduleid, methodName, callbackRely and
			// params; params is an empty map followed by the string "android".
			properties.put("moduleid", "all");							//模块名
			properties.put("methodName", "retVersion");					//方法名
			properties.put("callbackRely", "");							//方法调用结果返回到什么对象中
			List<Object> ls = new ArrayList<Object>();
			ls.add(new HashMap<String,String>()); 
			ls.add("android");
			properties.put("params", ls);								//添加两个参数信息
			//invoke the method
			JSONObject obj = (JSONObject) ba.invoke(properties);
			//check if return "error"
			Iterator<String> it=obj.keys();
			// Any "error" key ends the check with false; its value is read and discarded.
			while(it.hasNext()) {
				String key=it.next();
				if("error".equals(key)) {			//如果返回的结果包含error
					//从obj中获取相应的error
					obj.get("error");
					
					return flag;
				}
			}
			//获取版本号
			JSONObject j=(JSONObject)obj.get("data");
			// A missing key makes getString throw JSONException, which is caught and gives false.
			// Example: installed 3 and server "4" gives true; server "3" or "" gives false. A
			// non-numeric code throws in new Integer and the generic catch returns false.
			String serverVersionCode=j.getString("versionCode");
			serverVersionName=j.getString("versionName");
			updateMemo=j.getString("memo");
			if((serverVersionCode==null||"".equals(serverVersionCode)) || info.versionCode>=new Integer(serverVersionCode)) {
				return flag;
			}else {
				return true;
			}
		} catch (NameNotFoundException e) {
		} catch (JSONException e) {
	        e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
    }
    
    /**
     * Runs checkVersion in the background and returns "1" or "0", so that onPostExecute, on the UI
     * thread, decides whether to show the prompt.
     */
    class checkVersion extends AsyncTask<String,String,String> {
    	protected String doInBackground(String... params) {
    		//检查版本更新
        	boolean ret=checkVersion();
           return ret?"1":"0";
         }

    	@Override
    	protected void onCancelled() {
    	super.onCancelled();
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	// Shows the server's memo; confirming starts UpdateSoftService with displayerHeight, and
    	// declining does nothing, leaving menu item03 for a later update.
    	if("1".equals(result)) {			//如果更新
    		(new AlertDialog.Builder(MainActivity.this)).setTitle("提示").setMessage("软件有更新，更新内容:\n"+updateMemo+"\n是否现在下载更新文件?或稍候在菜单中手动进行更新.").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//开启一个service
					Intent it=new Intent(MainActivity.this,UpdateSoftService.class);
					//使用Bundle来携带数据
					Bundle myBundelForName = new Bundle();
					myBundelForName.putString("displayerHeight", displayerHeight);
					it.putExtras(myBundelForName);
					startService(it);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			}).show();
			
    	}
    	}
    	
    	@Override
    	protected void onPreExecute() {
    	super.onPreExecute();
    	
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... values) {
    	super.onProgressUpdate(values);
    	}
    	}
    
   
    
    // ---------------------------------soft update method(start)--------------------------------------------
	protected AsyncTask downloadJob;		//downloadjob对象
	/**
	 * Set by onPostExecute to the text after "#" in a successful result.
	 */
	private String downloadfilepath="";						//下载完成后得到的安装文件路径
	/**
	 * Shared stop flag: onPreExecute sets it, the read loop checks it for each chunk, and Back,
	 * the dialog's cancel button and onCancelled clear it. onPostExecute offers installation only
	 * while it is still true.
	 */
	public boolean downloading=false;							//是否在下载
	//下载完成后的notification
	public Notification downloadNotification;
	public NotificationManager nm;
	//下载进度
	public static final int downloadNotification_id = 1 ;
    class UpdateVersionAsync extends AsyncTask<String,String,String> {
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		downloading=true;
    		// onPreExecute runs before doInBackground, so the notification and its contentView
    		// exist before the loop updates them; its PendingIntent wraps an empty Intent.
    		downloadNotification=new Notification(R.drawable.update_tip,"下载中...",System.currentTimeMillis());
    		downloadNotification.contentView=new RemoteViews(getPackageName(),R.layout.downloadnotification);
    		downloadNotification.contentView.setProgressBar(R.id.pb, 100, 0, false);
    		//显示程序信息
    		Intent notificationIntent=new Intent();
    		PendingIntent pendingIntent=PendingIntent.getActivity(MainActivity.this, 0, notificationIntent, 0);
    		downloadNotification.contentIntent=pendingIntent;
    		nm.notify(downloadNotification_id,downloadNotification);	  
    	}
    	@Override
    	protected String doInBackground(String... aurl) {
    		String returnstr="";
    		//视情况选择下载文件,pad or  phone
    		DisplayMetrics dm=new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(dm);
    		String httpUrl = "";
    		// A product of heightPixels and density below 1024 picks pelrefen.apk, otherwise
    		// gzmpcpad.apk; for example, 800 px at 1.5 gives 1200 and selects gzmpcpad.apk.
    		if(dm.heightPixels*dm.density<1024) {
    			httpUrl = ConstSet.base+"/pelrefen.apk";			//downloadurl
    		} else {
    			httpUrl = ConstSet.base+"/gzmpcpad.apk";
    		}
    		HttpGet request = new HttpGet(httpUrl);
    		// The session id is sent as the whole Cookie header value.
    		request.setHeader("Cookie", appstate.getSessionid());
    		try {
				HttpClient client=new DefaultHttpClient();
				HttpResponse response=client.execute(request);
				// Any status other than 200 returns a message with no "#", so onPostExecute offers
				// no install.
				if(response.getStatusLine().getStatusCode()==200) {
					HttpEntity entity = response.getEntity();      
					InputStream inputStream = entity.getContent();      
					long lenghtOfFile = entity.getContentLength();
					//首先创建临时目录
					File f1=new File("/sdcard/pelrefen");
					if(!f1.exists() && !f1.isDirectory()) {
						f1.mkdir();
					}
					File f=new File("/sdcard/pelrefen/apk");
		    		if(!f.exists() && !f.isDirectory()) {
		    			f.mkdir();
		    		}
		    		String filename= "/sdcard/pelrefen/apk/pelrefen.apk"; 
					OutputStream output = new FileOutputStream(filename);   
					// getContentLength returns -1 when the length is unknown; a fixed default
					// length is then used for the percentage.
					if(lenghtOfFile==-1) {
						lenghtOfFile=29696;				//如果没有持续长度，采用默认长度
					}
					byte data[] = new byte[1024];      
		            long total = 0;      
		            int count;  
		            int downloadCount = 0;
		            // downloading is tested after each read, so clearing it discards the chunk
		            // just read, ends the loop, and still closes the streams and builds the
		            // success string.
		            while ((count = inputStream.read(data)) != -1 && downloading) {      
		                total += count;          
		                // Progress is published for every chunk, but onProgressUpdate is empty, so
		                // only the notification shows progress.
		                publishProgress((""+(int)((total*100)/lenghtOfFile)));       
		                output.write(data, 0, count);         
		                // Limits notification updates: the first chunk always updates and raises
		                // downloadCount to 5, and later chunks update only while the percentage
		                // exceeds downloadCount, which then rises by another 5. Example: 3%
		                // updates (count 5), 5% does not, 7% updates (count 10).
		                if(downloadCount == 0 || (int)((total*100)/lenghtOfFile) - downloadCount>0) {
		            		downloadCount += 5;
		            		downloadNotification.contentView.setProgressBar(R.id.pb, 100, (int)((total*100)/lenghtOfFile), false);
		            		nm.notify(downloadNotification_id,downloadNotification);	  
		            	}                      
		            }      
		            output.flush();      
					output.close();      
					inputStream.close();
					// The text after "#" repeats the path so that onPostExecute can split it out.
					returnstr="更新文件已下载在以下路径:"+filename+"#"+filename;
				}else {
					returnstr="下载文件失败!";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Failures return the exception message, which normally contains no "#", so no
				// install prompt follows.
				returnstr=e.getMessage();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				returnstr=e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				returnstr=e.getMessage();
			}
    		return returnstr;
    	}
    	@Override
    	protected void onProgressUpdate(String... progress) {
    	}
    	@Override
    	protected void onCancelled() {
    		// After cancel(true) this runs instead of onPostExecute, so it clears the flag and
    		// removes the progress notification.
    		super.onCancelled();
    		downloading=false;
    		//cancel通知
			nm.cancel(downloadNotification_id);
    	}
    	@Override
    	protected void onPostExecute(String result) {
    		//cancel通知
    		nm.cancel(downloadNotification_id);
    		// False after any cancellation, so a stopped download never produces the install
    		// notification.
    		if(downloading) {			//下载未被取消时通知安装
    			downloading=false;
    			int pos=result.indexOf("#");
    			downloadfilepath="";
    			// pos > 0 requires a "#" after at least one character; failure messages stop here.
    			if(pos>0) {
    				downloadfilepath=result.substring(pos+1);
    				//通知用户点击安装
    		    	if(!"".equals(downloadfilepath)) {
    		    		// ACTION_VIEW with the package-archive type opens the installer for the
    		    		// file when the notification is tapped; FLAG_AUTO_CANCEL removes the
    		    		// notification after the tap.
    		    		Intent intent = new Intent(Intent.ACTION_VIEW);   
    		    		intent.setAction(Intent.ACTION_VIEW);        
    		    		File attachFile=new File(downloadfilepath);           
    		    		intent.setDataAndType(Uri.fromFile(attachFile), "application/vnd.android.package-archive");  
    		    		downloadNotification.tickerText="下载完成";
    		    		PendingIntent pendingIntent=PendingIntent.getActivity(MainActivity.this, 0, intent, 0);
    		    		downloadNotification.contentView.setTextViewText(R.id.down_tv, "下载完成,点击安装");
    		    		downloadNotification.flags=Notification.FLAG_AUTO_CANCEL;
    		    		downloadNotification.defaults=Notification.DEFAULT_VIBRATE;                 //默认震动
    					downloadNotification.vibrate=new long[]{0,100,200,300};            //自定义震动
    		    		downloadNotification.setLatestEventInfo(MainActivity.this, "示例公司", "下载完成,点击安装", pendingIntent);
    		    		nm.notify(downloadNotification_id,downloadNotification);	  
    		    	}
    			}
			}
    	}
    }

    @Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the six session values before calling super so that onCreate can restore them;
		// null values are saved as null.
		outState.putString(PELREFEN_APPSTATE_SESSIONID, appstate.getSessionid());
		outState.putString(PELREFEN_APPSTATE_SESSIONCUSTOMID, appstate.getSessioncustomid());
		outState.putString(PELREFEN_APPSTATE_ACCOUNTTYPE, appstate.getAccount_type());
		outState.putString(PELREFEN_APPSTATE_PHONEMODULES, appstate.getPhonemodules());
		outState.putString(PELREFEN_APPSTATE_USERNAME, appstate.getUsername());
		outState.putString(PELREFEN_APPSTATE_PASSWORD, appstate.getPassword());
		
		super.onSaveInstanceState(outState);
	}
	
	//是否需要检查更新
	public boolean needCheckVersion=true;
    // ---------------------------------soft update method(end)--------------------------------------------
}
