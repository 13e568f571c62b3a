/*
 * Shows a paged list of settlement records fetched through a DataSetRequest, filtered by customer,
 * goods and a date range, and can save the same query as a spreadsheet file. The search dialog's
 * OK button builds the conditions, resets paging and starts a QueryTask, whose worker thread runs
 * doQuery. doQuery passes each row to addRow and sets lastitem_requestmore, which then decides
 * whether a tap on the footer row calls nextPage for the following page. The download button asks
 * dsr for a download address, and DownloadFileAsync streams it to a timestamped .xls file, then
 * offers to open it on the screen held in current.
 */
package com.pelrefen.Activity.func.bmssasettlerealqry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.MainActivity;
import com.pelrefen.sf.MainAppActivity;
import com.pelrefen.sf.MainAppGridActivity;
import com.pelrefen.sf.R;
import com.pelrefen.sf.modules.ModuleInfo;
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

/**
 * Paging state (startidx, pagerownum as decimal strings), the row list list1 and the flag
 * lastitem_requestmore are shared between the UI thread and the QueryTask worker; a new query
 * resets all of them before any request is sent.
 */
public class queryActivity extends BaseActivity{

    /** The screen now shown; a download finishing after the screen was recreated reports to it. */
    static queryActivity current;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation, so the download's closing dialog is attached to the newest
        // instance of this screen.
        current = this;
        setContentView(R.layout.querylistview);
        
    	String storeid = null;
    	String gridcode = "func-bmssasettlerealqry-grid";
    	String queryType = "query";
    	String dataSourceId = "bms_sa_settle_real_qry";
    	String querymoduleid = "FuncBmssasettlerealqryNorQuery";
    	String summaryFields = "";
    	String stagetype = "";
    	String stageid = "";
    	
    	// One request object serves the whole screen: it keeps the pushed conditions between pages
    	// and also builds the download address, and it carries the session id from appstate.
    	this.dsr = new DataSetRequest(storeid, gridcode, queryType, dataSourceId, querymoduleid, summaryFields, stagetype, stageid,appstate.getSessionid());
        
        //assign view
        mTextview = (TextView)findViewById(R.id.TextView01);
        mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
        mButtonDownload=(Button)findViewById(R.id.ButtonDownload);
        mButtonClose = (Button)findViewById(R.id.ButtonClose);

