/*
 * Shows a paged list of sales orders fetched from a server, lets the user filter them by customer,
 * goods and date range, opens a detail screen for a tapped order, and downloads the result as a
 * spreadsheet file. The search dialog builds a list of conditions, resets the paging state and
 * pushes the conditions into dsr. QueryTask then runs doQuery off the main thread. doQuery appends
 * each page's rows to list1 through addRow and sets lastitem_requestmore, which onPostExecute and
 * a footer tap read to decide whether nextPage may fetch the next page. Downloading asks dsr for a
 * URL, then DownloadFileAsync streams the response to a timestamped file and offers to open it.
 */
package com.pelrefen.Activity.func.myorder;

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
import com.pelrefen.sf.R;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class queryActivity extends BaseActivity {

	/** The screen now shown; a download finishing after the screen was recreated reports to it. */
	static queryActivity current;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		this.setContentView(R.layout.myorder_querylistview);
		//初始化DSR
		String store = null;
		String gridcode = "func-myordermgr-3g-grid";
		String queryType = "table";
		String dataSource = "scm_sa_doc_phone_v";
		String querymoduleid = "FuncMyordermgrNorQuery";
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		// Every later query and the download URL are built from this DataSetRequest, with the
		// session id included, so it must exist before any button can be pressed.
		dsr = new DataSetRequest(store, gridcode, queryType, dataSource, querymoduleid, sumfieldnames, stagetype, stageid, appstate.getSessionid());
		
		mTextview = (TextView)findViewById(R.id.TextView01) ;
		mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button)findViewById(R.id.ButtonDownload);
		mButtonClose = (Button)findViewById(R.id.ButtonClose);
		
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//执行下载
				download();
			}
		});
		
		//查询
		mButtonQuery.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SEARCH);
			}
		});
		
		mButtonClose.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				//返回
				onBackPressed();
			}
		});
		
		// list1 is emptied before the adapter wraps it, so a recreated screen starts with no rows;
		// rows that addRow adds later go into this same list, so no new adapter is needed.
		list1.clear();
		mListview = (ListView)findViewById(R.id.ListView01);
		// Each key in the String array feeds the view id at the same index; doQuery fills rows
		// with these keys plus salesid, which is not displayed but is read when a row is tapped.
		adapter = new ExtendSimpleAdapter(
				  this,
                  list1,//数据来源 
                  R.layout.myorder_listitem,//ListItem的XML文件实现 
                  new String[] {"credate", "customopcode", "customer", "total", "targetpostname", "sowmsstatus", "completed"},  //属性数据,
                  new int[] {R.id.textViewCredate, R.id.textViewcustomopcode, R.id.textViewcustomer, R.id.textViewTotal, R.id.textViewTargetpostname, R.id.textViewSowmsstatus, R.id.textViewCompleted}  //view的id
              );
		
		//添加点击 
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				// The footer added below sits at index list1.size(), one past the last data row,
				// so a tap there asks for more rows instead of opening an order.
				if (position==list1.size()){
					//点击lastitem处理
					//判断是否请求更多资源
					if (lastitem_requestmore){
						//尝试请求更多
						nextPage();
					}
				}else if(position <= list1.size() - 1) {
					// salesid was put there by doQuery; a row without it opens nothing.
					Map<String, Object> row = (HashMap) list1.get(position);
					String salesid = (String)row.get("salesid");
					if( salesid != null ){
						Intent intent = new Intent(queryActivity.this, detailActivity.class);
						
						Bundle myBundelForName = new Bundle();
						myBundelForName.putString("salesid", salesid.toString());
						
						intent.putExtras(myBundelForName);
						startActivity(intent);
					}
				
				} 
			} 
		}); 

		
		
		
		// The footer is added before setAdapter, because older ListView versions accept footer
		// views only before an adapter is set.
		mListview.addFooterView(this.footerLayout);
		mListview.setAdapter(adapter);
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SEARCHING: {
			mSearchingDialog = new ProgressDialog(queryActivity.this);
			mSearchingDialog.setMessage("正在查询数据...");
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置成旋转的等待样式
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			return mSearchingDialog;
		}
		// 文件下载
		case DIALOG_DOWNLOAD_PROGRESS: {
			mProgressDialog = new ProgressDialog(queryActivity.this);
			mProgressDialog.setMessage("下载文件...");
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		}
		// showDialog builds a managed dialog like this one only once per screen and then reuses
		// it, so the inputs and pickers keep their last values between searches.
		case DIALOG_SEARCH: {
			
			//动态创建控件
			ScrollView scrollview = new ScrollView(this);
			final EditText customerInput = new EditText(this);
			final EditText goodsInput = new EditText(this);
			final TextView startLabel = new TextView(this);
			final TextView endLabel = new TextView(this);
			final DatePicker startPicker = new DatePicker(this) ;
			final DatePicker endPicker = new DatePicker(this) ;
			// Both pickers start at today; their listeners do nothing, so the dates are read only
			// when OK is pressed.
			Calendar c = Calendar.getInstance();
			
			//Initialization
			startPicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), new DatePicker.OnDateChangedListener(){

				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
				}
				
			});
			endPicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), new DatePicker.OnDateChangedListener(){

				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
				}
				
			});
			startLabel.setText(R.string.startdate);
			startLabel.setTextColor(Color.WHITE);
			startLabel.setTextColor(Color.WHITE);
			endLabel.setText(R.string.enddate);
			startLabel.setTextColor(Color.WHITE);
			endLabel.setTextColor(Color.WHITE);
			
			customerInput.setHint("客户名称/编码");
			goodsInput.setHint("品名/拼音/编码");
			
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(customerInput);   
			ll.addView(goodsInput);   
			ll.addView(startLabel);
			ll.addView(startPicker);
			ll.addView(endLabel);
			ll.addView(endPicker);
			scrollview.addView(ll);
			
		     Dialog dlg = new AlertDialog.Builder(this)
             .setTitle(R.string.str_search)
             .setView(scrollview)
             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					
					ArrayList<HashMap> cons = new ArrayList<HashMap>();
					
					//客户名称/编码
					String customerText = customerInput.getText().toString();
					// getText().toString() gives an empty string, not null, for a blank field, so
					// the empty check is the one that skips the condition.
					if( customerText != null && !"".equals(customerText) ){
						// Text starting with an ASCII digit (48–57) is matched as a customer code,
						// e.g. "1023" becomes a clike on customopcode; other text, e.g. "Li",
						// matches customname with "%" put in front.
						int firstChar = customerText.charAt(0);
						if( firstChar >=48 && firstChar <= 57 ){//是数字
							//按客户编码
							cons.add(MakeupConditions.clike("customopcode", customerText));
						}else{
							cons.add(MakeupConditions.clike("customname", "%"+customerText));
						}
					}
					
					String goodsText = goodsInput.getText().toString();
					if( goodsText != null && !"".equals(goodsText) ){
						int firstChar = goodsText.charAt(0);
						// A first char in 65–122 picks a prefix search: "A1" matches goodsopcode
						// "A1%", "ab" matches goodspinyin "AB%", and a single letter "a" matches
						// goodsopcode "A%". Any other first char, such as a Chinese character,
						// searches goodsname for the text anywhere. Single quotes are doubled so
						// the text stays inside the SQL literal.
						if( firstChar >= 65 && firstChar <= 122 ){//是大小写字母
							if( goodsText.length() > 1 ){
								int secondChar = goodsText.charAt(1);
								if( secondChar >=48 && secondChar <= 57 ){//第2个是数字
									//按商品编码搜索
									String sql = " exists (select 1 from scm_sa_dtl_v b where b.salesid = t.salesid and b.goodsopcode like '"+goodsText.toUpperCase().replace("'", "''")+"%')";
									cons.add(MakeupConditions.cstr(sql));
								}else{
									String sql = " exists (select 1 from scm_sa_dtl_v b where b.salesid = t.salesid and b.goodspinyin like '"+goodsText.toUpperCase().replace("'", "''")+"%')";
									cons.add(MakeupConditions.cstr(sql));
								}
							}else{
								//按商品编码搜索
								String sql = " exists (select 1 from scm_sa_dtl_v b where b.salesid = t.salesid and b.goodsopcode like '"+goodsText.toUpperCase().replace("'", "''")+"%')";
								cons.add(MakeupConditions.cstr(sql));
							}
						}else{//按品名搜索
							String sql = " exists (select 1 from scm_sa_dtl_v b where b.salesid = t.salesid and b.goodsname like '%"+goodsText.replace("'", "''")+"%')";
							cons.add(MakeupConditions.cstr(sql));
						}
					}
					
					// getMonth is zero-based, hence the +1: a month index of 2 is written as
					// "-3-", with no zero padding.
					String credate = new StringBuilder().append(startPicker.getYear()).append("-").append(
                            startPicker.getMonth() + 1).append("-").append(
                                    startPicker.getDayOfMonth()).toString();
					String credate2 = new StringBuilder().append(endPicker.getYear()).append("-").append(
                            endPicker.getMonth() + 1).append("-").append(
                                    endPicker.getDayOfMonth()).toString() ;
					HashMap condition = new HashMap();
					condition.put("fieldName", "credate");
					condition.put("opera", "oper_between");
					condition.put("value1", credate);
					// The end value gets " 23:59:59" so orders created at any time on the last
					// chosen day fall inside the between range.
					condition.put("value2", credate2 + " 23:59:59");
					cons.add(condition);
					//重置重新发出
					startidx = "0";
					pagerownum = "20";
					requery = false;
					lastitem_requestmore = false;
					//重置，清空原获取数据
					list1.clear();
					dsr.clearCondition();
					//设置新的参数
					dsr.pushConditions(cons);					
					
					//Thread查询服务器
					if( beforeQuery() ){
						new QueryTask().execute();
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
		    return dlg;
		}
		default:
			return null;
		}
	}
	
	public void nextPage(){
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// Offsets are kept as strings: with startidx "20" and pagerownum "20" the next startidx is
		// "40".
		int tmp_nextstartidx = new Integer(startidx).intValue()+new Integer(pagerownum).intValue();
		startidx = String.valueOf(tmp_nextstartidx);
		if( beforeQuery() ){
			new QueryTask().execute();
		}
	}
	
	// 前台调用
	class QueryTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			//执行(1)
			String restr = doQuery();
			  
			//返回(4)
			return restr;
		}

		@Override
		protected void onPostExecute(String result) {
			//返回(5)
			super.onPostExecute(result);
			
			//显示lastitem
			if( lastitem_requestmore ){
				showFooter(2);
			}else{
				showFooter(4);
			}
			mTextview.setText(result);
		}

		@Override
		protected void onPreExecute() {
			//执行(0)
			super.onPreExecute();
			showFooter(3);
			mTextview.setText("");
		}

		@Override
		protected void onProgressUpdate(String... values) {
			//执行(2)
			super.onProgressUpdate(values);
		}

	}

	@Override
	public String doQuery(){
		// 返回数据: {totalrows, totalpage, rows:[...]}, 出错时含 error

		JSONObject obj = dsr.requestData(startidx, pagerownum, needpagecount);
		try {
			
			for( Iterator<String> it = obj.keys(); it.hasNext(); ){
				String key = it.next();
				if( "error".equals(key) ){
					String errStr = obj.get("error").toString();
					return errStr;
				}
			}
			
			JSONArray rows = obj.getJSONArray("rows");
			String totalpage = obj.getString("totalpage");
			// getString throws when the key is absent, so a response without totalrows is reported
			// by the catch below.
			obj.getString("totalrows");
			
			if (rows.length() > 0) {
				
				for (int j = 0; j < rows.length(); j++) {
					JSONObject rowObj = rows.getJSONObject(j);
					Map<String, String> row = new HashMap<String, String>(); 
					String total = rowObj.getString("total");
					String credate ;
					String salesid ;
					String targetpostname ;
					String completed ;
					String customopcode;
					String customname;
					String sowmsstatus;
					// A row whose rownum_ is "汇总合计" carries the grand total; it is not added to
					// the list, only its total goes into sumfieldString.
					if(rowObj.getString("rownum_").equals("汇总合计")){
						sumfieldString = "金额合计:" + total;
					}else{
						credate = rowObj.getString("credate");
						salesid = rowObj.getString("salesid");
						targetpostname = rowObj.getString("targetpostname");
						completed = rowObj.getString("completed");
						customopcode = rowObj.getString("customopcode");
						customname = rowObj.getString("customname");
						sowmsstatus = rowObj.getString("sowmsstatus");
						row.put("customopcode", "(" + customopcode + ")");
						row.put("customer", customname );
						row.put("credate", "订单日期:" + credate);
						row.put("salesid", salesid);
						row.put("targetpostname", "送货地址:" + targetpostname);
						row.put("completed", "状态:" + completed);
						row.put("total", "金额:" + total);
						// Semicolons in sowmsstatus become line breaks, so each processing step
						// shows on its own line.
						sowmsstatus = sowmsstatus.replaceAll(";", "\n");
						row.put("sowmsstatus", "订单处理情况:\n" + sowmsstatus);
						addRow(list1, row, adapter);
					}
				}
			
				
				//判断是否还有
				if( new Integer(totalpage).intValue() > new Integer(startidx).intValue() / new Integer(pagerownum).intValue()+1){
					lastitem_requestmore = true;
				}else{
					lastitem_requestmore = false;
				}

			} else {
				// An empty page clears the flag and returns the no-data message; this also happens
				// when a page past the last one comes back empty.
				lastitem_requestmore = false;
				return "没有查找到相关信息";
			}
			return "";
			
		} catch (JSONException e) {
			e.printStackTrace();
			// The exception message is returned as the status text, and rows added before the
			// failure stay in list1.
			return e.getMessage();
		}
	}

	
	public void download(){
		// A download needs at least one loaded row; its URL comes from dsr with the download
		// module name and the comma-separated column list.
		if( list1.size()==0 ){
			mTextview.setText("还没有查询到数据，不能下载!");
		}else{
			String urlstr = dsr.download("FuncMyordermgrDownLoad", "credate,salesid,customopcode,customname,total,targetpostname,completed");
			if( beforeQuery() ){
				new DownloadFileAsync().execute(urlstr);
			}
		}
	}
	
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			HttpGet request = new HttpGet(aurl[0]);
			// The session id is sent as the value of the Cookie header.
			request.setHeader("Cookie", appstate.getSessionid());
			
			int count;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				
				int code = (response.getStatusLine().getStatusCode());
				// A status other than 200 returns "0", which onPostExecute treats as a failure,
				// the same as null after an exception.
				if( code == HttpStatus.SC_OK ){
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					long lenghtOfFile = entity.getContentLength();

					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					Calendar ca = Calendar.getInstance();

					//创建目录
					File file = new File("/sdcard/pelrefen/");
					if(!file.exists() && !file.isDirectory()){      
						file.mkdir();    
					}
					file = new File("/sdcard/pelrefen/document/");
					if(!file.exists() && !file.isDirectory()){      
						file.mkdir();    
					}

					//创建文件
					String fileaddress = "/sdcard/pelrefen/document/" + formatter.format(ca.getTime()) + ".xls" ;
					OutputStream output = new FileOutputStream(fileaddress);

					
					long total = 0;

					// 长度未知时按默认大小计算进度
					if( lenghtOfFile == -1 ){
						lenghtOfFile = 1024*29;
					}
					int evencount = 0;

					byte data[] = new byte[1024]; 
					while ((count = inputStream.read(data)) != -1) {
						total += count;

						// A percentage is published for the first chunk and whenever it exceeds
						// evencount, which grows by one per publish. For a 10240-byte file read in
						// 1024-byte chunks: 10% is published (evencount becomes 1), then 20% is
						// published because 20-1>0, and so on.
						if(evencount==0 || (int)((total*100)/lenghtOfFile)-evencount > 0 ){
							publishProgress(""+(int)((total*100)/lenghtOfFile));
							evencount ++;
						}

						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					inputStream.close();
					
					return fileaddress;
				}else{
					return "0";
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// Each update is a whole percentage sent as a string, parsed back to int for the bar.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			// A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog closes.
			closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
			downloadfilepath = "";
			String message = "下载完成!\n打开文件?\n(需要先安装阅读Excel的软件)";
			if( result != null && !"0".equals(result) ){
				downloadfilepath = result;
			}else{
				message = "文件下载失败，请重新下载";
			}
			
			// The result dialog is built on current rather than this, so it appears on the live
			// screen.
			new AlertDialog.Builder(current)
			.setTitle("提示")
			.setMessage(message) 
			.setPositiveButton("确定",  
	                new DialogInterface.OnClickListener() {  
	                    @Override  
	                    public void onClick(DialogInterface dialog, int which) {  
	                    	// downloadfilepath is empty after a failure, so OK then only closes
	                    	// the dialog.
	                    	if( !"".equals(downloadfilepath) ){
	                    		
	    	                    Intent intent = new Intent("android.intent.action.VIEW");
								intent.setAction("android.intent.action.VIEW");
								File attachFile = new File(downloadfilepath); 
								// The file is opened by a VIEW intent with the Excel MIME type; if
								// no app handles it, ActivityNotFoundException is caught and the
								// message goes to the status line.
								intent.setDataAndType(Uri.fromFile(attachFile), "application/vnd.ms-excel"); 
								try {
									current.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									current.mTextview.setText("没有找到阅读Excel文件的软件");
								}
	    	                	
	                    	}
	                    }  
	            })
	            .setNegativeButton("取消",  
	                new DialogInterface.OnClickListener() {  
	                    @Override  
	                    public void onClick(DialogInterface dialog, int which) {  
	                    }  
	                }).show();
		}
	}
	
}
