/*
 * Shows one office document record in a detail screen, downloads its PDF for an outside viewer, or
 * sends a feedback call to the server. Field values come from the row map held by the base screen.
 * The disagree button hands a request map to CommitTask, which runs doSave off the main thread.
 * The read button runs DownloadPdfAsync after a network check and a storage check. Both tasks pass
 * to the next instance across a configuration change through onRetainNonConfigurationInstance and
 * are rebound in onCreate, and each task's activity field picks the screen that gets its dialog
 * and result.
 */
package com.pelrefen.Activity.func.officedocumentqry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.Activity.BaseEditActivity;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class editActivity extends BaseEditActivity {
   private Button mButton_agree,mButton_disagree,mButton_back,mButton_read;
   /**
    * Set to true by doSave only after a reply with no "error" key; CommitTask reads it to decide
    * whether to set result code 1.
    */
   public boolean approveresult;
   /**
    * Path cut from the download result after '#'; while it is empty, the alert's OK button opens
    * nothing.
    */
   private String downloadfilepath = "";
   public Intent intent;
   public TextView mTV_fwcompany;
   public TextView mTV_referencenumber;
   public TextView mTV_summary;
   public TextView mTV_pdfpath;
   public TextView mTV_readdate;
   public TextView mTV_readflag;
   public TextView mTV_oddocid;
   
   public ProgressDialog mCommitDialog;
   public static final int DIALOG_COMMIT = 2;
   public ProgressDialog mProgressDialog;
   public static final int DIALOG_DOWNLOAD_PROGRESS = 10;
   /**
    * Kept as a raw AsyncTask so it can sit in the retained array; onCreate casts it back to
    * DownloadPdfAsync, and the download dialog's cancel button checks its status.
    */
   public AsyncTask  downloadJob;
   private CommitTask mCommitTask;// with downloadJob, handed to the screen recreated while they run

	@Override
	public String doSave(Map p){
        try {
        	
        	// The server reply is read as a JSON object whose keys are scanned for "error" before
        	// anything else is trusted.
        	JSONObject rs = (JSONObject)ba.invoke(p);
            Iterator iterator = rs.keys();
            String data = "";

            while(iterator.hasNext()){
                data = (String)iterator.next();
                // When the reply has an "error" key, its value as text becomes the result and
                // approveresult stays false.
                if("error".equals(data)) {
                    Object datav2=rs.get(data);

                  //获得错误信息
                    data = datav2.toString();
                       return data;

                } 
            }
            rs = (JSONObject) rs.get("data");
            // Reached only when no key is "error", so success requires a reply with a "data"
            // entry; a missing one throws into the catch below.
            approveresult = true;
            return "审批成功!";
      } catch (Exception e) {
         e.printStackTrace();
         String msgStr = e.getMessage();
         return msgStr;
      }

  }
 
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      
      super.onCreate(savedInstanceState);
      // Holds the array built by onRetainNonConfigurationInstance, with the commit task at index 0
      // and the download task at index 1, or null on a fresh start.
      AsyncTask[] tasks = (AsyncTask[]) getLastNonConfigurationInstance();
      if (tasks != null) {
         mCommitTask = (CommitTask) tasks[0];
         downloadJob = tasks[1];
         // Repointing the running tasks here makes their later dialog removal, progress and finish
         // act on this new screen instead of the destroyed one.
         if (mCommitTask != null) mCommitTask.activity = this;
         if (downloadJob != null) ((DownloadPdfAsync) downloadJob).activity = this;
      }
      this.setContentView(R.layout.officedocumentqry_editview);
      intent = getIntent();
      appstate = (PelrefenApp)getApplicationContext();
      // The session id from the application object goes with each call, so ba is only usable after
      // appstate is set.
      ba=new BAMethod("com.ebig.ba.OfficeBA",appstate.getSessionid(),ConstSet.base);


     
       mTV_fwcompany=(TextView)findViewById(R.id.TV_fwcompany);
       mTV_referencenumber=(TextView)findViewById(R.id.TV_referencenumber);
       mTV_summary=(TextView)findViewById(R.id.TV_summary);
       mTV_pdfpath=(TextView)findViewById(R.id.TV_pdfpath);
       mTV_readdate=(TextView)findViewById(R.id.TV_readdate);
       mTV_readflag=(TextView)findViewById(R.id.TV_readflag);
       mTV_oddocid=(TextView)findViewById(R.id.TV_oddocid);


       // Each row value must be a CharSequence or null, or the cast throws while the screen is
       // being built.
       mTV_fwcompany.setText((CharSequence)row.get("fwcompany"));
       mTV_referencenumber.setText((CharSequence)row.get("referencenumber"));
       mTV_summary.setText((CharSequence)row.get("summary"));
       mTV_pdfpath.setText((CharSequence)row.get("pdfpath"));
       mTV_readdate.setText((CharSequence)row.get("readdate"));
       mTV_readflag.setText((CharSequence)row.get("readflag"));
       mTV_oddocid.setText((CharSequence)row.get("oddocid"));
       

       
       mButton_agree=(Button)findViewById(R.id.agree);
       mButton_disagree=(Button)findViewById(R.id.disagree);
       mButton_back=(Button)findViewById(R.id.ButtonBack);
       mButton_read =(Button)findViewById(R.id.button_read);
       mButton_read.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				 String pdfpath=(String)row.get("pdfpath");
				 String docid=(String)row.get("oddocid");
				 
				 // With no pdfpath in the row the button does nothing; otherwise the download
				 // starts only when both the network check and the folder check pass.
				 if(pdfpath!=null){		
					if(!NetworkUtil.netCheckin(editActivity.this)) return;
					if(!beforeDownload())return;
					
					// Passes the full file URL, the document id and a module id; the request
					// itself is built from the second and third values.
					downloadJob = new DownloadPdfAsync().execute(ConstSet.base+pdfpath,docid,"FuncOfficedocumentqryDownLoad");
			 
				}
		       }
		   });
       
     
       mButton_back.setOnClickListener(new View.OnClickListener()
           {
               public void onClick(View v)
               {
               	finish();
               }
           });
      
       mButton_agree.setOnClickListener(new View.OnClickListener()
           {
               public void onClick(View v)
               {
               	// Agree only closes the screen: no server call is made and no result is set.
               	finish();
           
               }
           });
        
       mButton_disagree.setOnClickListener(new View.OnClickListener()
           {
               public void onClick(View v)
               {
              	 
       	   		 // Request map for ba.invoke: module id and method name pick the server call, and
       	   		 // "params" carries the list built below.
       	   		 Map p =new HashMap ();
       			 p.put("moduleid", "FuncOfficedocumentqryNorQuery");
       			 p.put("methodName", "doFeedback");
       			 p.put("callbackRely", "");
       			 List ls =new ArrayList();
       			 // 首行用于式存储编辑的控件的key-value值
       			 Map params=new HashMap();
       			 // Index 0 is the map of edited field values, which stays empty here; index 1 is
       			 // the record's oddtlid used to select the record on the server.
       			 ls.add(params);
       			
       			 
       			 //其他各行存储要持久化的记录集的标识值[通常用于在数据库更新时确立where条件]，及记录集名
       			 ls.add((String)row.get("oddtlid"));

       			 p.put("params", ls);
       			 // With no network the task is not started, so mCommitTask keeps its earlier
       			 // value.
       			 if(NetworkUtil.netCheckin(editActivity.this))
       					 mCommitTask = (CommitTask) new CommitTask().execute(p);
       	
              	   
               }
           });
         	

   }
	
   @Override
   public Object onRetainNonConfigurationInstance() {
       // The order must match the indexes read in onCreate; either slot may be null when that task
       // was never started.
       return new AsyncTask[] { mCommitTask, downloadJob };
   }

	class CommitTask extends AsyncTask<Map, String,String > {
		editActivity activity = editActivity.this;// the screen showing the task, the new one after a recreation
        @Override
        protected String doInBackground(Map ... params) {

         // Runs doSave on the outer screen, so approveresult is set there, which is also the
         // instance onPostExecute reads it from.
         return doSave(params[0]);
     
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog, result and closing go to the screen showing the task now (a recreated one
            // takes the dialog over); removeDialog does not throw where it holds no such dialog.
            activity.removeDialog(DIALOG_COMMIT);
            // Result code 1 tells the calling screen the call succeeded; on failure the screen
            // still closes, with no result set.
            if(approveresult){
         	   activity.setResult(1,activity.intent);
         	  
         	}
           activity.finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the screen that started the task; after a recreation the new screen takes
            // the dialog over through its retained id.
            editActivity.this.showDialog(DIALOG_COMMIT);
        }

        @Override
        protected void onProgressUpdate(String ... values) {
            super.onProgressUpdate(values);
        }

    }

   @Override
   protected Dialog onCreateDialog(int id) 
   {
	   switch(id)
       {
       	case DIALOG_COMMIT:
       		mCommitDialog = new ProgressDialog(this);
       		mCommitDialog.setMessage("请稍候,关闭中...");
       		mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
       		// Cancelling this spinner only hides it; the commit task keeps running and still
       		// closes the screen when it ends.
       		mCommitDialog.setCancelable(true);
       		mCommitDialog.show();
       		return  mCommitDialog;
       	case DIALOG_DOWNLOAD_PROGRESS:
       		mProgressDialog = new ProgressDialog(this);
       		mProgressDialog.setMessage("下载文件...");
       		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
       		mProgressDialog.setCancelable(true);
       		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,"取消下载",
       				new DialogInterface.OnClickListener()
       				{
						public void onClick(
								DialogInterface dialog, int which) {
							// The task is cancelled only while it is running and not yet
							// cancelled; cancel(true) also interrupts the background thread.
							if(null!=downloadJob
		        					&& AsyncTask.Status.RUNNING==downloadJob.getStatus()
		        					&&!downloadJob.isCancelled()) downloadJob.cancel(true);
						}
       			
       				});
       		mProgressDialog.show();
       		return  mProgressDialog;

       	default:
       		return super.onCreateDialog(id);

       }

   }
   
   public void onConfigurationChanged(Configuration config)
   {
       super.onConfigurationChanged(config);
       if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
       {
       


       }
       else
       {
           int i=this.getResources().getConfiguration().orientation;
       }
   }
   
   class DownloadPdfAsync extends AsyncTask<String, String, String>{
       editActivity activity = editActivity.this;// the screen showing the task, the new one after a recreation
	   
      
       @Override
       protected void onPreExecute() {
           super.onPreExecute();
         
           editActivity.this.showDialog(DIALOG_DOWNLOAD_PROGRESS);
       }
       protected String doInBackground(String... aurl) {
           int count;
         
           String filepath;
           String servletname = "";
          
           servletname = "/downloaddocumentpdfservlet";
           filepath = aurl[0];
           int pos = filepath.lastIndexOf("/");
           
           // The servlet receives the document id and module id as query values, for example
           // oddocid=12 with downloadmoduleid=FuncOfficedocumentqryDownLoad.
           HttpGet request=new HttpGet(ConstSet.base+"/"+servletname+"?oddocid="+aurl[1]+"&downloadmoduleid="+aurl[2]);
           // The session id goes in the Cookie header so the servlet sees the logged-in session.
           request.setHeader("Cookie", appstate.getSessionid());
           String mesg;
           try {
         
           	HttpClient httpClient = new DefaultHttpClient();
           	HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
           	// Only status 200 writes a file; any other status returns the plain failure text,
           	// which has no '#', so no file will be offered.
           	if(statusCode==200){
	                HttpEntity  entity= response.getEntity();
          	
                   InputStream text=entity.getContent();
                     long lenghtOfFile = entity.getContentLength();
                     int  downloadCount=0;
                    
                        long total=0;
                       
                          SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                          Calendar c = Calendar.getInstance();
         		          // Created with mkdir, so this works only when /sdcard itself exists.
         		          File f = new File("/sdcard/pelrefen");
     		              if (!f.exists() && !f.isDirectory()) {
  	                          f.mkdir();
  	                     }
     		              // The name carries the time to the second, so each download gets its own
     		              // file in the folder.
     		              String filename= "/sdcard/pelrefen/doc"+ sdf.format(c.getTime())+".pdf";
                      OutputStream output = new FileOutputStream(filename);
                   
                      // 未知长度时按估计值计算进度
                      if(lenghtOfFile==-1) lenghtOfFile=29*1024;
                      byte data[] = new byte[1024];
                      while ((count = text.read(data)) != -1) {
                          total += count;
                          // The first chunk always publishes; after that a percent is sent while
                          // it exceeds the publish count, e.g. a 10240-byte body read in 1024-byte
                          // chunks sends 10, then 20 because 20 minus 1 is above 0, and so on.
                          if(downloadCount==0||(int)(total * 100 / lenghtOfFile)-downloadCount>0){
                             downloadCount++;

                              publishProgress(""+(int) (total * 100 / lenghtOfFile));
                          }
                       
                          output.write(data, 0, count);
                      }
                     
                      output.flush();
                      output.close();
                      text.close();
                     

                      // The text before '#' is the message for the user and the path after it is
                      // what onPostExecute stores for opening.
                      mesg="文件已下载在以下路径:"+filename+"#"+filename;
                                              
                      return  mesg;
                }
            else
                 { mesg="下载文件失败!";
                 	
                 	
	              	return mesg;
                 }
           
         } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            String msgStr = e.getMessage();
 			return msgStr;
         }catch (ClientProtocolException e) {
             
 	         e.printStackTrace();
 	        String msgStr = e.getMessage();
			 return msgStr;
         }catch (IOException e) {
 		       e.printStackTrace();
 		       // toString is used here so the returned text always names the exception class, even
 		       // when the message is null.
 		       String msgStr = e.toString();
			   return msgStr;
        } 
          

     }
       
       protected void onProgressUpdate(String... progress) {
           Log.d("ANDRO_ASYNC", progress[0]);
           // The percent arrives as text and is parsed back to an int for the horizontal bar on
           // the screen now showing the task.
           activity.mProgressDialog.setProgress(Integer.parseInt(progress[0]));
      }
      
       @Override
       protected void onPostExecute( String result) {
           // dismiss the dialog after the file was downloaded; everything goes to the screen showing
           // the task now (a recreated one takes the dialog over), and removeDialog does not throw
           // where that screen holds no such dialog
           activity.removeDialog(DIALOG_DOWNLOAD_PROGRESS);
           String msg= result;
           // A '#' past the first character marks a successful download; the path is reset first
           // so an earlier file is never reopened after a failure.
           int pos=msg.indexOf("#");
           activity.downloadfilepath="";
           if(pos>0){
        	    activity.downloadfilepath=msg.substring(pos+1);
        	   	msg=msg.substring(0,pos);
        	    msg=msg+"\n打开文件?\n(需要先安装阅读pdf文件的软件)";
           }
            // The alert is built on the current screen so it appears even after a recreation
            // during the download.
            new AlertDialog.Builder(activity).setTitle("提示").setMessage(msg)   

            .setPositiveButton("确定",   
            new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialog, int whichButton) {
            	 // Only a stored path opens a viewer; after a failure OK just closes the alert.
            	 if(!"".equals(activity.downloadfilepath)){
                	Intent openPDFIntent = new Intent(Intent.ACTION_VIEW);
            		openPDFIntent.setAction(Intent.ACTION_VIEW);
            		File attachFile = new File(activity.downloadfilepath);
            		// 文件的MIME类型
            		String type = "application/pdf";
          
            		// 设置intent的data和Type属性。
            		openPDFIntent.setDataAndType(Uri.fromFile(attachFile), type);
            		// 跳转
            		try {
            			// The file Uri and the PDF MIME type let the system pick an installed
            			// viewer; when none is found the toast below replaces the crash.
            			activity.startActivity(openPDFIntent);
            		} catch (ActivityNotFoundException e) {
            			Toast.makeText(activity, "没有找到阅读PDF文件的软件", Toast.LENGTH_SHORT).show();
            		}
                  }
            }   
            })   
            .setNegativeButton("取消",   
            new DialogInterface.OnClickListener() {   
            // Cancel leaves the file on the card and only closes the alert.
            public void onClick(DialogInterface dialog, int whichButton) {   
                
            }   
            })   
            .show();   
          
       }
   }
   
   //增加一个临时保存附件的文件夹
	 private boolean checkFilePath() {
		    // Folders are made one level at a time with mkdir, so the document folder can exist
		    // only after its parent does.
		    File f = new File("/sdcard/pelrefen");
	        if (!f.exists() && !f.isDirectory()) {
	            f.mkdir();
	        }
	 		f = new File("/sdcard/pelrefen/document");
		    if (!f.exists() && !f.isDirectory()) {
		          f.mkdir();
		    }
		    // The check passes only when the document subfolder exists, even though downloads are
		    // written to its parent.
		    return f.exists();
	
	 }
	 
	 /**
	  * Guards the read button: on a false result the user sees a no-storage toast and no download
	  * task is started.
	  */
	 public boolean beforeDownload(){
			
			boolean result=false;
		   if(!checkFilePath()) {
		    		Toast.makeText( editActivity.this, "没有sdcard存储卡", Toast.LENGTH_SHORT).show();
		        	result =false;
		    }else {
		        result =true;
		     }
		     return result; 
		 }
	 

}
