/*
 * A screen that searches received-goods records for one chosen stage and a date range, shows them
 * 20 at a time in a list, and can save the matching records as a spreadsheet file. onCreate builds
 * a DataSetRequest and a BAMethod, wires the buttons and starts retStageTask, which loads the
 * stages through doQueryStage and either picks the only stage or opens the stage picker. The
 * search dialog's OK button turns its inputs into conditions on dsr, resets paging and runs
 * QueryTask, which calls doQuery in the background to append rows to list1. A tap on the list
 * footer calls nextPage to fetch the next page, and download hands the URL built by dsr to
 * DownloadFileAsync. The shared state is selectedstageid, initflag, startidx, pagerownum and
 * lastitem_requestmore, and a stage must be chosen before any search runs.
 */
package com.pelrefen.Activity.func.ioinquery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.BAMethod;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.MakeupConditions;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class queryActivity extends BaseActivity {
	/**
	 * Id for the stage picker dialog, passed to showDialog. It must differ from the other ids used
	 * as case labels in onCreateDialog, because a duplicate case label does not compile.
	 */
	public static final int DIALOG_STAGE = 3;
	private SimpleAdapter  adapter_stage;
	/**
	 * Holds one map per stage with the keys "stageid" and "stagename". doQueryStage fills it and
	 * adapter_stage shows it, so a picker index is also an index into this list.
	 */
	private ArrayList<HashMap<String, String>>
			list_stage= new ArrayList<HashMap<String, String>>();
	/**
	 * Stays empty until a stage is chosen. The search OK button shows a warning and runs no query
	 * while it is empty.
	 */
	private String selectedstageid="";
	private String selectedstagename="";
	private EditText input2 ;
	private BAMethod ba;
	/**
	 * Becomes true once a stage is chosen, either picked from the list or taken as the only one.
	 * Until then, a tap on the stage field reloads the stages instead of opening the picker.
	 */
	private boolean initflag=false;

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records this instance so that tasks started by an earlier instance can tell the screen
		// was recreated.
		current = this;
		setContentView(R.layout.querylistview);
		String store=null,gridcode="func-ioinquery-grid",queryType="query",
			dataSource="bmsioin",querymoduleid="FuncIoinqueryNorQuery",sumfieldnames="",
			stagetype="SALESFLOWS",stageid="1";
		// Used only by doQueryStage to fetch the stage list. It carries the session id.
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", appstate.getSessionid(), ConstSet.base);
		// Built here rather than inside the search dialog, so that retStageTask and the stage
		// picker can write the chosen stage name into it before the search dialog exists.
		input2 = new EditText(this);
		// The stage id starts as "1" and is replaced by selectedstageid each time a search is
		// confirmed.
		dsr= new DataSetRequest(store, gridcode, queryType, dataSource, querymoduleid, sumfieldnames,
				stagetype, stageid, appstate.getSessionid());
		
		mTextview=(TextView)findViewById(R.id.TextView01);		
		mButtonQuery=((Button)findViewById(R.id.ButtonQuery));
		mButtonDownload=((Button)findViewById(R.id.ButtonDownload));
		mButtonClose=((Button)findViewById(R.id.ButtonClose));
		mButtonDownload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				download();
			}
		});
		mButtonQuery.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});
		mButtonClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		list1.clear();
		mListview=(ListView)findViewById(R.id.ListView01);
