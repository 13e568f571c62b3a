/*
 * Shows one record from the approval list as read-only text and sends the user's agree or disagree
 * decision to the server. onCreate fills the text views from the inherited row map and sets up ba.
 * Each decision button asks for confirmation, builds a request map and, when
 * NetworkUtil.netCheckin passes, hands that map to CommitTask. CommitTask shows the DIALOG_COMMIT
 * spinner, runs doSave off the main thread, then closes the spinner and shows the returned text on
 * the screen held in current. The static current lets a commit that outlives a screen recreation
 * report to the new screen.
 */
package com.pelrefen.Activity.func.customapprove;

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

public class editActivity extends BaseEditActivity{

	
	/**
	 * Written by doSave on the worker thread and read when OK is pressed in the result dialog. It
	 * becomes true only when the parsed reply has data.success equal to "true"; an error reply or
	 * an exception leaves it unchanged.
	 */
	public boolean approveresult;

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static editActivity current;
	
    /**
     * The intent that started this screen, passed back with result code 1 after a successful
     * approval.
     */
    public Intent intent;

    public TextView mTV_customassid;
    
    public TextView mTV_customername;
    
    public TextView mTV_cname2;
    
    public TextView mTV_cname6;
    
    public TextView mTV_inputman;
    
    public TextView mTV_saler;
    
    public TextView mTV_finishflag;
    
    public TextView mTV_nextstep;
    
    private Button mButton_agree;
    
    private Button mButton_disagree;
    
    private Button mButton_back;
    
    public TextView mTV_addedflag;
    
    public TextView mTV_credate;
    
    public TextView mTV_asstype;
    
    public TextView mTV_assid;
    
    public TextView mTV_stageid;
    
    /**
     * Built by onCreateDialog when the DIALOG_COMMIT id is shown for the first time.
     */
    public ProgressDialog mCommitDialog;

    /**
     * Links showDialog, onCreateDialog and closeDialog to the same dialog; any other id falls
     * through to super.onCreateDialog.
     */
    public static final int DIALOG_COMMIT = 2;


