/*
 * Shows one credit-change request, lets the approver edit the new credit and credit days, and
 * sends both the edited values and the decision to the server. After confirmation and a passing
 * NetworkUtil.netCheckin, each decision button starts CommitSaveTask with a doUpdateDbname
 * request. It then starts CommitTask with a checkByMan request for agree or a stopByMan request
 * for disagree. The two tasks share state through saveerror: CommitSaveTask records an update
 * failure there, and CommitTask returns that text instead of calling doSave. Only CommitTask shows
 * the DIALOG_COMMIT spinner and the result dialog, on the screen held in the static current.
 */
package com.pelrefen.Activity.func.customcreditass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

	 
    public TextView mTV_bmsccassid;	
    
    public TextView mTV_pinstanceid;
    
    public TextView mTV_filtertitle;

    public TextView mTV_ccasstype;
    
    public TextView mTV_customopcode;
    
    public TextView mTV_customname;
    
    public TextView mTV_credit;
    
    public TextView mTV_creditdays;
    
    public TextView mTV_applycredit;
    
    public TextView mTV_applycreditdays;
    
    public TextView mTV_memo;

    public TextView mTV_sjzzqkts;
    
    public TextView mTV_mrzzqkts;
    
    public TextView mTV_dqysk;
    
    public TextView mTV_zjhlje;
    
    public TextView mTV_zjhlrq;
    
    public TextView mTV_inputmanid;
    
    public TextView mTV_inputmanname;
    
    public TextView mTV_inputdate;
    
    public TextView mTV_custommemo;
	
    /**
     * Starts with the row's applycredit value. Its text is sent unchecked as newcredit in the
     * update request, even when empty.
     */
    public EditText mET_newcredit;

    /**
     * Starts with the row's applycreditdays value and is sent as newcreditdays, just like the
     * credit field.
     */
    public EditText mET_newcreditdays;
    

    
    private Button mButton_agree;
    
    private Button mButton_disagree;
    
    private Button mButton_back;

	/**
	 * Set true by doSave for any reply without an "error" key. An error reply, an exception or a
	 * failed update leaves it unchanged. It is read when OK is pressed in CommitTask's result
	 * dialog.
	 */
	public boolean approveresult;

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static editActivity current;

	/**
	 * The message of a failed credit update, set by CommitSaveTask before the decision is sent;
	 * null when the update went through.
	 */
	public String saveerror;
    
    /**
     * The starting intent, returned with result code 1 after a successful decision.
     */
    public Intent intent;

    public ProgressDialog mCommitDialog;

    /**
     * Links CommitTask's showDialog, onCreateDialog and closeDialog to the same dialog.
     */
    public static final int DIALOG_COMMIT = 2;


    /**
     * Sends the decision request through ba and returns the text for the result dialog. Here the
     * absence of an "error" key counts as success, with no data.success check. For example,
     * {"error":"x"} returns "x", while {} or any other object without that key sets approveresult
     * true and returns the success text. Exceptions from invoke or from the JSONObject cast return
     * their message. Only CommitTask calls this, and only while saveerror is null.
     */
    @Override
    public String doSave(Map m) {

        String errormsg = null;

        try {
            JSONObject json = (JSONObject)ba.invoke(m);
            Iterator<String> iterator = json.keys();
            String key;
            while(iterator.hasNext()){
                key = iterator.next();
                if("error".equals(key)) {
                    errormsg = json.get(key).toString();
                    return errormsg;
                }
            }
            this.approveresult= true;
            errormsg="审批成功!";
            

            
        } catch (Exception e) {
            e.printStackTrace();
            errormsg=e.getMessage();
        }


        return errormsg;
        
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set first, so that tasks started by an earlier instance of this screen report their
        // result here.
        current = this;

        setContentView(R.layout.customcreditass_editview);


        intent = this.getIntent();
        
        // The cast requires PelrefenApp as the application class.
        appstate = (PelrefenApp) this.getApplicationContext();
        //重置当前的ba工作方法
		ba = new BAMethod("com.ebig.wf.CustomCreditUtil",appstate.getSessionid(), ConstSet.base);
		
		
        //绑定控件，并设置数据
		
        mTV_bmsccassid=(TextView) findViewById(R.id.TV_bmsccassid);
        // Row values are cast straight to CharSequence, so each key must hold a String, another
        // CharSequence or null; any other type throws ClassCastException in onCreate.
        mTV_bmsccassid.setText((CharSequence) row.get("bmsccassid"));	
		
        mTV_pinstanceid=(TextView) findViewById(R.id.TV_pinstanceid);
        mTV_pinstanceid.setText((CharSequence) row.get("pinstanceid"));	
        
        mTV_filtertitle=(TextView) findViewById(R.id.TV_filtertitle);
        mTV_filtertitle.setText((CharSequence) row.get("filtertitle"));	
        
        mTV_ccasstype=(TextView) findViewById(R.id.TV_ccasstype);
        mTV_ccasstype.setText((CharSequence) row.get("ccasstype"));	
        
        mTV_customopcode=(TextView) findViewById(R.id.TV_customopcode);
        mTV_customopcode.setText((CharSequence) row.get("customopcode"));	
        
        mTV_customname=(TextView) findViewById(R.id.TV_customname);
        mTV_customname.setText((CharSequence) row.get("customname"));	
        
        mTV_credit=(TextView) findViewById(R.id.TV_credit);
        mTV_credit.setText((CharSequence) row.get("credit"));	
        
        mTV_creditdays=(TextView) findViewById(R.id.TV_creditdays);
        mTV_creditdays.setText((CharSequence) row.get("creditdays"));	
        
        
        mTV_applycredit=(TextView) findViewById(R.id.TV_applycredit);
        mTV_applycredit.setText((CharSequence) row.get("applycredit"));	
        
        
        mTV_applycreditdays=(TextView) findViewById(R.id.TV_applycreditdays);
        mTV_applycreditdays.setText((CharSequence) row.get("applycreditdays"));	

        
        mTV_memo=(TextView) findViewById(R.id.TV_memo);
        mTV_memo.setText((CharSequence) row.get("memo"));	
        
        
        mTV_sjzzqkts=(TextView) findViewById(R.id.TV_sjzzqkts);
        mTV_sjzzqkts.setText((CharSequence) row.get("sjzzqkts"));	

        
        mTV_mrzzqkts=(TextView) findViewById(R.id.TV_mrzzqkts);
        mTV_mrzzqkts.setText((CharSequence) row.get("mrzzqkts"));	

        
        mTV_dqysk=(TextView) findViewById(R.id.TV_dqysk);
        mTV_dqysk.setText((CharSequence) row.get("dqysk"));	

        
        mTV_zjhlje=(TextView) findViewById(R.id.TV_zjhlje);
        mTV_zjhlje.setText((CharSequence) row.get("zjhlje"));	

        
        mTV_zjhlrq=(TextView) findViewById(R.id.TV_zjhlrq);
        mTV_zjhlrq.setText((CharSequence) row.get("zjhlrq"));	

        
        mTV_inputmanid=(TextView) findViewById(R.id.TV_inputmanid);
        mTV_inputmanid.setText((CharSequence) row.get("inputmanid"));	

        mTV_inputmanname=(TextView) findViewById(R.id.TV_inputmanname);
        mTV_inputmanname.setText((CharSequence) row.get("inputmanname"));	

        mTV_inputdate=(TextView) findViewById(R.id.TV_inputdate);
        mTV_inputdate.setText((CharSequence) row.get("inputdate"));	

        mTV_custommemo=(TextView) findViewById(R.id.TV_custommemo);
        mTV_custommemo.setText((CharSequence) row.get("custommemo"));	

        mET_newcredit=(EditText) findViewById(R.id.ET_newcredit);
        // Pre-filled with the requested credit, so an approver who edits nothing sends the
        // requested figures back as the new ones.
        mET_newcredit.setText((CharSequence) row.get("applycredit"));	

        mET_newcreditdays=(EditText) findViewById(R.id.ET_newcreditdays);
        mET_newcreditdays.setText((CharSequence) row.get("applycreditdays"));	
        
        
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

                    	 
                    	 
                    	 
							//1.先doupdate下新的信用和新的账期
		        			HashMap rowupdate = new HashMap();
		        			// ccassid takes the row's bmsccassid value. The (String) cast throws
		        			// ClassCastException if that value is not a String.
		        			rowupdate.put("ccassid", (String) row.get("bmsccassid"));
		        			rowupdate.put("newcredit",mET_newcredit.getText().toString())	;								
		        			rowupdate.put("newcreditdays",mET_newcreditdays.getText().toString())	;								

		        			// Cast to String, so a value of any other type throws here before any
		        			// request is built.
		        			String obeattributeid=(String) row.get("obeattributeid");
		        			Map person =new HashMap();
		        			// Carries the signed-in user name under account_id; it is passed with
		        			// the decision request.
		        			person.put("account_id",appstate.getUsername());								

							Map properties = new HashMap();

	   						
	   						properties.put("moduleid", "all");
	   						properties.put("methodName", "doUpdateDbname");
	   						properties.put("callbackRely","");
	   				
	   						List ls = new ArrayList();              
	
	   	   				 
							// doUpdateDbname takes positional parameters in this order: table
							// name, key column, value map, two empty strings, and a JNDI data
							// source name.
							ls.add("customer_credit_ass_doc"); //table
							ls.add("ccassid"); //attr
							ls.add(rowupdate); //v
							ls.add("");
							ls.add("");	
							ls.add("java:comp/env/jdbc/ErpDB");
							
	   		   				 
	   		   				properties.put("params", ls);		        			 				

                            if (NetworkUtil.netCheckin(editActivity.this)) {
	   		   				    // Both tasks go to AsyncTask's default executor, which runs them
	   		   				    // one at a time on API 11 and later. As a result the update is
	   		   				    // sent before the decision. The decision is queued whatever the
	   		   				    // update returns, but is not sent when the update failed.
	   		   				    new CommitSaveTask().execute(properties);
          					
	   		   				//2.再审批
   							Map properties1 = new HashMap();
   							
   							
   							// Decision request whose params list, in order, is an empty map,
   							// obeattributeid, a fixed remark, true, the person map and
   							// "customCredit".
   							properties1.put("moduleid", "FuncCustomcreditassCard");
   							properties1.put("methodName", "checkByMan");
   							properties1.put("callbackRely","");
   	   						
   	   					
   	   						List ls1 = new ArrayList();              

   		        			 Map map = new HashMap();
   		        			 ls1.add(map);
   		        			 ls1.add(obeattributeid);		        			 	        			 
   		        			 ls1.add("手机审批-同意");
  		        			 ls1.add(true);
  		        			 ls1.add(person);
  		        			 ls1.add("customCredit");
  		        			 
   		        			 
   		        			 
   		        			properties1.put("params", ls1);		        			 				

                            // This check sits inside the first one. If it fails after the first
                            // has passed, only the update is sent.
                            if (NetworkUtil.netCheckin(editActivity.this)) {
        					    new CommitTask().execute(properties1);
                            }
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


   							//1.先doupdate下新的信用和新的账期
		        			HashMap rowupdate = new HashMap();
		        			// Same update as the agree handler, built from the current edit texts.
		        			rowupdate.put("ccassid", (String) row.get("bmsccassid"));
		        			rowupdate.put("newcredit",mET_newcredit.getText().toString())	;								
		        			rowupdate.put("newcreditdays",mET_newcreditdays.getText().toString())	;								

		        			String obeattributeid=(String) row.get("obeattributeid");
	
		        			Map person =new HashMap();
		        			person.put("account_id",appstate.getUsername());								
	
							Map properties = new HashMap();
							
							
							properties.put("moduleid", "all");
							properties.put("methodName", "doUpdateDbname");
							properties.put("callbackRely","");
					
							List ls = new ArrayList();              
							   
			 				 
			 				ls.add("customer_credit_ass_doc"); //table
			 				ls.add("ccassid"); //attr
			 				ls.add(rowupdate); //v
			 				ls.add("");
			 				ls.add("");
			 				ls.add("java:comp/env/jdbc/ErpDB");
				 				 
							properties.put("params", ls);		        			 				

                            if (NetworkUtil.netCheckin(editActivity.this)) {
        				        new CommitSaveTask().execute(properties);
		        			

 		   				//2.再审批
   						Map properties1 = new HashMap();
   						
   						
   						properties1.put("moduleid", "FuncCustomcreditassCard");
   						// The stopByMan list carries no boolean, so it is one item shorter than
   						// the checkByMan list: map, obeattributeid, remark, person, then
   						// "customCredit".
   						properties1.put("methodName", "stopByMan");
   						properties1.put("callbackRely","");
   							
   							
  						List ls1 = new ArrayList();              
   					 
  							Map map = new HashMap();
  							ls1.add(map);
  							ls1.add(obeattributeid);		        			 	        			 
   							ls1.add("手机审批-不同意");
  		        			ls1.add(person);
  		        			ls1.add("customCredit");
  		        			 
   					
   		        			 
   		        			properties1.put("params", ls1);		        			 				

                       // Nested inside the first check, as in the agree handler; if it fails, only
                       // the update goes out.
                       if (NetworkUtil.netCheckin(editActivity.this)) {       					    
                    	   new CommitTask().execute(properties1);
                       }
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
     * Sends the decision after CommitSaveTask has run. Because that task ran first on the same
     * executor, saveerror is already settled when doInBackground starts. doSave, approveresult and
     * intent belong to the instance that started the task, even if current has since changed.
     */
    class CommitTask extends AsyncTask<Map, String, String>
    {

        @Override
        protected String doInBackground(Map... params) {
            // With a failed update, this returns the update's text, so the result dialog shows it,
            // doSave is not called and approveresult keeps its earlier value. Pressing OK then
            // leaves the screen open.
            if (saveerror != null) {
                return saveerror;
            }
            return doSave(params[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Pairs with showDialog in onPreExecute, so the same id is required. A screen
            // recreated meanwhile (e.g. turned) shows the spinner again, which removeDialog closes.
            BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
            
            // Built on current, so the result appears on the screen now shown rather than on one
            // that was recreated away.
            new AlertDialog.Builder(current)
            .setTitle("提示")
            .setMessage(result)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialogInterface, int i) {
                 // After OK, a successful decision returns result code 1 from current and closes
                 // it. Otherwise the screen stays open for another try.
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
            // The first showDialog call for this id builds the spinner through onCreateDialog.
            showDialog(DIALOG_COMMIT);

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

    }
    /**
     * Sends the doUpdateDbname request. It shows no progress and leaves approveresult alone; a
     * failure is kept in saveerror, which CommitTask shows instead of sending the decision.
     */
    class CommitSaveTask extends AsyncTask<Map, String, String>
    {

        @Override
        protected String doInBackground(Map... params) {
            

        
            String errormsg = null;
            // Cleared at the start so that a failure from an earlier attempt on this screen cannot
            // block a retry whose update succeeds.
            saveerror = null;

            try {
                // Goes through the same ba object as doSave; this map carries the doUpdateDbname
                // request.
                JSONObject json = (JSONObject)ba.invoke(params[0]);
                Iterator<String> iterator = json.keys();
                String key;
                while(iterator.hasNext()){
                    key = iterator.next();
                    if("error".equals(key)) {
                        // Same "error" handling as doSave; onPostExecute discards the returned
                        // text, CommitTask shows it.
                        errormsg = json.get(key).toString();
                        saveerror = errormsg;
                        return errormsg;
                    }
                }
                // This text is thrown away: onPostExecute ignores it, and CommitTask writes its
                // own result text.
                errormsg="审批成功!";
                
            } catch (Exception e) {
                e.printStackTrace();
                errormsg=e.getMessage();
                // Uses toString rather than getMessage because getMessage can be null. A null
                // saveerror would let CommitTask send the decision despite the failure, whereas
                // toString always includes at least the exception class name.
                saveerror = e.toString();
            }



            return errormsg;

			
            
        }

        /**
         * The result is not used here; the update's outcome reaches the user only through
         * saveerror and CommitTask.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
        }

        @Override
        protected void onPreExecute() {
            // Shows no spinner, so during the update the screen stays usable until CommitTask's
            // onPreExecute runs.
            super.onPreExecute();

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
                // Back cannot dismiss it; only closeDialog in CommitTask.onPostExecute closes
                // it. CommitSaveTask never shows it.
                mCommitDialog.setCancelable(false);
                mCommitDialog.show();
                return mCommitDialog;
            default:
                // Ids other than DIALOG_COMMIT are handled by the superclass.
                return super.onCreateDialog(id);
        }
    }






}