//		设置适配器
		adapter=new  ExtendSimpleAdapter(this,list1,R.layout.ioinquery_listitem,
				new String[]{"keepdate", "goods", "supplyer","inqty","lotno","redate"},
				new  int[]{R.id.textViewKeepdate,R.id.textViewGoods,R.id.textViewSupplyer,R.id.textViewInqty,R.id.textViewLotno,R.id.textViewRedate});
	
		adapter_stage=new SimpleAdapter(
				this,list_stage,R.layout.choose_stage_listitem,new String[]{"stagename"},new int[]{R.id.textViewStagename});
		mListview.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				// The footer is added after the rows, so its position equals list1.size(). For
				// example, with 20 rows it sits at position 20. Only a footer tap while more pages
				// remain fetches the next page.
				if(position==list1.size() && lastitem_requestmore) 
					nextPage();
			}
		});
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
		// Stages are looked up right away, gated by beforeQuery. The result decides whether the
		// picker opens.
		if (beforeQuery())
			{
				new retStageTask().execute();
			}
	} 
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Stays null for any id not handled below.
		Dialog result=null;
		switch (id)
		{

			case DIALOG_DOWNLOAD_PROGRESS:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("下载文件...");
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				result=mProgressDialog;
				break;
			case DIALOG_SEARCHING:
				mSearchingDialog = new ProgressDialog(this);
				mSearchingDialog.setMessage("正在查询数据...");
				mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mSearchingDialog.setCancelable(true);

				mSearchingDialog.show();
				result=mSearchingDialog;
				break;
			case DIALOG_STAGE:
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle("请选择站点");

				// which is an index into list_stage, because adapter_stage is built over that
				// list.
				DialogInterface.OnClickListener ocl=new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						HashMap m=list_stage.get(which);
						selectedstageid=(String)m.get("stageid");
						selectedstagename=(String)m.get("stagename");
						input2.setText(selectedstagename);
						dialog.dismiss();
						initflag=true;
					}
				};
				// Passing -1 leaves no item checked when the picker opens.
				builder.setSingleChoiceItems(adapter_stage, -1, ocl);
				result=builder.create();
				break;
		 
			// Android keeps a dialog built here and shows it again on later showDialog calls. The
			// pickers and text field therefore keep their values between searches.
			case DIALOG_SEARCH:
				ScrollView scrollview=new ScrollView(this);
				final EditText input = new EditText(this);
				TextView mTv1=new TextView(this);
				TextView mTv2=new TextView(this);
				final DatePicker dstart=new DatePicker(this);
				final DatePicker dend=new DatePicker(this);
				// Both pickers start at today's date.
				final Calendar c=Calendar.getInstance();
				dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),new OnDateChangedListener(){
					public void onDateChanged(DatePicker view, int year,int month, int day) {
					}
				});
				dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),new OnDateChangedListener(){
					public void onDateChanged(DatePicker view, int year,int month, int day) {
					}
				});
				mTv1.setText(R.string.startdate);
				mTv1.setTextColor(Color.WHITE);
				mTv1.setTextColor(Color.WHITE);
				mTv2.setText(R.string.enddate);
				mTv1.setTextColor(Color.WHITE);
				mTv2.setTextColor(Color.WHITE);
				input2.setHint("请选择站点");
				// TYPE_NULL keeps the keyboard away, so the field's text comes only from the stage
				// picker.
				input2.setInputType(InputType.TYPE_NULL);
				
				// Before any stage is chosen this reruns the stage lookup, in case the first
				// lookup failed. After a stage is chosen it reopens the picker.
				input2.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						if(!initflag){
							if(beforeQuery())
							{
								new retStageTask().execute();
							}
						}
						else{
							showDialog(DIALOG_STAGE);
						}
					}
				});
				input.setHint("品名/编码");
				LinearLayout ll=new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(input2);
				ll.addView(input);
				ll.addView(mTv1);
				ll.addView(dstart);
				ll.addView(mTv2);
				ll.addView(dend);
				scrollview.addView(ll);
				result=new AlertDialog.Builder(this)
				
					.setTitle(R.string.str_search)
					.setView(scrollview)
					.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
										int whichButton) {
								ArrayList<HashMap> cons=new ArrayList<HashMap>();
								if("".equals(selectedstageid)||selectedstageid==null){
									//无站点
									AlertDialog.Builder dialog1=new AlertDialog.Builder(queryActivity.this);
									dialog1.setTitle("提示")
										.setMessage("请选择站点")
										.setPositiveButton("确定", new DialogInterface.OnClickListener(){
												public void onClick(DialogInterface tipDialog, int which) {
													
											}
										})
										.show();
								}
								else{
									dsr.stageid = selectedstageid;
									String value2 = input.getText().toString();
									if (value2 != null&&!"".equals(value2)) 
									{
										// Codes 65 to 122 span ASCII 'A' through 'z', which also
										// includes a few symbols such as '_'. Input starting in
										// that range, such as "AB12", is matched against opcode.
										// Other input, for example text starting with a Chinese
										// character, is matched against goodsname with "%" put in
										// front.
										int firstChar=value2.charAt(0);
										if(firstChar>=65&&firstChar<=122){
											cons.add(MakeupConditions.clike("opcode", value2));
										}
										else{
											cons.add(MakeupConditions.clike("goodsname", "%"+value2));
										}
									}
									// DatePicker months start at 0, hence the +1. Parts are not
									// zero-padded, so March gives "-3-" and not "-03-".
									String credate=dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
									String credate2=dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth();
									// The range runs from the start day at 00:00:00 to the end day
									// at 23:59:59, so both days are fully included.
									HashMap condition=new HashMap();
									condition.put("fieldName", "keepdate");
									condition.put("opera", "oper_between");
									condition.put("value1", credate+" 00:00:00");
									condition.put("value2", credate2+" 23:59:59");
									cons.add(condition);
									// A second condition, on keepdate__2, carries the same
									// end-of-day bound.
									cons.add(MakeupConditions.ceq("keepdate__2", new StringBuilder(credate2).append(" 23:59:59").toString()));
									// A new search restarts at row 0 with 20 rows per page. It
									// also clears old rows and old conditions, so results from two
									// searches never mix.
									startidx = "0";
									pagerownum = "20";
									requery = false;
									lastitem_requestmore=false;
									list1.clear();
									dsr.clearCondition();
									dsr.pushConditions(cons);
									if (beforeQuery())
									{
										new QueryTask().execute();
									}
								}
						     }
					}).setNegativeButton(R.string.cancel,null).create();
				break;
		}
		return result;
	}
	public void nextPage()
	{
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore=false;
		// Moves forward one page. For example, startidx "0" plus pagerownum "20" gives "20".
		int nextidx=new Integer(startidx).intValue()+new Integer(pagerownum).intValue();
		startidx=String.valueOf(nextidx);
		adapter.notifyDataSetChanged();
		mListview.setSelection(list1.size()+1);
		if (beforeQuery())
		{
			new QueryTask().execute();
		}

	}
	
    /**
     * Fetches the stage list off the UI thread with a searching spinner shown. The result is
     * either "success" or a message to display.
     */
    class retStageTask extends AsyncTask<Map, String, String>   
    {
               
        
        @Override
        protected String doInBackground(Map... params) { 
        	String ret=null;
            ret=doQueryStage();
            
            return ret;
            
        }
        
        @Override 
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // A screen recreated meanwhile (e.g. turned) looks the stages up itself.
            if (current != queryActivity.this) {
                return;
            }
            // Closes the spinner that onPreExecute opened.
            dismissDialog(DIALOG_SEARCHING);
			if("success".equals(result)){
				// When only one stage exists it is chosen without showing the picker.
				if(list_stage.size()==1){
					HashMap m=list_stage.get(0);
					selectedstageid=(String)m.get("stageid");
					selectedstagename=(String)m.get("stagename");
					input2.setText(selectedstagename);
					initflag=true;
				}
				else{
					showDialog(DIALOG_STAGE);
				}
				
			}
			else{
				//有错误
				AlertDialog.Builder dialog1=new AlertDialog.Builder(queryActivity.this);
				dialog1.setTitle("提示")
					.setMessage(result)
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								
						}
					})
					.show();
			}
			
        } 
        
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
			showDialog(DIALOG_SEARCHING);
        }
        
        @Override
        protected void onProgressUpdate(String... values) 
        {
            super.onProgressUpdate(values);
        }
        
    }
	/**
	 * Loads one page through doQuery. The footer shows state 3 while loading, then 2 when more
	 * pages remain or 4 when none do. The returned text, empty on success, goes into mTextview.
	 */
	class QueryTask extends AsyncTask<String, String, String>   
	{
	           
	    
	    @Override
	    protected String doInBackground(String... params) { 
	    	String restr=null;
			restr=doQuery();
	       	return restr;
	        
	    }
	    
	    @Override 
	    protected void onPostExecute(String result)
	    {
	        super.onPostExecute(result);
	        if(lastitem_requestmore)
	        	showFooter(2);
			else
				showFooter(4);
	        mTextview.setText(result);
	    } 
	    
	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();
			showFooter(3);
			mTextview.setText("");
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... values) 
	    {
	        super.onProgressUpdate(values);
	    }
	    
	}
    
    @Override
    public String doQuery()
    {
		// Asks the server for the page that starts at startidx and holds pagerownum rows.
		JSONObject obj=dsr.requestData(startidx, pagerownum,needpagecount);
		String s="";
		try 
		{
			// If the answer has an "error" key, its text is returned and shown instead of any
			// rows.
			Iterator it=obj.keys();
	    	while(it.hasNext())
	    	{
	    		String t=(String)it.next();
	    		if("error".equals(t))
	    		{
	    			s=obj.get("error").toString();
	    			return s;
	    		}
	    	}
	    	//在此执行解析json数据
	    	JSONArray jsa=obj.getJSONArray("rows");
			String totalpage=obj.getString("totalpage");
	    	obj.getString("totalrows");
	    	if(jsa.length()>0)
	    	{
		    	for(int j=0;j<jsa.length();++j)
		    	{
		    		JSONObject map=jsa.getJSONObject(j);
					Map<String,String> m=new HashMap<String,String>();
					String inqty=map.getString("inqty");
					// The totals row is not added to the list. Its quantity is only kept in
					// sumfieldString.
					if(map.getString("rownum_").equals("汇总合计"))
					{
						sumfieldString = "合计数量:"+inqty;
					}
					else
					{
					
					String keepdate=map.getString("keepdate");
						String opcode=map.getString("opcode");
						String goodsname=map.getString("goodsname");
						String goodstype=map.getString("goodstype");
						String prodarea=map.getString("prodarea");
						String goodsunit=map.getString("goodsunit");
		
						String lotno=map.getString("lotno");
						String supplyopcode=map.getString("companyopcode");
						String supplyname=map.getString("companyname");
						String redate=map.getString("redate");
					m.put("supplyer","("+supplyopcode+")"+supplyname);
					m.put("keepdate","入库日期:"+keepdate);
					// Joins code, name, type, area and unit with "/" into a single list line.
					m.put("goods",opcode+"/"+goodsname+"/"+goodstype+"/"+prodarea+"/"+goodsunit);
					m.put("inqty", "数量:"+inqty);
					m.put("lotno","批号:"+lotno);
					m.put("redate","收货日期:"+redate);
					
					
					addRow(list1, m, adapter);
					}
		    	}
	    	}
	    	else
	    	{
	    		// An empty page ends paging and returns a message to show in place of rows.
	    		lastitem_requestmore=false;
				return "没有查找到相关进货入库信息";
	    	}
			// The current page number is startidx / pagerownum + 1, using integer division. For
			// example, startidx 20 and pagerownum 20 give page 2, and with totalpage 3 more pages
			// remain.
			if(new Integer(totalpage).intValue()>(new Integer(startidx).intValue() / new Integer(pagerownum).intValue()+1))
				lastitem_requestmore=true;
			else 
				lastitem_requestmore=false;
    	}
		catch (JSONException e) 
    	{
			e.printStackTrace();
			// A missing or malformed field ends parsing, and its message is shown. Rows already
			// added stay in the list.
			return e.getMessage();
    	}
 
    	// An empty string clears the status text after a successful page.
    	return "";
    }
    public void download()
    {
    	// Without any rows found there is nothing to export, so no request is made.
    	if(list1.size()==0){
    		mTextview.setText("还没有查询到数据，不能下载!");
    	}
    	else{
    	   
    	//获得配置好的下载请求地址
        String urlstr=dsr.download("FuncIoinqueryDownLoad","keepdate,opcode,goodsname,goodstype,prodarea,goodsunit,lotno,companyopcode,companyname,inqty,invaliddate,redate");
        if (beforeQuery())
		{
        	new DownloadFileAsync().execute(urlstr);
		}
    	}
    }
    class DownloadFileAsync extends AsyncTask<String, String, String> 
    {
            
            @Override
            protected void onPreExecute() {
                    super.onPreExecute();
                    showDialog(DIALOG_DOWNLOAD_PROGRESS);
            }
            
            @Override
            protected String doInBackground(String... aurl) {

            		// aurl[0] is the URL from download. The session id is sent as the Cookie
            		// header.
            		HttpGet request=new HttpGet(aurl[0]);
            	    request.setHeader("Cookie", appstate.getSessionid());  
            		try {
            			HttpClient client=new DefaultHttpClient();
            		    HttpResponse response = client.execute(request);
            		   if(response.getStatusLine().getStatusCode()==200){
            			   HttpEntity entity = response.getEntity();  
                           InputStream inputStream = entity.getContent();  
                           long lenghtOfFile=entity.getContentLength();
                           SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
                           Calendar  calendar=Calendar.getInstance();
                           // mkdir creates only the last directory level, so /sdcard must already
                           // exist.
                           File f=new File("/sdcard/pelrefen/");
                           if (!f.exists()&&!f.isDirectory())
                           {
                           	f.mkdir();
                           }
                           // The name carries a yyyyMMddHHmmss timestamp, so each download writes
                           // a new file.
                           OutputStream output=new FileOutputStream("/sdcard/pelrefen/ioinquery"+sdf.format(calendar.getTime())+".xls");
                           // unknown length: assume a nominal size for progress display
                           if( lenghtOfFile ==-1)
                           	lenghtOfFile=29*1024;

                           // For example, with the assumed 29 × 1024 = 29696 bytes, progress
                           // reaches 50 after 14848 bytes. It can pass 100 if the real file is
                           // larger.
                           byte data[] = new byte[1024];  
                           long total = 0;  
                           int count;
                           int count2=0;
                           while ((count = inputStream.read(data)) != -1) 
                           {  
                               total += count;  
                                //publishing the progress....  
                                if(count2==0||(int) ((total * 100) / lenghtOfFile)-count2>0)
                                 {
                               	  count2++;
                                    publishProgress(""+(int) ((total * 100) / lenghtOfFile));  
                                 }
                                output.write(data, 0, count);  
                            }  
                            output.flush();       
                            output.close();  
                            inputStream.close(); 
                            // null tells onPostExecute that the download succeeded, so no alert is
                            // shown.
                            return null;
            		   }
            		   else{
            			   return "下载文件失败!";
            		   }
            		} catch (UnsupportedEncodingException e) 
            		{
            		e.printStackTrace();
            		} catch (ClientProtocolException e)
            		{
            		e.printStackTrace();
            		} catch (IOException e) 
            		{
						e.printStackTrace();
            		}
            		
                    // Only a caught exception gets here. onPostExecute shows the failure text;
                    // null after success shows nothing.
                    return "下载文件失败!";
            }
            
            @Override
            protected void onProgressUpdate(String... progress) 
            {
                     Log.d("ANDRO_ASYNC",progress[0]);
                     // Each published value is a whole percent as text, used as the bar's
                     // position.
                     mProgressDialog.setProgress(Integer.parseInt(progress[0]));
            }

			@Override
			protected void onPostExecute(String result)
			{
					// A screen recreated meanwhile (e.g. turned) shows the dialog again, which
					// removeDialog closes; the answer is shown there.
					closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
					if (result != null)
						new AlertDialog.Builder(current).setTitle("提示").setMessage(result)
							.setPositiveButton("确定", null).show();
			}
    }

	 /**
	  * Calls the server method retStage with one empty parameter map. On success it replaces
	  * list_stage and returns "success". Otherwise it returns a message that retStageTask shows.
	  */
	 public String doQueryStage(){
			Map properties = new HashMap();
			properties.put("moduleid", "FuncSalesflowsqueryNorQuery");
			properties.put("methodName", "retStage");
			properties.put("callbackRely", "");
			List ls=new ArrayList();
			ls.add(new HashMap());
			properties.put("params", ls);
			JSONObject obj=null;
	    	try {
				// Any failure of the call itself returns the exception message.
				obj=(JSONObject)ba.invoke(properties);
			} catch (Exception e1) {
				e1.printStackTrace();
				return e1.getMessage();
			}

			String s="";
			try {
				Iterator it=obj.keys();
		    	while(it.hasNext()){
		    		String t=(String)it.next();
		    		if("error".equals(t)){
		    			s=obj.get("error").toString();
		    			return s;
		    		}
		    	}
		    	//在此执行解析json数据
		    		JSONObject data=(JSONObject)obj.get("data");
		    		JSONArray jsa=data.getJSONArray("rows");
		    	if(jsa.length()>0){
			    	// The list is cleared only when new rows arrive, so an empty answer keeps the
			    	// stages loaded earlier.
			    	list_stage.clear();
			    	for(int j=0;j<jsa.length();++j){
			    		 JSONObject map=jsa.getJSONObject(j);
						 Map<String,String> m=new HashMap<String,String>();
						 String stageid=map.getString("stageid");
						 String stagename=map.getString("stagename");
						 m.put("stageid", stageid);
						 m.put("stagename",stagename);
						 list_stage.add((HashMap) m);
			    	}
			    	// "success" is the exact value that retStageTask.onPostExecute checks for. Any
			    	// other string is treated as an error text.
			    	return "success";
		    	}
		    	else{
		    		return "没有查找到该用户的站点信息";
		    	}
		    	
			} catch (JSONException e) {
				e.printStackTrace();
				return e.getMessage();
			}
	    }

}
