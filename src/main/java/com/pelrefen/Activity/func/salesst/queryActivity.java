/*
 * A stock query screen: it loads the user's stages in the background, lets the user pick one and
 * optionally enter a goods-name text, then pages stock rows from the server into a list, 20 rows
 * per request. Searches go from the search dialog through QueryTask to doQuery, which asks dsr for
 * one page and turns each row into a map for list1. Tapping the footer calls nextPage, which moves
 * startidx on and runs the same task. retStageTask runs doQueryStage, which fills list_stage; that
 * list backs both the stage picker and the read-only stage field input2. The download button asks
 * dsr for an export URL, and DownloadFileAsync saves the reply as an .xls file and then offers to
 * open it.
 */
package com.pelrefen.Activity.func.salesst;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.pelrefen.util.PelrefenApp;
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
	
	private Button mButtonQuery;
	private Button mButtonDownload;
	private Button mButtonClose;
	private TextView mTextview;
	private EditText input2;
	/**
	 * Dialog id for the search form; like the three ids below, it selects a branch in
	 * onCreateDialog.
	 */
	private static final int DIALOG_SEARCH = 256;

	public static final int DIALOG_SEARCHING = 2;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final int DIALOG_STAGE = 3;
	
	private SimpleAdapter adapter_stage;
	/**
	 * One map per stage with the keys "stageid" and "stagename", filled by doQueryStage; a picker
	 * index is a position in this list.
	 */
	private ArrayList<HashMap<String, String>> list_stage = new ArrayList<HashMap<String, String>>();

    private boolean requery=false;
    /**
     * True only after doQuery finds that more pages remain; it decides whether a footer tap loads
     * more and which footer state is shown.
     */
    private boolean lastitem_requestmore=false;
    private String needpagecount="true";
    /**
     * Paging strings parsed with Integer; they stay null until a search is confirmed, which sets
     * them to "0" and "20".
     */
    private String startidx;
    private String pagerownum;
    
    /**
     * Path of the last saved file, or empty when there is nothing to open; read when the user
     * confirms the download alert.
     */
    private String downloadfilepath = "";
    
    private ProgressDialog mProgressDialog;
    private ProgressDialog mSearchingDialog;
	private PelrefenApp appstate;
	
	/**
	 * Becomes true once stages are loaded or one is picked; after that, tapping the stage field
	 * opens the picker instead of fetching the stages again.
	 */
	private boolean initflag = false;
	/**
	 * An empty id means no stage is chosen, and confirming the search then shows a prompt instead
	 * of querying.
	 */
	private String selectedstageid = "";
	private String selectedstagename = "";
	private DataSetRequest dsr;
	private BAMethod ba;

	/** The screen now shown; a task finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.querylistview);
        appstate = (PelrefenApp) getApplicationContext();
		// Used only by doQueryStage, to call the server's stage lookup with this session.
		ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface",appstate.getSessionid(),ConstSet.base);
		
        String store = null;
        String gridcode = "func-salesstquery-grid";
        String queryType = "query";
        String dataSource = "salesstqueryquery";
        String moduleid = "FuncSalesstqueryNorQuery";
        // 要求和的字段
        String sumfieldnames="goodsqty";
        String stagetype="SALESFLOWS";
        String stageid="1";
        // The stageid "1" given here is only a default; the confirmed search writes the chosen
        // stage into dsr.stageid.
        dsr = new DataSetRequest(store,
				  gridcode, queryType, dataSource,moduleid,sumfieldnames,stagetype,stageid,appstate.getSessionid());
        
        // Created once here rather than inside the search dialog, so a stage name set by the
        // picker or by retStageTask is already in the field when the dialog shows it.
        input2 = new EditText(this);
        
		//设置页面中的查询、下载和关闭按钮
        mTextview = (TextView)findViewById(R.id.TextView01);
        mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
        mButtonDownload = (Button)findViewById(R.id.ButtonDownload);
        mButtonClose = (Button)findViewById(R.id.ButtonClose);
        mButtonDownload.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					download();
				}
			
        });        
        mButtonQuery.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				queryActivity.this.showDialog(DIALOG_SEARCH);
				
			}
		});
        
        mButtonClose.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
			public void onClick(View v) {
				queryActivity.this.onBackPressed();
				
			}
        });

        list1.clear();
        //设置listview
        mListview = (ListView)findViewById(R.id.ListView01);
        mListview.setFastScrollEnabled(true);
        // These keys match the keys doQuery puts into each row map, in the same order as the view
        // ids below.
        String[] titlekeys = {"goods","goodsstatus","lotno","goodsqty","invaliddate"};

        adapter = new ExtendSimpleAdapter(this,
                list1, R.layout.salesst_listitem,
                titlekeys,
                new int[]{R.id.textViewGoods,R.id.textViewGoodsstatus,R.id.textViewLotno,R.id.textViewGoodsqty,R.id.textViewInaliddate});

        adapter_stage = new SimpleAdapter(this,
                list_stage, R.layout.salesflow_stage_listitem,
                new String[]{"stagename"},
                new int[]{R.id.textViewStagename});

        //listview的点击事件，点击最后一项加载更多
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            // With no header view, the footer sits just after the data rows, so its position
            // equals list1.size(); for example, with 20 rows the footer is at position 20.
            if (position==list1.size()&&lastitem_requestmore){
            //最后一个项，请求更多数据
              nextPage();
            }
          }
        });
        // On older platform versions a footer must be added before setAdapter.
        mListview.addFooterView(footerLayout);
        
        mListview.setAdapter(adapter);
        // 站点
        if (beforeQuery()) {
			new retStageTask().execute();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
    	// Managed dialogs are built once per id and reused by later showDialog calls, so the
    	// search form and its views persist between searches.
    	Dialog dialog = null;
        switch (id) {
	        case DIALOG_SEARCHING:				
	            mSearchingDialog = new ProgressDialog(this);
	            mSearchingDialog.setMessage("正在查询数据...");
	            mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mSearchingDialog.setCancelable(true);
	            mSearchingDialog.show();
	            dialog = mSearchingDialog;
	            break;
			case DIALOG_DOWNLOAD_PROGRESS: // 我们定义的处理下载的dialog
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("下载文件...");
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				dialog = mProgressDialog;
				break;
	    	case DIALOG_STAGE:// 站点选择框  
		            AlertDialog.Builder alertDlg_stage = new AlertDialog.Builder(queryActivity.this);  
		            alertDlg_stage.setTitle("请选择站点");  
		            // -1 leaves no stage checked; which is the row index in list_stage because the
		            // adapter is backed by that list.
		            alertDlg_stage.setSingleChoiceItems(adapter_stage, -1,  
		                    new DialogInterface.OnClickListener() {  
		                        public void onClick(DialogInterface dialog,int which) {
		                        	HashMap<String, String> m = list_stage.get(which);
		                    		selectedstageid = m.get("stageid");
		                    		selectedstagename = m.get("stagename");
		                    		input2.setText(selectedstagename);
		                    		dialog.dismiss();
		                    		initflag = true;
		                        }  
		                    });      
		            dialog = alertDlg_stage.create();  
		            break;
	        case DIALOG_SEARCH: //弹出搜索框，输入查询条件
	        	ScrollView scrollview = new ScrollView(this);

	        	final EditText input=new EditText(this);
	        	input.setHint(R.string.salesflow_searchstr);
	        	
				input2.setHint("请选择站点");
				// TYPE_NULL keeps the keyboard away, so the field acts as a button that opens the
				// stage picker or first loads the stages.
				input2.setInputType(InputType.TYPE_NULL);
				input2.setOnClickListener(new Button.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						if (!initflag) { // 第一次查询先去查询站点信息
				            if (beforeQuery()) {
								new retStageTask().execute();
							}
						} else {
							queryActivity.this.showDialog(DIALOG_STAGE);
						}
					}
			
        		});        

					
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(input2);
				ll.addView(input);
				scrollview.addView(ll);
				
	        	dialog = new AlertDialog.Builder(queryActivity.this)
	            .setTitle(R.string.str_search)
	            .setView(scrollview)
	            .setPositiveButton(R.string.ok,
	    	            new DialogInterface.OnClickListener() {
	
	    	                public void onClick(DialogInterface dialog, int whichButton) {
	
	    	                	String theinput=input.getText().toString();
	    	                	ArrayList<HashMap> cons= new ArrayList<HashMap>();
	    	                	if (theinput!=null&&!"".equals(theinput)){
	    	                		// The condition value is the text with a "%" in front, e.g.
	    	                		// "abc" becomes "%abc"; an empty text adds no condition.
	    	                		cons.add(MakeupConditions.ceq("goodsname", "%"+theinput));
	    	                	}
	    	                	// A stage is required: an empty or null id only shows a prompt and
	    	                	// leaves the current results as they are.
	    	                	if ("".equals(selectedstageid) || selectedstageid == null){
	    	                		new AlertDialog.Builder(queryActivity.this)
	    	                		.setTitle("提示")
	    	                		.setMessage("请选择站点")
	    	                		.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
	    	                			public void onClick(DialogInterface dialog, int whichButton) { 
	    	                			}
	    	                		}).show();
	    	                	} else {
	    	                		dsr.stageid = selectedstageid;
	    	                		
	    	                		// A new search restarts paging at row 0 with 20 rows a page
	    	                		// and drops the old rows and the more-pages flag.
	    	                		startidx = "0";
	    	                	    pagerownum = "20";
		    	                    requery =false; 
		    	                    lastitem_requestmore=false;
		    	                    list1.clear();  
		    	                    // Clears the earlier search's conditions before adding the new
		    	                    // ones, so an old name filter does not carry over.
		    	                    dsr.clearCondition();
		    	                    dsr.pushConditions(cons);
		    	                    if (beforeQuery()) {
										new QueryTask().execute();
		    	                    	Log.v("testquery","theinput----->"+theinput);
									}
	    	                	}
	    	                	
	    	                }
	
	    	            }
	    	            ).setNegativeButton(R.string.cancel, null)
	    	            .create();
	    	    break;
	        
        }
    	
        return dialog;
    }
	
    /**
     * Moves to the next page. For example, startidx "0" with pagerownum "20" becomes "20", and
     * then "40".
     */
    public void nextPage(){
    	// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
    	lastitem_requestmore=false;
    	int newindx = new Integer(startidx)+new Integer(pagerownum);
    	startidx = String.valueOf(newindx);
    	adapter.notifyDataSetChanged();
    	mListview.setSelection(list1.size()+1);
        if (beforeQuery()) {
			new QueryTask().execute();
		}
    }

	
	/**
	 * Runs on the background thread of QueryTask. It returns "" on success, or else an error or
	 * no-data text that onPostExecute shows in mTextview.
	 */
	@Override
	public String doQuery() {//查询调用的逻辑
		JSONObject retObj = null;
		retObj = dsr.requestData(startidx, pagerownum, needpagecount);
		try {
			// Any reply that has an "error" key counts as a failure, whatever else it holds.
			Iterator<String> it = retObj.keys();
			boolean iserror = false;
			while (it.hasNext()) {
				String key = it.next();
				if ("error".equals(key)) {
					iserror = true;
					break;
				}
			}

			if (iserror) {// 有错误
				return retObj.get("error").toString();
			} else {// 操作成功

				JSONArray jsa = retObj.getJSONArray("rows");
				// A missing key throws JSONException, which is caught below and returned as the
				// message.
				String totalpage = retObj.getString("totalpage");
				String totalrows = retObj.getString("totalrows");
				if (jsa.length() > 0) { // 列表界面

					for (int i = 0; i < jsa.length(); i++) {
						JSONObject map = jsa.getJSONObject(i);
	                    Map<String,String> m = new HashMap<String,String>();
	                    String goodsqty = map.getString("goodsqty");
	                    // The row whose rownum_ carries the summary marker is the total row: its
	                    // quantity goes into sumfieldString, not into the list.
	                    if(map.getString("rownum_").equals("汇总合计")){//汇总合计
	                        this.sumfieldString="合计:"+goodsqty;
	                    }else{
	                    	StringBuffer str = new StringBuffer();
	                        String goodsstatus = map.getString("goodsstatus");
	                        String invaliddate = map.getString("invaliddate");
	                        String lotno=map.getString("lotno");
	                        // The lot number gets a label unless it holds the no-stock marker
	                        // text, which is shown as it is.
	                        if(!"无货".equals(lotno)){
	                            lotno="批号:"+lotno;
	                        }
	                        
	                        String opcode = map.getString("opcode");
	                        String goodsname = map.getString("goodsname");
	                        String goodstype = map.getString("goodstype");
	                        String goodsunit = map.getString("goodsunit");
	                        String prodarea = map.getString("prodarea");
                            // The goods column joins code, name, type, unit and area with "/",
                            // e.g. "A1/Name/Type/Box/Area".
                            str.append(opcode+"/");
                            str.append(goodsname+"/");
                            str.append(goodstype+"/");
                            str.append(goodsunit+"/");
                            str.append(prodarea);                      
	                        
	                        m.put("goodsstatus","状态:"+goodsstatus);
	                        m.put("goods", str.toString());
	                        m.put("invaliddate","失效期:"+invaliddate);
	                        m.put("lotno",lotno);
	                        m.put("goodsqty","数量:"+goodsqty);
	                        addRow(list1, m, adapter);
	                    }

					}
		            // Integer division gives the current page: with totalpage 3, startidx 20 and
		            // pagerownum 20 the page is 2, so more remain; at startidx 40 the page is 3
		            // and the flag goes false.
		            if(new Integer(totalpage)>((new Integer(startidx)/(new Integer(pagerownum)))+1)){
		            	//页数总数大于当前页数+1 
		                lastitem_requestmore=true;
		            }else{
		                lastitem_requestmore=false;
		            }

					return "";
				} else {// 没有数据
					// An empty page returns this text and leaves lastitem_requestmore as it was,
					// which is false after both a new search and nextPage.
					return "没有查找到相关品种信息";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}		
	}
	
	/**
	 * Needs rows on screen first. The export URL comes from dsr's current request, with these
	 * field names in column order.
	 */
	public void download(){
		if (list1.size()==0){
			mTextview.setText("还没有查询到数据，不能下载!");
			return;
		}
		//下载导出
        String downloadExeclfieldnames="opcode,goodsname,goodstype,goodsunit,prodarea,goodsstatus,invaliddate,lotno,goodsqty";
        String urlstr = dsr.download("FuncSalesstqueryDownLoad", downloadExeclfieldnames);
		if (beforeQuery()) {
			new DownloadFileAsync().execute(urlstr);
		}
	}
	
    /**
     * onPreExecute puts the footer in state 3; onPostExecute picks state 2 or 4 from the flag that
     * doQuery set on the background thread.
     */
    class QueryTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String restr= doQuery();
			return restr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (lastitem_requestmore) {
				showFooter(2);
			} else {
				showFooter(4);
			}
			// On success the result is "", which clears any earlier message.
			mTextview.setText(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showFooter(3);
			mTextview.setText("");
		}


		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	
	}
	
	
	//增加站点信息 start
	
	class retStageTask extends AsyncTask<Map, String, String> {
		
		@Override
		protected String doInBackground(Map... params) {
			// Returns "success" or a text to show; onPostExecute branches on that exact string.
			String ret = doQueryStage();
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A screen recreated meanwhile (e.g. turned) looks the stages up itself.
			if (current != queryActivity.this) {
				return;
			}
			// Closes the spinner opened in onPreExecute.
			queryActivity.this.dismissDialog(DIALOG_SEARCHING);
			if ("success".equals(result)) {
				initflag = true;
				// A single stage is chosen at once without showing the picker; two or more open
				// the picker.
				if (list_stage.size() == 1) {
					HashMap<String, String> m = list_stage.get(0);
					selectedstageid = m.get("stageid");
					selectedstagename = m.get("stagename");
					input2.setText(selectedstagename);
				} else {
					queryActivity.this.showDialog(DIALOG_STAGE);
				}
			} else {
				new AlertDialog.Builder(queryActivity.this)
				.setTitle("提示")
				.setMessage(result)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
					}
				}).show();
			}

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			queryActivity.this.showDialog(DIALOG_SEARCHING);
		}
	}

	
	/**
	 * Calls the server method retStage of the module FuncSalesflowsqueryNorQuery through ba, with
	 * one empty parameter map. An exception from invoke returns its message instead of "success".
	 */
	public String doQueryStage() {
		JSONObject retObj = null;
		
		Map retCondition=new HashMap();
		retCondition.put("moduleid", "FuncSalesflowsqueryNorQuery");
		retCondition.put("methodName", "retStage");
		retCondition.put("callbackRely", "");
		List ls = new ArrayList();
		ls.add(new HashMap());
		retCondition.put("params", ls);
		
		try {
			retObj = (JSONObject) ba.invoke(retCondition);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
		
		try {
			Iterator<String> it = retObj.keys();
			boolean iserror = false;
			while (it.hasNext()) {
				String key = it.next();
				if ("error".equals(key)) {
					iserror = true;
					break;
				}
			}

			if (iserror) {// 有错误
				Object retval = retObj.get("error");
				return retval.toString();
			} else {// 操作成功
				
				// Here the rows sit under "data", while in doQuery they are at the top level.
				JSONObject data = (JSONObject)retObj.get("data");
				JSONArray jsa = data.getJSONArray("rows");
				if (jsa.length() > 0) { // 列表界面
					// Cleared only when rows came back, so an empty reply keeps any stages loaded
					// earlier.
					list_stage.clear();

					for (int i = 0; i < jsa.length(); i++) {
						JSONObject map = jsa.getJSONObject(i);
	                    Map<String,String> m = new HashMap<String,String>();
	                    StringBuffer str = new StringBuffer();
	                    
	                    String stageid = map.getString("stageid");
	                    String stagename = map.getString("stagename");
	                    
	                    m.put("stageid",stageid);
	                    m.put("stagename",stagename);
	                    list_stage.add((HashMap)m);
					}
					return "success";
				} else {// 没有站点
					return "没有查找到该用户的站点信息";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}		
	}
	// 增加站点信息 end
	
	/**
	 * 下载所有的文件到本地sd，正常下载异步io
	 * */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		//要注意的是，这个里面，做view是不支持线程安全的，所以需要publishProgress(String.valueOf((int) (total * 100 / lenghtOfFile)));进行异步调用

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			queryActivity.this.showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... urls) {
			
			int count;
			HttpGet request = new HttpGet(urls[0]);		
			// Sends the session id as the Cookie header, so the download runs in the same server
			// session as the queries.
			request.setHeader("Cookie",appstate.getSessionid());//设置报头
				try {
					HttpClient client=new DefaultHttpClient();
					HttpResponse httpResponse=client.execute(request);
					
		            // Any status other than 200 returns the failure text, and nothing is written.
		            if (httpResponse.getStatusLine().getStatusCode() == 200)//这里如过服务器返回的是返回数据的code=200才是对的
		            {
			    			HttpEntity httpEntity=httpResponse.getEntity();
		                InputStream   is=httpEntity.getContent();
		                long lenghtOfFile = httpEntity.getContentLength();


		                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		                Calendar calendar=Calendar.getInstance();
		                // 创建一个gzmpc目录
		                File f=new File("/sdcard/pelrefen/");
		                // mkdir creates only the last directory level.
		                if(!f.exists() && !f.isDirectory()) {
		                	f.mkdir();
		                }
		                // 保存文件为电子表格
		                String filename = "/sdcard/pelrefen/salesst" + sdf.format(calendar.getTime()) + ".xls";
		        		OutputStream output = new FileOutputStream(filename);
		        		// getContentLength returns -1 when the length is unknown; the fixed guess
		        		// keeps the percentages positive, though they can pass 100 for larger
		        		// files.
		        		if (lenghtOfFile == -1) { // 长度未知时使用默认值
		        			lenghtOfFile = 29696;
		        		}

		        		byte data[] = new byte[1024];
		        		long total = 0;
		        		int downloadCount = 0;
		        		while ((count = is.read(data)) != -1) {
		        					total += count;
		        					// publishing the progress....
		        					if(downloadCount == 0 || (int)(total*100/lenghtOfFile)-downloadCount>0){
		        						downloadCount++;
		        						publishProgress(""+(int) (total*100/lenghtOfFile));
		        					}
		        					
		        					output.write(data, 0, count);
		        		}

		        		output.flush();
		        		output.close();
		        		is.close();
		        		// Message and path are joined by "#" and split apart again in
		        		// onPostExecute.
		        		return "文件已下载在以下路径:" + filename + "#" + filename;
		                
		            } else {
		            	return "下载文件失败!";
		            }
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			// Reached after any caught exception; onPostExecute turns null into the failure text.
			return null;

		}

		protected void onProgressUpdate(String... progress) {
			 Log.d("ANDRO_ASYNC",progress[0]);
			 // Runs on the UI thread, turning the percent text back into a number for the
			 // horizontal bar.
			 mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String message) {

			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
			// closes; the answer is shown there.
			closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
			
			if (message == null) {
				message = "下载文件失败!";
			}
			// Only the success text contains "#", so pos > 0 marks a file that can be opened.
			int pos = message.indexOf("#");
			
			downloadfilepath = "";
			if (pos > 0) {
				
				downloadfilepath = message.substring(pos + 1);
				message = message.substring(0, pos);
				
				message += "\n打开文件?\n(需要先安装阅读Excel文件的软件)";
			}
			
			// Built on current, so the alert and its buttons belong to the screen that is showing
			// now.
			new AlertDialog.Builder(current)
    		.setTitle("提示")
    		.setMessage(message)
    		.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
    			public void onClick(DialogInterface dialog, int whichButton) { 
    				if(!"".equals(downloadfilepath)) {
    					// android打开新的Activity  
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setAction(android.content.Intent.ACTION_VIEW);
						File attachFile = new File(downloadfilepath);
						intent.setDataAndType(Uri.fromFile(attachFile),
								"application/vnd.ms-excel");
						try {
							current.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							current.mTextview.setText("没有找到阅读Excel文件的软件");
						}
    				}
    			}
    		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    			}
    		}).show();
		}

	}

}