    /**
     * Sends the request map through ba and turns the JSON reply into the text for the result
     * dialog. For example, {"error":"x"} returns "x" without touching approveresult.
     * {"data":{"success":"true"}} sets approveresult true and returns the success text. Any other
     * success value, such as "false", sets it false and returns the failure text. A missing data
     * object or success key throws, and the exception's message is returned instead. Called only
     * from CommitTask's background thread.
     */
    @Override
    public String doSave(Map m) {

        String errormsg = null;

        try {
            JSONObject json = (JSONObject)ba.invoke(m);
            Iterator<String> iterator = json.keys();
            String key;
            // an "error" key anywhere in the response takes precedence over the data
            while(iterator.hasNext()){
                key = iterator.next();
                if("error".equals(key)) {
                    errormsg = json.get(key).toString();
                    return errormsg;
                }
            }
            // A missing "data" key throws JSONException, and a non-object value throws
            // ClassCastException; the catch below turns either into the returned message.
            JSONObject data = (JSONObject)json.get("data");
            String result = data.getString("success");
            if ("true".equals(result))
            {
                this.approveresult= true;
                errormsg="审批成功!";
            }
                    
            else {
                this.approveresult= false;
                errormsg="审批失败!";
            }
        } catch (Exception e) {
            e.printStackTrace();
            errormsg=e.getMessage();
        }


        return errormsg;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before anything else, so that a CommitTask started by an earlier instance of this
        // screen closes its spinner and shows its result here.
        current = this;

        setContentView(R.layout.customapprove_editview);


        intent = this.getIntent();
         
        
        // The cast requires PelrefenApp to be the application class; anything else fails here.
        appstate = (PelrefenApp) this.getApplicationContext();
        //重置当前的ba工作方法
		ba = new BAMethod("com.ebig.wf.FirstManagerApproveUtil",appstate.getSessionid(), ConstSet.base);

        mTV_customassid = (TextView) findViewById(R.id.TV_customassid);
        // Each row value is cast straight to CharSequence, so every key used here must hold a
        // String, another CharSequence or null; a number would throw ClassCastException and stop
        // onCreate.
        mTV_customassid.setText((CharSequence) row.get("customassid"));

        mTV_customername = (TextView) findViewById(R.id.TV_customername);
        mTV_customername.setText((CharSequence) row.get("customername"));

        mTV_cname2 = (TextView) findViewById(R.id.TV_cname2);
        mTV_cname2.setText((CharSequence) row.get("cname2"));

        mTV_cname6 = (TextView) findViewById(R.id.TV_cname6);
        mTV_cname6.setText((CharSequence) row.get("cname6"));

        mTV_inputman = (TextView) findViewById(R.id.TV_inputman);
        mTV_inputman.setText((CharSequence) row.get("inputman"));

        mTV_saler = (TextView) findViewById(R.id.TV_saler);
        mTV_saler.setText((CharSequence) row.get("saler"));

        mTV_finishflag = (TextView) findViewById(R.id.TV_finishflag);
        mTV_finishflag.setText((CharSequence) row.get("finishflag"));

        mTV_nextstep = (TextView) findViewById(R.id.TV_nextstep);
        mTV_nextstep.setText((CharSequence) row.get("nextstep"));
        
        mTV_addedflag = (TextView) findViewById(R.id.TV_addedflag);
        mTV_addedflag.setText((CharSequence) row.get("addedflag"));
        
        mTV_credate = (TextView) findViewById(R.id.TV_credate);
        mTV_credate.setText((CharSequence) row.get("credate"));
        
        mTV_asstype = (TextView) findViewById(R.id.TV_asstype);
        mTV_asstype.setText((CharSequence) row.get("asstype"));
        
        mTV_assid = (TextView) findViewById(R.id.TV_assid);
        mTV_assid.setText((CharSequence) row.get("assid"));
        
        mTV_stageid = (TextView) findViewById(R.id.TV_stageid);        
        mTV_stageid.setText((CharSequence) row.get("stageid"));        
        
        
        mButton_agree=(Button) findViewById(R.id.agree);
        
        mButton_disagree=(Button) findViewById(R.id.disagree);
        
        
        mButton_back=(Button) findViewById(R.id.ButtonBack);


        // Back finishes without calling setResult, so the caller receives the default canceled
        // result.
        mButton_back.setOnClickListener(new Button.OnClickListener() {
   		 	@Override
			public void onClick(View v) {
            	editActivity.this.finish();
			}
   	    });
        
        
        mButton_agree.setOnClickListener(new Button.OnClickListener() {
      		 	@Override
			public void onClick(View v) {

        			new AlertDialog.Builder(editActivity.this)
        			.setTitle("提示")
        			.setMessage("确定同意?")
        			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {


   							// Request map for the checkByMan call. Its params entry is a
   							// positional list, so order matters: an empty map, the decision flag,
   							// the displayed row, then "DwCustomerass".
   							Map properties = new HashMap();
   							
   							
   							properties.put("moduleid", "FuncCustomapprove");
   							properties.put("methodName", "checkByMan");
   							properties.put("callbackRely","");
   	   						
   	   					
   	   						List ls = new ArrayList();              

   		        			 Map map = new HashMap();
   		        			 ls.add(map);
  		        			 // true marks agreement; the disagree handler builds the same list
  		        			 // with false at this position.
  		        			 ls.add(true);		        			 	        			 
   		        			 ls.add(row);
   		        			 ls.add("DwCustomerass");
   		        			 
   		        			 
   		        			 
   		        			properties.put("params", ls);		        			 				

                            // If the check fails, no task is started and nothing is sent, while
                            // the confirmation dialog has already closed.
                            if (NetworkUtil.netCheckin(editActivity.this)) {
        					    new CommitTask().execute(properties);
                            }
          					
                     }
        			})
        			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                     }
                    }).show();
			}
      	    });
        
        mButton_disagree.setOnClickListener(new Button.OnClickListener() {
     		 	@Override
			public void onClick(View v) {

       			new AlertDialog.Builder(editActivity.this)
       			.setTitle("提示")
       			.setMessage("确定不同意?")
       			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {


  							// Same request as the agree handler; only the boolean at index 1
  							// differs.
  							Map properties = new HashMap();
  							
  							
  							properties.put("moduleid", "FuncCustomapprove");
  							properties.put("methodName", "checkByMan");
  							properties.put("callbackRely","");
  	   						
  	   					
  	   						List ls = new ArrayList();              

  		        			 Map map = new HashMap();
  		        			 ls.add(map);
 		        			 ls.add(false);		        			 	        			 
  		        			 ls.add(row);
  		        			 ls.add("DwCustomerass");
  		        			 
  		        			 
  		        			 
  		        			properties.put("params", ls);		        			 				

                            if (NetworkUtil.netCheckin(editActivity.this)) {
       					    new CommitTask().execute(properties);
                            }
         					
                    }
       			})
       			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                   }).show();
			}
     	    });



    }

    /**
     * Runs one commit in three steps: onPreExecute shows the spinner on the main thread,
     * doInBackground calls doSave in the background, and onPostExecute reports on the main thread.
     * As an inner class it stays bound to the instance that started it, so doSave, approveresult
     * and intent belong to that instance even after current has changed.
     */
    class CommitTask extends AsyncTask<Map, String, String>
    {

        @Override
        protected String doInBackground(Map... params) {
            return doSave(params[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Must use the same id as showDialog in onPreExecute. A screen recreated meanwhile
            // (e.g. turned) shows the spinner again, which removeDialog closes.
            BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
            
            // Built on current rather than editActivity.this, so it appears on the screen that is
            // now shown.
            new AlertDialog.Builder(current)
            .setTitle("提示")
            .setMessage(result)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialogInterface, int i) {
                 // After OK, a successful approval returns result code 1 from current and closes
                 // it. A failure leaves the screen open so the user can try again.
                 if(approveresult) {
                	 current.setResult(1,intent);
                     current.finish();
                 }
             }
            }).show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the starting instance; the first call for this id builds the dialog through
            // onCreateDialog.
            showDialog(DIALOG_COMMIT);

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch(id){

            case DIALOG_COMMIT:
                // Replaced with a new ProgressDialog each time the dialog is built.
                mCommitDialog = new ProgressDialog(this);
                mCommitDialog.setMessage("正在提交数据...");
                mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Back cannot dismiss it; only closeDialog in onPostExecute closes it.
                mCommitDialog.setCancelable(false);
                mCommitDialog.show();
                return mCommitDialog;
            default:
                return super.onCreateDialog(id);
        }
    }






}
