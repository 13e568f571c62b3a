/*
 * Runs a started, bindable Android service that downloads an update APK in the background and
 * offers it for installation. onStartCommand launches an UpdateVersionAsync task. onPreExecute
 * shows a foreground progress notification, doInBackground streams the file to app storage while
 * refreshing it, and onPostExecute stops the service and, on success, posts a notification that
 * opens the installer. The shared downloading flag blocks a second task and lets onCancelled end
 * the copy loop.
 */
package com.pelrefen.sf.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * @filename: UpdateSoftService.java
 * @description:后台下载更新包服务
 * */
public class UpdateSoftService extends Service {
	private String downloadfilepath = "";
	//当前屏幕大小
	public String displayerHeight;
	//ba接口对象
	private BAMethod ba;
	//系统消息
	public static final int downloadNotification_id = 1;
	//系统通知对象
	public Notification downloadNotification;
	//通知管理器对象
	private NotificationManager mNM;
	//下载状态标志
	public boolean downloading = false;
	//系统全局变量
	private PelrefenApp appstate;
	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		showNotification();
		appstate = (PelrefenApp) getApplicationContext();
		// The session id is read from the application object here, so it must be set before the
		// service is first created.
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", appstate.getSessionid(), ConstSet.base);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		displayerHeight = intent.getExtras().getString("displayerHeight");
		if (!downloading)// 下载中再次启动时不另开下载,以免截断已下载的文件
			new UpdateVersionAsync().execute(displayerHeight);// 执行异步任务,下载最新版本
		// Asks the system to restart a killed service with the same intent, which re-enters this
		// method and its downloading check.
		return START_REDELIVER_INTENT;
	}
	@Override
	public void onDestroy() {
		
	}

	private final IBinder mBinder = new LocalBinder();// 客户端接口获取实例
	/**
	 * getService is package-private, so only callers in this package can reach the service
	 * instance through a bind.
	 */
	public class LocalBinder extends Binder {
		// 让客户端获取服务实例
		UpdateSoftService getService() {
			return UpdateSoftService.this;
		}
	}
	// 绑定服务
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void showNotification(){
		
	}
	
	/**
	 * 异步任务下载更新文件
	 * @additional:下载组APK文件<br>
	 * 异步任务
	 * @paramer: aurl[0]<br>      
	 * */
	class UpdateVersionAsync extends AsyncTask<String, String, String> {
		/**
		 * onPreExecute 该方法用于在执行后台任务前做一些UI操作 <br>
		 * <br>
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			downloading = true;
			downloadNotification = new Notification(R.drawable.update_tip, "下载中...",System.currentTimeMillis());
			downloadNotification.contentView = new RemoteViews(
					getPackageName(), R.layout.downloadnotification);
			downloadNotification.contentView.setProgressBar(R.id.pb, 100, 0, false);///初始化通知栏进度条
			Intent notificationIntent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(
					UpdateSoftService.this, 0, notificationIntent, 0);
			downloadNotification.contentIntent = pendingIntent;
			mNM.notify(downloadNotification_id, downloadNotification);
			startForeground(downloadNotification_id, downloadNotification);
		}
		/**
		 * doInBackground 该方法用于在后台执行耗时操作 <br>
		 * @param aurl
		 * @return <br>
		 * */
		@Override
		protected String doInBackground(String... aurl) { 
			float displayheight=0;
			// aurl[0] must be null or parseable as a float; otherwise the Float constructor throws
			// NumberFormatException.
			if(aurl[0]!=null){
				displayheight = new Float(aurl[0]);
			}
			String downloadurl = ConstSet.downloadappurl + "/demoapp.apk";//下载APK的地址
			HttpGet request = new HttpGet(downloadurl);
			request.setHeader("Cookie",appstate.getSessionid());
			String filepath="";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					// getContentLength returns -1 when the server gives no length; the fixed
					// fallback below keeps the percentage math from dividing by -1.
					long lenghtOfFile = entity.getContentLength();// /文件大小
					// 存于本应用私有目录,其他应用无法在安装前替换此文件
					File file = new File(getFilesDir(), "demoapp.apk");
					filepath = file.getPath();
					OutputStream output = new FileOutputStream(file);
					if (lenghtOfFile == -1)
						lenghtOfFile = 29696;
					byte data[] = new byte[1024];
					long total = 0;
					int downloadCount = 0;
					int count;
					String strprogress = "";
					// The loop ends at end of stream or as soon as downloading is cleared, which
					// onCancelled does.
					while (((count = inputStream.read(data)) != -1) && (downloading)) {
						total += count;
						// For example, 5120 bytes read of 10240 gives 50; this is published on
						// every chunk, even when the notification is not refreshed.
						strprogress = "" + (int) ((total * 100) / lenghtOfFile);
						publishProgress(strprogress);
						output.write(data, 0, count);
						// 进度未超过已刷新次数时不刷新通知栏
						if (downloadCount != 0 && (int) ((total * 100) / lenghtOfFile) - downloadCount <= 0) continue;
						downloadCount++;
						downloadNotification.contentView.setProgressBar(R.id.pb,100, (int) ((total * 100) / lenghtOfFile),false);
						mNM.notify(downloadNotification_id,downloadNotification);
					}
					output.flush();
					output.close();
					inputStream.close();
					file.setReadable(true, false);// 安装程序需能读取
					// A successful result carries the message and the file path joined by '#';
					// onPostExecute splits on that character to find the path.
					return "更新文件已下载在以下路径:" + filepath + "#" + filepath;
				} else {
					// Any non-200 status returns a message without '#', which onPostExecute treats
					// as a failure and posts nothing.
					return "下载文件失败!";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return e.toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return e.toString();
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			} 
		}

		  @Override
	      protected void onProgressUpdate(String... progress) {  
	          
	      } 
		  @Override/** 当异步任务取消时，调用此方法。*/
		  protected void onCancelled() { 
			  super.onCancelled();
			  //取消下载
			  downloading = false;
			  //清除通知
			  mNM.cancel(downloadNotification_id);
			  //关闭服务
			  stopSelf();
		  }
		/**
		 * onPostExecute
		 * 该方法用于在后台任务完毕后做一些UI操作 <br>
		 * <br>
		 * */
		  @Override
		protected void onPostExecute(String result) {
			// The progress notification is removed and the service stopped before the result is
			// examined, so the completion notice is posted afterwards.
			mNM.cancel(downloadNotification_id);
			stopForeground(true);
			stopSelf();
			// Clearing downloading here lets a later start command launch a new task.
			if (downloading == true) {
				downloading = false;
				int pos = result.indexOf("#");
				downloadfilepath = "";
				String message = result; 
				// pos is -1 for error strings, which skips the install notice; for a success
				// result the text after '#' is the file path.
				if (pos > 0) {
					downloadfilepath = result.substring(pos+1);
					message = result.substring(0, pos);
					message = message +"\n现在安装?\n(将会退出此程序)";
					if("".equals(downloadfilepath)==false){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setAction(android.content.Intent.ACTION_VIEW);				
						File file = new File(downloadfilepath);
						intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
						downloadNotification.tickerText = "下载完成";
						PendingIntent pendingIntent = PendingIntent.getActivity(UpdateSoftService.this, 0, intent, 0);  
						downloadNotification.contentView.setTextViewText(R.id.down_tv, "下载完成,点击安装");  
						downloadNotification.flags = Notification.FLAG_AUTO_CANCEL;
						downloadNotification.defaults = Notification.DEFAULT_VIBRATE;//震动提示  
						downloadNotification.vibrate = new long[]{0, 100, 200, 300};//震动，注意使用震动需要加权限<uses-permission android:name="android.permission.VIBRATE"></uses-permission>  
						
						downloadNotification.setLatestEventInfo(UpdateSoftService.this, "示例应用", "下载完成,点击安装", pendingIntent); 
						mNM.notify(downloadNotification_id, downloadNotification);
					}
				}
			}
		}
	}
		
}
