/*
 * Shows one record from the inherited row map and lets the user agree to it, disagree with it or
 * stop it on the server. Each button asks for confirmation. It then builds a request map naming a
 * server module and method, with the record wrapped in a one-element list, and hands it to an
 * AsyncTask that calls ba.invoke off the main thread. The tasks turn the JSON reply into a
 * message, close the spinner shown in onPreExecute, and show the message on the screen held in
 * current. The shared approveresult flag, set when a reply counts as success, decides whether
 * pressing OK ends the screen with result code 1 and the launching intent.
 */
package com.pelrefen.Activity.func.prcustomassquery;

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
import android.widget.Toast;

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

public class editActivity extends BaseEditActivity {

	public ProgressDialog mCommitDialog;
	/**
	 * Id of the commit spinner: each task's onPreExecute shows it, and its onPostExecute closes it
	 * through BaseActivity.closeDialog.
	 */
	public static final int DIALOG_COMMIT = 2;
	/**
	 * Outcome of the last commit. CommitStopTask and CommitNoTask write it on the worker thread,
	 * CommitTask in onPostExecute and doSave directly; the OK handlers read it, and true makes OK
	 * close the screen with result code 1.
	 */
	public boolean approveresult;
	/**
	 * Launching intent, handed back as result data by setResult(1, intent) after a successful
	 * commit.
	 */
	public Intent intent;

	/** The screen now shown; a commit finishing after the screen was recreated reports to it. */
	static editActivity current;

