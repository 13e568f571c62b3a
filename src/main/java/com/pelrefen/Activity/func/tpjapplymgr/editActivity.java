/*
 * Shows one application record passed in through the intent and lets the user approve or reject it
 * after editing the approval unit price, quantity and memo. Both buttons confirm first, then
 * validate the two numbers with check(), write the edited texts into row, and start a CommitTask.
 * The task sends checkByMan with row and the decision, and turns the JSON answer into a message.
 * The static current field lets that message reach whichever screen instance is showing when the
 * task ends. The shared approveresult flag decides whether closing the message also closes the
 * screen with result code 1.
 */
package com.pelrefen.Activity.func.tpjapplymgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class editActivity extends Activity {
	/**
	 * Ids passed to showDialog and built in onCreateDialog; only DIALOG_COMMIT and DIALOG_DATE
	 * have cases there, and any other id yields a null dialog.
	 */
	public static  final int DIALOG_COMMIT   = 0;
	public static  final int DIALOG_SAVETOTMP= 1;
	public static  final int DIALOG_CANCEL   = 2;
	public static  final int DIALOG_DATE     = 3;
	
    private final String PREFERENCES_NAME    = "tpjapply";
    
    private PelrefenApp appstate;
    private BAMethod ba;
    /**
     * Record read from the "row" extra; each value read for display must be a CharSequence or
     * null, or its cast throws, and the approve and reject handlers overwrite its three approval
     * entries before sending it whole.
     */
    public HashMap row;
    /**
     * The intent that started this screen, handed back with result code 1 after a successful
     * approval.
     */
    public Intent intent;
   
   //已定义控件
    private TextView TVtpjapplymanname,TVtpjpdeptname,TVtpjdeptname;
    private TextView TVtpjcustomer,TVtpjgoods,TVtpjapplydate,TVtpjcbj,TVtpjvaliddate;
    private TextView TVtpjapplyunitprice,TVtpjapplyqty,TVtpjapplymemo;
    private EditText ETtpjapprovalunitprice,ETtpjapprovalqty,ETtpjapprovalmemo;
    private Button mButton_back,mButton_agree,mButton_disagree;
    
    /**
     * Written by CommitTask from its background thread and read by the result dialog's button; it
     * stays as it was when the answer holds an error key or an exception ends the task.
     */
    private boolean approveresult = false;

    /** The screen now shown; a commit finishing after the screen was recreated reports to it. */
    static editActivity current;
    
    //对话框
    private ProgressDialog mCommitDialog;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Assigned before anything else so a CommitTask started by an earlier instance reports to
		 // this one.
		 current = this;
		 setContentView(R.layout.tpjapply_detail);
		 appstate=(PelrefenApp)getApplicationContext();
		 ba=new BAMethod("com.ebig.wf.TpjApplyUtil",appstate.getSessionid(),ConstSet.base);
		 intent=this.getIntent();
		 // The caller must put a serializable HashMap under "row"; without extras this line fails,
		 // and without the key the first row.get below fails.
		 row=(HashMap)(this.getIntent().getExtras().getSerializable("row"));
		 
		 mButton_agree=(Button)this.findViewById(R.id.tpjagree);
		 mButton_disagree=(Button)this.findViewById(R.id.tpjdisagree);
		 //适用数据所绑定表格
		 ETtpjapprovalunitprice=(EditText)this.findViewById(R.id.tpjapprovalunitprice);
		 // setText(null) leaves the field empty, so a record without this key shows a blank
		 // approval price.
		 ETtpjapprovalunitprice.setText((CharSequence)row.get("approvalunitprice"));
		 ETtpjapprovalunitprice.clearFocus();
		 ETtpjapprovalqty=(EditText)this.findViewById(R.id.tpjapprovalqty);
		 ETtpjapprovalqty.setText((CharSequence)row.get("approvalqty"));
		 ETtpjapprovalqty.clearFocus();
		 ETtpjapprovalmemo=(EditText)this.findViewById(R.id.tpjapprovalmemo);
		 ETtpjapprovalmemo.setText((CharSequence)row.get("approvalmemo"));
		 ETtpjapprovalmemo.clearFocus();
		 
		 
		 TVtpjapplydate=(TextView)this.findViewById(R.id.tpjapplydate);
		 TVtpjapplydate.setText((CharSequence)row.get("applydate"));
		 
		 TVtpjapplymanname=(TextView)this.findViewById(R.id.tpjapplymanname);
		 TVtpjapplymanname.setText((CharSequence)row.get("applymanname"));
		 TVtpjpdeptname=(TextView)this.findViewById(R.id.tpjpdeptname);
		 TVtpjpdeptname.setText((CharSequence)row.get("pdeptname"));
		 TVtpjdeptname=(TextView)this.findViewById(R.id.tpjdeptname);
		 TVtpjdeptname.setText((CharSequence)row.get("deptname"));
		 
		 TVtpjcustomer=(TextView)this.findViewById(R.id.tpjcustomer);
		 TVtpjcustomer.setText((CharSequence)row.get("customer"));
		 TVtpjgoods=(TextView)this.findViewById(R.id.tpjgoods);
		 TVtpjgoods.setText((CharSequence)row.get("goods"));
		 TVtpjcbj=(TextView)this.findViewById(R.id.tpjcbj);
		 TVtpjcbj.setText((CharSequence)row.get("costingprice"));
		 TVtpjvaliddate=(TextView)this.findViewById(R.id.tpjvaliddate);
		 TVtpjvaliddate.setText((CharSequence)row.get("validdate"));
		 
		 TVtpjapplyunitprice=(TextView)this.findViewById(R.id.tpjapplyunitprice);
		 TVtpjapplyunitprice.setText((CharSequence)row.get("applyunitprice"));
		 TVtpjapplyqty=(TextView)this.findViewById(R.id.tpjapplyqty);
		 TVtpjapplyqty.setText((CharSequence)row.get("applyqty"));
		 TVtpjapplymemo=(TextView)this.findViewById(R.id.tpjapplymemo);
		 TVtpjapplymemo.setText((CharSequence)row.get("applymemo"));
		 
		 //返回按钮监听
		 mButton_back=(Button)this.findViewById(R.id.ButtonBack);
		 mButton_back.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						editActivity.this.finish();
					}
		 });
		 //同意按钮监听
		 mButton_agree.setOnClickListener(new View.OnClickListener(){
			  public void onClick(View v){
				  AlertDialog dialog = new AlertDialog.Builder(editActivity.this)
				  .setTitle("提示")
				  .setMessage("确定同意?")
				  .setPositiveButton("确定",  new DialogInterface.OnClickListener() {
		             @Override
		             public void onClick(DialogInterface dialog, int which) {   
		            	 // Validation runs only after the user confirms; on failure check() shows
		            	 // its own warning and nothing is sent.
		            	 boolean bCheck=check();
		            	 if(bCheck){
		            		 // row is updated before the network check, so these texts stay in it
		            		 // even if no task starts or the commit fails.
		            		 row.put("approvalqty", ETtpjapprovalqty.getText().toString());
			            	 row.put("approvalunitprice", ETtpjapprovalunitprice.getText().toString());
			            	 row.put("approvalmemo", ETtpjapprovalmemo.getText().toString());
		            		 Map properties=new HashMap();
			            	 properties.put("moduleid", "FuncTpjapplymgrCard");	
			            	 properties.put("methodName", "checkByMan");
				             properties.put("callbackRely", "");
			            	 // Arguments in the order checkByMan takes them: an empty map, the
			            	 // decision (true for agree), then the updated row.
			            	 List ls=new ArrayList();
			            	 ls.add(new HashMap());
			            	 ls.add(true);
			            	 ls.add(row);
			            	 properties.put("params", ls);
				            	 // The task starts only when netCheckin returns true; otherwise
				            	 // the confirm dialog closes with nothing sent.
				            	 if(NetworkUtil.netCheckin(editActivity.this))
				            		 new CommitTask().execute(properties);
		            		 }
		             }
			     })
				 .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
					   
			             @Override  
			             public void onClick(DialogInterface dialog, int which) {  
			             } 
				 })
				 .show();
				  
			 }
		 });
		 //不同意按钮监听
		 mButton_disagree.setOnClickListener(new View.OnClickListener(){
			  public void onClick(View v){
				  AlertDialog dialog = new AlertDialog.Builder(editActivity.this)
				  .setTitle("提示")
				  .setMessage("确定不同意?")
				  .setPositiveButton("确定",  new DialogInterface.OnClickListener() {
		             @Override
		             public void onClick(DialogInterface dialog, int which) {   
		            	 boolean bCheck=check();
		            	 if(bCheck){
			            	 row.put("approvalqty", ETtpjapprovalqty.getText().toString());
			            	 row.put("approvalunitprice", ETtpjapprovalunitprice.getText().toString());
			            	 row.put("approvalmemo", ETtpjapprovalmemo.getText().toString());
		            		 Map properties=new HashMap();
			            	 properties.put("moduleid", "FuncTpjapplymgrCard");	
			            	 properties.put("methodName", "checkByMan");
				             properties.put("callbackRely", "");
			            	 List ls=new ArrayList();
			            	 ls.add(new HashMap());
			            	 // Identical to the agree request except that the decision argument is
			            	 // false.
			            	 ls.add(false);
			            	 ls.add(row);
			            	 properties.put("params", ls);
				            	 if(NetworkUtil.netCheckin(editActivity.this))
				            		 new CommitTask().execute(properties);
		            	 }
		             }
			     })
				 .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
					   
			             @Override  
			             public void onClick(DialogInterface dialog, int which) {  
			             } 
				 })
				 .show();
				  
			 }
		 });
	}

	/**
	 * matches() must cover the whole text, so only digits with an optional point and fraction
	 * ("12", "12.", "12.5") or a point followed by digits (".5") pass; signs, spaces and exponents
	 * fail.
	 */
	private static final String NUMBER = "\\d+\\.?\\d*|\\.\\d+";

	/**
	 * Returns true only when both approval fields hold positive numbers; the callers send nothing
	 * on false.
	 */
	public boolean check(){
		boolean bCheck=true;
		String aqty=ETtpjapprovalqty.getText().toString();
		String aprice=ETtpjapprovalunitprice.getText().toString();
		// Quantity is checked first and price only when quantity passes, so at most one warning
		// dialog is shown. Both must be plain numbers above zero, so "0", "-2" or "." is rejected.
		if(aqty==null||"".equals(aqty)||!aqty.matches(NUMBER)||new Double(aqty)<=0){
			bCheck=false;
			AlertDialog dialog=new AlertDialog.Builder(editActivity.this)
				.setTitle("提示")
				.setMessage("审批数量不能为空或小于等于0")
				.setPositiveButton("确定", null)
				.show();
		}else{
			if(aprice==null||"".equals(aprice)||!aprice.matches(NUMBER)||new Double(aprice)<=0){
				bCheck=false;
				AlertDialog dialog=new AlertDialog.Builder(editActivity.this)
					.setTitle("提示")
					.setMessage("审批价格不能为空或小于等于0")
					.setPositiveButton("确定", null)
					.show();
			}
		}
		return bCheck;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		int year=0,month=0,day=0;
    	switch (id) {  
                case DIALOG_COMMIT:
                	mCommitDialog = new ProgressDialog(this);
                	mCommitDialog.setMessage("正在提交数据...");
                	mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                	// Not cancelable, so the spinner stays until onPostExecute closes it.
                	mCommitDialog.setCancelable(false);
                	
                	mCommitDialog.show();
                    dialog = mCommitDialog;
                    break;
              // The picker starts on today's date taken from Calendar.
              case DIALOG_DATE:
            	  final DatePicker dstart = new DatePicker(this);  
            	  Calendar	c = Calendar.getInstance(); 
            	  year=c.get(Calendar.YEAR);
            	  month=c.get(Calendar.MONTH);
            	  day=c.get(Calendar.DAY_OF_MONTH);
            	  dstart.init(year,month,day,new DatePicker.OnDateChangedListener() {  
            	                  
            	                    public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {  
            	                        
            	                    	
            	                    }  
            	                });   
            	  LinearLayout ll = new LinearLayout(this);  
            	  ll.setOrientation(LinearLayout.VERTICAL);  
            	  ll.addView(dstart);   
            	  dialog=new AlertDialog.Builder(this)  
            	                .setTitle("请选择")  
            	                .setView(ll)  
            	                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
            	                    public void onClick(DialogInterface dialog, int whichButton) {  
            	                        StringBuilder selDate=new StringBuilder();
            	                        // Calendar and DatePicker months are zero-based, hence the
            	                        // +1: month index 2 becomes "3"; month and day are not
            	                        // zero-padded.
            	                        selDate.append(dstart.getYear()).append("-").append(dstart.getMonth() + 1).append("-").append(dstart.getDayOfMonth());                        	  
            	                        
            	                    } 
            	                }).setNegativeButton(R.string.cancel, null).create();
            	  break;
            	              
                default:
                	break;
        }  
        return dialog; 
    }
	
	 /**
	  * Finishes without setting a result, the same as the Back button.
	  */
	 @Override
	 public void onBackPressed() {
		 finish();
	 }
	 /**
	  * One checkByMan round trip: onPreExecute shows the spinner, doInBackground calls ba.invoke
	  * with the properties map off the UI thread, and onPostExecute shows the resulting text.
	  */
	 class CommitTask extends AsyncTask<Map, String, String> {
		    
            @Override  
            protected String doInBackground(Map... params)
            {
            	String result="";
                try
                {
                	// Only the first map passed to execute is used.
                	JSONObject resultObject = (JSONObject)ba.invoke(params[0]);
                	// When the answer has an "error" key, that value's text becomes the message,
                	// and approveresult and the success flag are left untouched.
                	for (Iterator iter = resultObject.keys(); iter.hasNext(); ) {
                		String key = (String) iter.next();
                		if ("error".equals(key)) {
                			Object obj = resultObject.get("error");
                			result = obj.toString();
                			return result;
                		}
                	}//for循环结束
                	// Without an error key, the answer must hold a "data" object with a "success"
                	// entry, or the JSON call throws and the catch turns its message into the
                	// result; getString also turns a boolean true into "true".
                	String success = ((JSONObject)resultObject.get("data")).getString("success");
                	if ("true".equals(success)) {
                		result = "审批成功!";
                		approveresult = true;
                	} else {                		
                		result = "审批失败!";
                		approveresult = false;
                	}
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                	// approveresult is left unchanged here, and the exception's message becomes
                	// the dialog text.
                	result = ex.getMessage();
                }
                
            	return result;
            }
           
            @Override  
            protected void onPostExecute(String result) {
            	super.onPostExecute(result);
            	// DIALOG_COMMIT is the spinner shown in onPreExecute; it must be dismissed
            	// before the result dialog appears. A screen recreated meanwhile (e.g. turned) shows
            	// the spinner again, which removeDialog closes.
            	BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
            	// Built on current rather than on the instance that started the task, so the
            	// message appears on the screen now shown even if that instance was recreated.
            	AlertDialog dialog = new AlertDialog.Builder(current)
							  .setTitle("提示")
							  .setMessage(result)
							  .setPositiveButton("确定",  new DialogInterface.OnClickListener() {
									             
									             public void onClick(DialogInterface dialog, int which) {  
									                 // Only an approved result closes the screen, handing
									                 // the starting intent back with result code 1; after
									                 // a failure the user stays on the screen and may
									                 // edit and retry.
									                 if(approveresult){
									            		current.setResult(1,intent);
										                current.finish();
									                }
									             }
										 })
				  .show();
            }  
	 
        @Override  
        protected void onPreExecute() {  
            //任务启动，可以在这里显示一个对话框，这里简单处理
        	super.onPreExecute();
        	// The spinner is created in onCreateDialog under the same id that onPostExecute
        	// closes.
        	editActivity.this.showDialog(DIALOG_COMMIT);
        }  
  
        @Override  
        protected void onProgressUpdate(String... values) {  
            //更新进度  
            super.onProgressUpdate(values);
        }     
     }

}