        //注册下载按钮事件
        mButtonDownload.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View v){
        		download();
        	}
        });
        
        //注册查询按钮事件
        mButtonQuery.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View v){
        		// Managed dialogs are built once per id, so the search form keeps its inputs between
        		// openings.
        		queryActivity.this.showDialog(DIALOG_SEARCH);
        	}
        });
        
        //注册关闭按钮事件
        mButtonClose.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View v){
        		
        		
        		// The tab tag is the module id; the entry with that id is removed from whichever
        		// module list the current display type uses (1 for the list view, 2 for the grid
        		// view), then the first tab is selected and the tag closed.
        		String moduleid = MainActivity.mPelrefenTabHost.getCurrentTabTag();
        		if (MainActivity.displaytype==1)
        		{
        			int length = MainAppActivity.currentModules.size();
	  	        	for(int i=0;i<length;i++)
	  	        	{
	  	        		ModuleInfo mi = MainAppActivity.currentModules.get(i);
	  	        		if(mi.getModuleid().equals(moduleid))
	  	        		{
	  	        			MainAppActivity.currentModules.remove(mi);
	  	        			MainActivity.mPelrefenTabHost.setCurrentTab(0);
	  	        			MainActivity.closeOneTag(moduleid,queryActivity.this);  	        			
	  	        			// Leaving right after remove matters: length was read before the loop,
	  	        			// so going on would index past the shortened list.
	  	        			break;
	  	        		}
	  	        	}
        		}
        		else if (MainActivity.displaytype==2)
        		{
        			int length = MainAppGridActivity.currentModules.size();
        			for(int i=0;i<length;i++)
	  	        	{
        				HashMap<String,Object>mi = MainAppGridActivity.currentModules.get(i);
	  	        			if (((String)mi.get("module_id")).equals(moduleid))
	  	        			{
	  	        				MainAppGridActivity.currentModules.remove(mi);
	  	        				MainActivity.mPelrefenTabHost.setCurrentTab(0);
	  	        				MainActivity.closeOneTag(moduleid,queryActivity.this);  	        			
	  	        				break;
	  	        			}
	  	        	}
        		}
        	}
        });
        
        //listClickHandler
        list1.clear();
        mListview=(ListView)findViewById(R.id.ListView01);
        // The eight keys here must match the keys doQuery puts into each row map, or that column
        // stays blank.
        adapter=new ExtendSimpleAdapter(
        	this,
        	list1,
        	R.layout.bmssasettlerealqry_listitem,
        	new String[]{"credate","customopcode","customer","goods",
        				"unitprice","goodsqty","total_line","invno"},
        	new int[]{R.id.textViewCredate,R.id.textViewcustomopcode,
        			  R.id.textViewcustomer,R.id.textViewGoods,
        			  R.id.textViewUnitprice,R.id.textViewGoodsqty,
        			  R.id.textViewTotleline,R.id.textViewInvno}
        );
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
    			//点击最后一行时加载下一页
    			if (position == list1.size() && lastitem_requestmore) 
    			{
    				nextPage();
    			}   
        	}
      	}); 
        
        // The footer is added before setAdapter because older platform versions reject
        // addFooterView once an adapter is set.
        mListview.addFooterView(footerLayout); 
        mListview.setAdapter(adapter);
    }
    
    @Override
    protected Dialog onCreateDialog(int id){
    	// Each id is built only once by the activity's managed dialog mechanism; an unknown id
    	// returns null.
    	Dialog dialog=null;
     
    	switch(id){
    	//下载数据
    	case DIALOG_DOWNLOAD_PROGRESS:
    		mProgressDialog = new ProgressDialog(this);
	        mProgressDialog.setMessage("下载文件...");
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        // Not cancelable, so the bar stays up until DownloadFileAsync closes it in
	        // onPostExecute.
	        mProgressDialog.setCancelable(false);
	        mProgressDialog.show();
	        dialog = mProgressDialog;
	        break;
    	//正在查询数据
    	case DIALOG_SEARCHING:
    		mSearchingDialog = new ProgressDialog(this);
    		mSearchingDialog.setMessage("正在查询数据...");
    		mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mSearchingDialog.setCancelable(true);
    		mSearchingDialog.show();
    		dialog= mSearchingDialog;
    		break;
    	//查询条件
    	case DIALOG_SEARCH:
    		
    		ScrollView scrollview = new ScrollView(this);
    		final EditText input = new EditText(this);
    		final EditText input2 = new EditText(this);
    		TextView mTv1=new TextView(this);
			TextView mTv2=new TextView(this);
			final DatePicker dstart=new DatePicker(this);
			final DatePicker dend=new DatePicker(this);
    		Calendar c = Calendar.getInstance();
    		// Both pickers open on today's date; their change listeners do nothing because the
    		// dates are only read when OK is pressed.
    		dstart.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE),
        			new DatePicker.OnDateChangedListener()
        			{

						@Override
						public void onDateChanged(DatePicker view, int year,
								int month, int dayOfMonth) {
						}
        			});
			dend.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE),
        			new DatePicker.OnDateChangedListener()
        			{

						@Override
						public void onDateChanged(DatePicker view, int year,
								int month, int dayOfMonth) {
						}
        			});
			
			mTv1.setText(R.string.startdate);
			mTv1.setTextColor(Color.WHITE);
			mTv1.setTextColor(Color.WHITE);
			
			mTv2.setText(R.string.enddate);
			mTv1.setTextColor(Color.WHITE);
			mTv2.setTextColor(Color.WHITE);
			
			input.setHint("客户名称/编码");
			input2.setHint("品名/编码/拼音");
			
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			ll.addView(input2);
			ll.addView(mTv1);
			ll.addView(dstart);
			ll.addView(mTv2);
			ll.addView(dend);
			
			scrollview.addView(ll);
        	
        	dialog = new AlertDialog.Builder(this)
        	.setTitle(R.string.str_search)
        	.setView(scrollview)
        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<HashMap> cons=new ArrayList<HashMap>();  
					
					String value = input.getText().toString();
					// A customer code is recognised by a leading digit: "12" becomes
					// clike("customopcode","12"), while "Li" becomes clike("customname","%Li"),
					// the name getting a leading "%".
					if (value!=null && !"".equals(value))
					{
						int l_shift = value.charAt(0);
						if (l_shift >= '0' && l_shift <= '9')
						{
							cons.add(MakeupConditions.clike("customopcode",value));
						}
						else
						{
							cons.add(MakeupConditions.clike("customname","%"+value));
						}
					}
					
					value = input2.getText().toString();
					if (value!=null && !"".equals(value))
					{
						int l_shift = value.charAt(0);
						// For goods, a first character in the 'A'..'z' range with a digit second
						// is treated as a goods code, so "a1" gives opcode "A1"; other letter
						// input such as "ab" or "a" gives goodspinyin "%AB" or "%A"; any other
						// first character searches goodsname with a leading "%".
						if (l_shift >= 'A' && l_shift <= 'z') {
							// 输入的第一个字符为字母，那么可能是商品的拼音名或者第一个字符为商品的品种代码
							if (value.length() > 1) {
								l_shift = value.charAt(1);
								if(l_shift >= '0' && l_shift <= '9')
								{
									cons.add(MakeupConditions.clike("opcode",value.toUpperCase()));								
								}
								else
								{
									cons.add(MakeupConditions.clike("goodspinyin","%"+value.toUpperCase()));
								}
							} else {
								cons.add(MakeupConditions.clike("goodspinyin","%"+value.toUpperCase()));
							}
						} else {
							cons.add(MakeupConditions.clike("goodsname","%"+value));
						}
					}
					  
		        	// DatePicker months run 0 to 11, hence the +1; parts are not zero-padded, so
		        	// month index 2 gives "3".
		        	String startdate=dstart.getYear()+"-"+(dstart.getMonth()+1)+"-"+dstart.getDayOfMonth();
		        	String enddate=dend.getYear()+"-"+(dend.getMonth()+1)+"-"+dend.getDayOfMonth();
		        	
		            // The between range runs from the start day's first second to the end day's
		            // last second, so records on the end day itself are included.
		            HashMap condition = new HashMap();
		        	condition.put("fieldName", "CREDATE");
		        	condition.put("opera", "oper_between");
		        	condition.put("value1", startdate+" 00:00:00");
		        	condition.put("value2", enddate+" 23:59:59");
		        	cons.add(condition);
		            
		        	cons.add(MakeupConditions.ceq("CREDATE__2", enddate+" 23:59:59"));        	
		        	
		        	// A new search restarts at row 0 with 20 rows per page, empties the list and
		        	// drops the old conditions, so results of two searches never mix.
		        	startidx="0";
		            pagerownum="20";
		            requery=false;
		            lastitem_requestmore=false;
		            list1.clear();
		            dsr.clearCondition();
		            
		            dsr.pushConditions(cons);
		            // The task only starts when beforeQuery returns true.
		            if(beforeQuery()){
		            	new queryActivity.QueryTask().execute();
		            }
				}})
        	.setNegativeButton(R.string.cancel, null)
        	.create();
        	break;
    	}
    	return dialog;
    }
    
    public void nextPage()
    {
    	// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
    	lastitem_requestmore=false;
    	// Offsets are kept as strings; "0" plus "20" gives startidx "20" for the second page, and
    	// the conditions already held in dsr are reused.
    	int nextidx=new Integer(startidx).intValue()+
		new Integer(pagerownum).intValue();
    	startidx=String.valueOf(nextidx);
    	
    	if(beforeQuery()){
    		new QueryTask().execute();
        }
    }
    
    /**
     * Runs on the worker thread; the returned string is shown in mTextview by onPostExecute, empty
     * on success, the server's error text or the JSON error message otherwise.
     */
    @Override
    public String doQuery(){
		String result=null;
		
		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		
		try {
			//返回中带有error时直接返回错误信息
			Iterator it=obj.keys();
      		String key="";
        	// Any "error" key in the answer stops parsing at once and its text becomes the result;
        	// no rows are added and the more-pages flag keeps its previous value.
        	while(it.hasNext())
        	{
        		key=(String)it.next();
        		if("error".equals(key))
        		{
        			result=obj.get("error").toString();
        			return result;
        		}
        	}
        	//get rows data
			JSONArray jsa = obj.getJSONArray("rows");
			String totalpage=obj.getString("totalpage");
			obj.getString("totalrows");
			if (jsa.length() > 0) 
			{
				for (int j = 0; j < jsa.length(); j++) 
				{
					JSONObject map = jsa.getJSONObject(j);  
					Map<String, String> m = new HashMap<String, String>();

					// Read before the branch because both the summary row and normal rows use the
					// line amount.
					String total_line=map.getString("total_line");
					
					//显示汇总数量金额变量
					if (map.getString("rownum_").equals("汇总合计"))
					{
						sumfieldString="合计金额:"+total_line;
					}
					else
					{				
						String credate=map.getString("credate");//结算时间
						String opcode=map.getString("opcode");//商品编码
						String goodsname=map.getString("goodsname");//商品名称
						String goodstype=map.getString("goodstype");//商品类型
						String prodarea=map.getString("prodarea");//商品产地
						String goodsunit=map.getString("goodsunit");//商品单位		
						String goodsqty=map.getString("goodsqty");//商品数量
						String unitprice=map.getString("unitprice");//商品单价
						String invno=map.getString("invno");//发票号
						
						String customopcode=map.getString("customopcode");//客户编号
						String customname=map.getString("customname");//客户名称
						
						m.put("customopcode","("+customopcode+")");					
						m.put("customer",customname);
						m.put("credate","结算日期:"+credate);
						m.put("goods",opcode+"/"+goodsname+"/"+goodstype+"/"+prodarea+"/"+goodsunit);
						m.put("goodsqty", "数量:"+goodsqty);
						m.put("unitprice", "单价:"+unitprice);
						m.put("invno", "发票号:"+invno);
						m.put("total_line", "金额:"+total_line);
						
						addRow(list1, m, adapter);
					}			
				}
				//判定是否还有数据需要加载
				if (new Integer(totalpage).intValue() > (new Integer(startidx).intValue()/new Integer(pagerownum).intValue()+1))
				{
					lastitem_requestmore=true;
				}
				else
				{
					lastitem_requestmore=false;
				}
				result="";
			}
			else //数据不足
			{
				// An empty page also ends paging, so the footer shows the no-more state.
				result="";
				lastitem_requestmore=false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result=e.getMessage();
		}
		return result;
	}
    
    public void download()
	{
		// Downloading requires at least one displayed row; the export then uses the conditions
		// last pushed into dsr and the listed column names.
		if (list1.size()==0)
		{
			mTextview.setText("还没有查询到数据，不能下载!");
		}
		else
		{
			String urlstr = dsr.download("FuncBmssasettlerealqryDownLoad","credate,customopcode,customname,opcode,goodsname,goodstype,prodarea,goodsunit,goodsqty,total_line,invno,unitprice,salername,salername,salesdeptname");
		
			if(beforeQuery()){
				new DownloadFileAsync().execute(urlstr);
            }				
		}
	}
    
    
    
	/**
	 * doQuery runs on the worker thread and hands each row to the UI thread for list1. Views are
	 * only touched on the UI thread.
	 * Footer state 3 is shown while loading, 2 when more pages remain, and 4 otherwise.
	 */
	class QueryTask extends AsyncTask<String,String,String>
	{

		@Override
		protected String doInBackground(String... params) {
			String restr = doQuery();
			return restr;
		}
		/**
		 * 查询结束后更新列表底部和提示信息
		 */
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			
			// lastitem_requestmore was set by doQuery on the worker thread before this runs on the
			// UI thread.
			if (lastitem_requestmore)
  			{
  				showFooter(2);
  			}
  			else
  			{
  				showFooter(4);
  			}
			
			mTextview.setText(result);
		}
		
		/**
		 * 一开始执行的方法
		 */
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Clearing the message here keeps an old error from staying beside the loading footer.
			showFooter(3);
			mTextview.setText("");
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);            
		}
	}
    
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the horizontal progress dialog built in onCreateDialog before any bytes
			// arrive.
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
 
		@Override
		protected String doInBackground(String... aurl) {
		 
			int count;
			HttpGet request = new HttpGet(aurl[0]);
			// The session id goes in the Cookie header so the server serves the export for the
			// logged-in session.
			request.setHeader("Cookie", appstate.getSessionid());
		 
			try {
				HttpClient httpclient = new DefaultHttpClient();
	            HttpResponse response = httpclient.execute(request);
	            // Only status 200 writes a file; any other status returns "0" and an I/O or
	            // protocol failure returns null, and onPostExecute treats both as a failed
	            // download.
	            if (response.getStatusLine().getStatusCode()==200)
	            {
					HttpEntity entity = response.getEntity();
		           
		            InputStream inputStream = entity.getContent();
		            long lenghtOfFile = entity.getContentLength();
		            
		            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); //设置时间格式      
		            Calendar calendar = Calendar.getInstance();//Calendar不能直接实例化      
		           
		            File f = new File("/sdcard/pelrefen/");
		            // mkdir creates one level only, so the parent folder is made before the
		            // document folder.
		            if (!f.exists() && !f.isDirectory())
		            {
		            	f.mkdir();
		            }
		            File f1 = new File("/sdcard/pelrefen/document/");
		            if (!f1.exists() && !f1.isDirectory())
		            {
		            	f1.mkdir();
		            }
		            // The file name is the current time to the second, so two downloads a second
		            // or more apart never overwrite each other.
		            String s="/sdcard/pelrefen/document/"+sdf.format(calendar.getTime())+".xls";
		            
		            OutputStream output = new FileOutputStream(s);
		 
		            byte data[] = new byte[1024];
		 
		            long total = 0; 
		            int downloadCount=0;
		            
		            // When the server gives no length (-1), a fixed fallback length is used, so
		            // the percentage can pass 100 for larger files.
		            if (lenghtOfFile==-1)
		            {
		            	//取不到文件长度时按默认长度计算进度
		            	lenghtOfFile=1024*29;
		            }
		            while ((count = inputStream.read(data)) != -1) {
		                total += count;
		                
		                // downloadCount counts publishes, and an update is sent on the first chunk
		                // and then only when the percentage exceeds that count; for a 10240-byte
		                // file read in 1024-byte chunks, chunk one sends 10 and chunk two sends
		                // 20, each chunk sending at most one update.
		                if (downloadCount==0 || (int) (total * 100 / lenghtOfFile) - downloadCount > 0)
	    				{
	    					downloadCount++;
	    		            publishProgress("" + (int) (total * 100 / lenghtOfFile));
	    				}
		                output.write(data, 0, count);
		            }
		 
		            output.flush();
		            
		            output.close();
		            inputStream.close();
		            return s;
	            }
	            return "0";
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
			// Progress values arrive as decimal strings and are parsed back to ints for the bar.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}
 
		@Override
		protected void onPostExecute(String result) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
			// closes; the answer is shown there.
			closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
			// Reset first so a failed download leaves the path empty and the OK button opens
			// nothing.
			downloadfilepath="";
			
			String msg;
			
			if(result==null || "0".equals(result)){
				msg = "文件下载失败，请重新下载";
			}else{
				downloadfilepath = result;
				msg = "下载完成!\n打开文件?\n(需要先安装阅读Excel文件的软件)";
			}
			
			//提示打开下载的档案
			new AlertDialog.Builder(current)
			.setTitle("提示")
			.setMessage(msg)
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!"".equals(downloadfilepath))
					{
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.setAction(Intent.ACTION_VIEW);
						File attachFile  = new File(downloadfilepath);	
						// The Excel MIME type lets the platform pick a spreadsheet viewer; without
						// one, ActivityNotFoundException is caught and reported in the message
						// line.
						intent.setDataAndType(Uri.fromFile(attachFile), "application/vnd.ms-excel");
						try {
							current.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							current.mTextview.setText("没有找到阅读Excel文件的软件");
						}
					}
				}})
			.setNegativeButton("取消", 
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
				}
			}).show();
		}
	}
	
	
    
}