	/**
	 * Sends map through ba and turns the reply into a user message. An "error" key wins over any
	 * data. Success requires data.success to be the string "true". A missing or mistyped field
	 * throws, and the exception message is returned instead, which may be null.
	 */
	public String doSave(Map map) {
		String msg;
		try
		{
		    JSONObject json = (JSONObject)ba.invoke(map);
		    Iterator it = json.keys();   
		    while(it.hasNext()) {   
		        String key = String.valueOf(it.next());   
		        if("error".equals(key))   
		        {
		            Object error = json.get("error");
		            return error.toString();
		        }
		    }
		    // no error reported: the reply carries {"data":{"success":...}}
		    JSONObject data = (JSONObject) json.get("data");
		    String value = data.getString("success");
		    if("true".equals(value))
		    {
		        // The flag is set alongside the message, so a caller can branch on approveresult
		        // instead of comparing the returned text.
		        approveresult = true;
		        return "审批成功!";
		    }
		    approveresult = false;
		    msg = "审批失败!";
		} catch(Exception e) {
			e.printStackTrace();
			msg=e.getMessage(); 
		}
		return msg;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set right after super.onCreate, so a task started from an earlier instance of this
		// screen delivers its dialogs, setResult and finish to this one.
		current = this;
		setContentView(R.layout.prcustomassquery_editview);
		
		intent = getIntent();
		appstate = (PelrefenApp) getApplicationContext();
		// Every commit task calls ba.invoke, so ba must exist before any button can be pressed;
		// the session id is read from the application object once, at creation.
		ba = new BAMethod("com.ebig.wf.PrCustomUtil",appstate.getSessionid(),ConstSet.base);
		
		mTV_netprid = (TextView)findViewById(R.id.TV_netprid);
		mTV_cbj = (TextView)findViewById(R.id.TV_cbj);
		mTV_grossprofittax = (TextView)findViewById(R.id.TV_grossprofittax);
		mTV_pricememo = (TextView)findViewById(R.id.TV_pricememo);
		mTV_validdate = (TextView)findViewById(R.id.TV_validdate);
		mTV_validenddate = (TextView)findViewById(R.id.TV_validenddate);
		mTV_customname = (TextView)findViewById(R.id.TV_customname);
		mTV_customopcode = (TextView)findViewById(R.id.TV_customopcode);
		mTV_custommemo = (TextView)findViewById(R.id.TV_custommemo);
		mTV_goodsname = (TextView)findViewById(R.id.TV_goodsname);
		mTV_goodstype = (TextView)findViewById(R.id.TV_goodstype);
		mTV_price = (TextView)findViewById(R.id.TV_price);
		mTV_prodarea = (TextView)findViewById(R.id.TV_prodarea);
		mTV_inputmanname = (TextView)findViewById(R.id.TV_inputmanname);
		mTV_supplyername = (TextView)findViewById(R.id.TV_supplyername);	
		mTV_goodsno = (TextView)findViewById(R.id.TV_goodsno);	
		
		// Each value is cast to CharSequence, so a row entry of any other non-null type throws
		// ClassCastException here and onCreate fails.
		mTV_netprid.setText((CharSequence) row.get("netprid"));
		mTV_cbj.setText((CharSequence) row.get("cbj"));
		mTV_grossprofittax.setText((CharSequence) row.get("grossprofittax"));
		mTV_pricememo.setText((CharSequence) row.get("pricememo"));
		mTV_validdate.setText((CharSequence) row.get("validdate"));
		mTV_validenddate.setText((CharSequence) row.get("validenddate"));
		mTV_customname.setText((CharSequence) row.get("customname"));
		mTV_customopcode.setText((CharSequence) row.get("customopcode"));
		mTV_custommemo.setText((CharSequence) row.get("custommemo"));
		mTV_goodsname.setText((CharSequence) row.get("goodsname"));
		mTV_goodstype.setText((CharSequence) row.get("goodstype"));
		mTV_price.setText((CharSequence) row.get("price"));
		mTV_prodarea.setText((CharSequence) row.get("prodarea"));
		mTV_inputmanname.setText((CharSequence) row.get("inputmanname"));
		mTV_supplyername.setText((CharSequence) row.get("supplyername"));	
		mTV_goodsno.setText((CharSequence) row.get("goodsno"));	

		
		mButton_agree = (Button)findViewById(R.id.agree);
		mButton_disagree = (Button)findViewById(R.id.disagree);
		mButton_stop = (Button)findViewById(R.id.stop);
		mButton_back = (Button)findViewById(R.id.ButtonBack);
		mButton_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				editActivity.this.finish();
			}
		});
		mButton_stop.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String error = "";
				List stops = new ArrayList();
				// With prid null or empty, the row is stoppable only when pinstanceid differs from
				// "" (a null pinstanceid also passes) and pcfilter is "2", which also appends an
				// overwrite warning. With prid set, it is stoppable only when prstatus is "1".
				// Example: prid "", pinstanceid "P7", pcfilter "2" adds the row and the warning,
				// while pcfilter "1" only appends the in-workflow text. An empty pinstanceid adds
				// nothing.
				if(row.get("prid")==null || "".equals((String) row.get("prid")))
				{
					if(!"".equals(row.get("pinstanceid")))
					{
						if("2".equals(row.get("pcfilter")))
						{
							error += "记录"+row.get("netprid")+"已经在协议价管理存在,将会覆盖协议价管理当中的记录\n";
							stops.add(row);
						}
						else
							error += "记录"+row.get("netprid")+"已经在审批流程中,不允许终止\n";
					}
				}
				else if("1".equals((String)row.get("prstatus")))
				{
					stops.add(row);
				}

				// When nothing is stoppable only the fixed toast appears, so text gathered in
				// error is not shown; otherwise error is put before the confirmation question.
				if(stops.size()==0)
					Toast.makeText(editActivity.this, "选择的记录不允许终止", Toast.LENGTH_SHORT).show();
				else
					new AlertDialog.Builder(editActivity.this)
						.setTitle("提示")
						.setMessage(error+"\n确定终止?")
						.setPositiveButton("确定", 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton){
										// The request is rebuilt from row rather than from the
										// outer stops list; at most one row is ever checked, so
										// both hold the same record.
										List stops = new ArrayList();
										stops.add(row);
										Map properties = new HashMap();
										properties.put("moduleid", "FuncPrcustomassqueryStop");
										properties.put("methodName","stopPr");
										properties.put("callbackRely","");
										// params is positional, with an empty map first and then
										// the list of rows; stopPr gets no third entry.
										List ls=new ArrayList();
										ls.add(new HashMap());
										ls.add(stops);
										properties.put("params", ls);
										// If netCheckin returns false, nothing is sent and no
										// spinner appears.
										if(NetworkUtil.netCheckin(editActivity.this))
										{
											new CommitStopTask().execute(new Map[]{properties});
										}
									}
								})
						.setNegativeButton("取消",                                 	
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton){
									}
								}).show();
			}
		});
		mButton_agree.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				new AlertDialog.Builder(editActivity.this)
					.setTitle("提示")
					.setMessage("确定同意?")
					.setPositiveButton("确定", 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton){
								    List rows = new ArrayList();
								    rows.add(row);

									Map properties = new HashMap();
									properties.put("moduleid", "FuncPrcustomassqueryBatAss");
									properties.put("methodName","batAss");
									properties.put("callbackRely","");
									// batAss takes a third, boolean entry: false on this first
									// attempt, while CommitTask resends with true when the reply's
									// flag is not "true".
									List ls=new ArrayList();
									ls.add(new HashMap());
									ls.add(rows);
									ls.add(false);
									properties.put("params", ls);
									if(NetworkUtil.netCheckin(editActivity.this))
									{
										new CommitTask().execute(new Map[]{properties});
									}
								}
							})
					.setNegativeButton("取消",                                 	
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton){
								}
							}).show();
		  	}
		});
		mButton_disagree.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				new AlertDialog.Builder(editActivity.this)
				.setTitle("提示")
				.setMessage("确定不同意?")
				.setPositiveButton("确定", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
							    List rows = new ArrayList();
							    rows.add(row);

								Map properties = new HashMap();
								properties.put("moduleid", "FuncPrcustomassqueryBatNoPass");
								properties.put("methodName","batNoPass");
								properties.put("callbackRely","");
								List ls=new ArrayList();
								ls.add(new HashMap());
								ls.add(rows);
								properties.put("params", ls);
								if(NetworkUtil.netCheckin(editActivity.this))
								{
									// CommitNoTask treats any reply without an error key as
									// success, so OK on its message closes the screen.
									new CommitNoTask().execute(new Map[]{properties});
								}
							}
						})
				.setNegativeButton("取消",                                 	
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
							}
						}).show();
		  	}
		});
	}

    @Override
    protected Dialog onCreateDialog(int id) { 
    	// Only DIALOG_COMMIT is built here, as a spinner with cancel disabled so the back key
    	// cannot dismiss it while a request runs; other ids go to the base class.
    	Dialog dialog;
        switch(id) {
             case DIALOG_COMMIT:
                 mCommitDialog = new ProgressDialog(this);
                 mCommitDialog.setMessage("正在提交数据...");
                 mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                 mCommitDialog.setCancelable(false);
                 mCommitDialog.show();
                 dialog = mCommitDialog;
                 break;
            default:
           	 	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
	/**
	 * Sends the stopPr request. An error key reports that text and clears approveresult; a string
	 * data value reports the fixed stop-success text and sets approveresult. A missing or
	 * non-string data value throws, and the exception message, possibly null, is shown instead.
	 */
	class CommitStopTask extends AsyncTask<Map, String, String> {
		  protected String doInBackground(Map... params) {
				try {
					JSONObject json = (JSONObject) ba.invoke(params[0]);
					Iterator it = json.keys();
					while (it.hasNext()) {
						String key = String.valueOf(it.next());
						if ("error".equals(key)) {
							approveresult = false;
							return json.get("error").toString();
						}
					}
					// the reply must carry string data to count as a success
					String data = (String) json.get("data");
					approveresult = true;
					return "终止成功";
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}
		  }

		  protected void onPostExecute(final String result) {
		   super.onPostExecute(result);
		   // Must pair with showDialog in onPreExecute; dismissDialog throws if the dialog was
		   // never shown. A screen recreated meanwhile (e.g. turned) shows the spinner again, which
		   // removeDialog closes.
		   BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
		    // Built on current rather than on this task's outer instance, so the message lands on
		    // the live screen even if the screen was recreated during the request.
		    new AlertDialog.Builder(current)
		     .setTitle("提示")
		     .setMessage(result)
		     .setPositiveButton("确定", 
			       new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton){
			         if(approveresult)
			         {
							current.setResult(1, intent);
			             current.finish();
			         }
			        }
			       })
		    .show();
		  }
		  protected void onPreExecute() {
		   super.onPreExecute();
		   showDialog(DIALOG_COMMIT);
		  }
		  @Override
		  protected void onProgressUpdate(String... progress) {
		   super.onProgressUpdate(progress);
		  }
	}

	/**
	 * Sends batAss and returns either the error text or the data string unchanged; unlike the
	 * other tasks it sets approveresult only in onPostExecute, from the flag inside that text.
	 */
	class CommitTask extends AsyncTask<Map, String, String> {
		  protected String doInBackground(Map... params) {
				try {
					JSONObject json = (JSONObject) ba.invoke(params[0]);
					Iterator it = json.keys();
					while (it.hasNext()) {
						String key = String.valueOf(it.next());
						if ("error".equals(key))
							return json.get("error").toString();
					}
					return (String) json.get("data");
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}
		  }

		  protected void onPostExecute(final String result) {
		   super.onPostExecute(result);
		   BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
		   // result has the form "flag|message"; on failure the user may resubmit with the force flag set.
		   // An error text, or data without the separator, is only shown.
		   String[] temp = String.valueOf(result).split("\\|");
		   // split drops trailing empty pieces, so "true|" gives one piece and is shown as is.
		   // "false|limit reached|x" gives three pieces, and only "limit reached" is shown. A null
		   // result becomes "null" and is shown raw.
		   if(temp.length<2){
			   new AlertDialog.Builder(current)
			     .setTitle("提示")
			     .setMessage(result)
			     .setPositiveButton("确定", null).show();
			   return;
		   }
		   // Only the exact flag "true" counts as success; any other flag, such as "false" or
		   // "TRUE", leads to the resubmit dialog.
		   if("true".equals(temp[0])){
			   approveresult=true;
			   new AlertDialog.Builder(current)
			     .setTitle("提示")
			     .setMessage(temp[1])
			     .setPositiveButton("确定", 
				       new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton){
				        	 if(approveresult)
				        	 {
				     			current.setResult(1, intent);
				        		 current.finish();
				        	 }
				        }
				}).show();
		   }
		   else{
			   new AlertDialog.Builder(current)
			     .setTitle("提示")
			     .setMessage(temp[1])
			     .setPositiveButton("确定", 
				       new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton){
				                // The retry rebuilds the same batAss request from the row of the
				                // screen that started this task, with the third parameter true.
				                // current.new binds the new task to the live screen, so its
				                // spinner and result dialogs appear there.
				                List rows = new ArrayList();
							    rows.add(row);

								Map properties = new HashMap();
								properties.put("moduleid", "FuncPrcustomassqueryBatAss");
								properties.put("methodName","batAss");
								properties.put("callbackRely","");
								List ls=new ArrayList();
								ls.add(new HashMap());
								ls.add(rows);
								ls.add(true);
								properties.put("params", ls);
								if(NetworkUtil.netCheckin(editActivity.this))
								{
									current.new CommitTask().execute(new Map[]{properties});
								}
				        }
				})
			   .setNegativeButton("取消",                                 	
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
							}
						}).show();
			}
		 }
		  protected void onPreExecute() {
		   super.onPreExecute();
		   showDialog(DIALOG_COMMIT);
		  }
		  @Override
		  protected void onProgressUpdate(String... progress) {
		   super.onProgressUpdate(progress);
		  }
	}
	
	/**
	 * Sends batNoPass. Any reply without an error key is taken as success, its data string is
	 * shown as it is, and a non-string data value throws and shows the exception message.
	 */
	class CommitNoTask extends AsyncTask<Map, String, String> {
		  protected String doInBackground(Map... params) {
				try {
					JSONObject json = (JSONObject) ba.invoke(params[0]);
					Iterator it = json.keys();
					while (it.hasNext()) {
						String key = String.valueOf(it.next());
						if ("error".equals(key)) {
							approveresult=false;
							return json.get("error").toString();
						}
					}
					String data = (String) json.get("data");
					approveresult=true;
					return data;
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}
		  }

		  protected void onPostExecute(final String result) {
		   super.onPostExecute(result);
		   BaseActivity.closeDialog(editActivity.this, current, DIALOG_COMMIT);
		   
			   // The message is shown whatever the outcome; OK closes the screen only when
			   // approveresult was set by this reply's handling.
			   new AlertDialog.Builder(current)
				     .setTitle("提示")
				     .setMessage(result)
				     .setPositiveButton("确定", 
					       new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton){
					        	 if(approveresult)
					        	 {
					     			current.setResult(1, intent);
					        		 current.finish();
					        	 }
					        }
					}).show();
		  }
		  protected void onPreExecute() {
		   super.onPreExecute();
		   showDialog(DIALOG_COMMIT);
		  }
		  @Override
		  protected void onProgressUpdate(String... progress) {
		   super.onProgressUpdate(progress);
		  }
	}
	
	/**
	 * Action buttons wired in onCreate; back finishes without setting a result.
	 */
	private Button mButton_agree;
	private Button mButton_disagree;
	private Button mButton_stop;
	private Button mButton_back;
	/**
	 * Each view shows the row value under the key of the same name; they are filled once in
	 * onCreate and not refreshed after a commit.
	 */
	public TextView  mTV_netprid;
	public TextView  mTV_cbj;
	public TextView  mTV_grossprofittax;
	public TextView  mTV_pricememo;
	public TextView  mTV_validdate;
	public TextView  mTV_validenddate;
	public TextView  mTV_customname;
	public TextView  mTV_customopcode;
	public TextView  mTV_custommemo;
	public TextView  mTV_goodsname;
	public TextView  mTV_goodstype;
	public TextView  mTV_price;
	public TextView  mTV_prodarea;
	public TextView  mTV_inputmanname;
	public TextView  mTV_supplyername;
	public TextView  mTV_goodsno;


}
