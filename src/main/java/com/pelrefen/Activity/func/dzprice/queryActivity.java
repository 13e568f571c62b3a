/*
 * A price lookup screen searches goods on a server and can export the results as a spreadsheet
 * file. A search dialog turns the typed text into one like-condition on code, pinyin or name.
 * QueryTask then fetches pages through DataSetRequest in the background, and doQuery appends each
 * row to list1 behind the list's adapter. Tapping the list footer loads the next page. The paging
 * fields startidx, pagerownum and lastitem_requestmore are shared by the dialog, nextPage and
 * doQuery. The download button asks DataSetRequest for an export URL, and DownloadFileAsync saves
 * that file under /sdcard/pelrefen, reports progress, and offers to open the file.
 */
package com.pelrefen.Activity.func.dzprice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelrefen.Activity.BaseActivity;
import com.pelrefen.Activity.ExtendSimpleAdapter;
import com.pelrefen.BA.DataSetRequest;
import com.pelrefen.sf.R;
import com.pelrefen.util.PelrefenApp;
import com.pelrefen.util.MakeupConditions;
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
	
	/** The screen now shown; a download finishing after the screen was recreated reports to it. */
	static queryActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		setContentView(R.layout.dzprice_querylistview);
		
		appstate = (PelrefenApp)getApplicationContext();
		
		//data set request init instance
		String store = null;
		String gridcode = "func-dzpricequery-grid";
		String queryType ="query";
		String dataSource = "searchDzPriceQuery";
		String querymoduleid = "FuncDzpricequeryNorQuery";
		
		String sumfieldnames = "";
		String stagetype = "";
		String stageid = "";
		
		// The grid code, data source and query module id choose the server-side query, and the
		// application's session id goes with every request.
		dsr = new DataSetRequest(store, gridcode, queryType, dataSource, querymoduleid, sumfieldnames, stagetype, stageid, appstate.getSessionid());
		
		mTextview = (TextView)findViewById(R.id.TextView01);
		mButtonQuery = (Button)findViewById(R.id.ButtonQuery);
		mButtonDownload = (Button)findViewById(R.id.ButtonDownload);
		mButtonClose = (Button)findViewById(R.id.ButtonClose);
		
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				download();
			}
		});
		
		mButtonQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_INPUT);
			}
		});
		
		mButtonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The adapter below is bound to this same list object, so clearing it here starts each
		// created screen empty, and later addRow calls fill what the list shows.
		list1.clear();
		mListview = (ListView)findViewById(R.id.ListView01);
		mListview.setFastScrollEnabled(true);
		
		SimpleAdapter adapter = new ExtendSimpleAdapter(this, list1, R.layout.dzprice_listitem,
				new String[] {"goods", "typeprodarea", "dzmemo", "yyjmemo" },
				new int[] { R.id.textViewgoods, R.id.textViewgoodstype, R.id.textViewdzmemo, R.id.textViewyyjmemo });
		
		// The footer is added before setAdapter, and this wraps the adapter in a
		// HeaderViewListAdapter, which doQuery unwraps to reach the SimpleAdapter.
		mListview.addFooterView(footerLayout);
		mListview.setAdapter(adapter);
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener (){
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The footer sits right after the data rows, so its position equals list1.size();
				// it loads more only while the last answer reported further pages.
				if ((position==list1.size())&&lastitem_requestmore) {
					nextPage();
				}
			}
		});		
	}
	
	final static int DIALOG_INPUT = 256;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_INPUT:
			final EditText input = new EditText(queryActivity.this);
			input.setHint("品名/编码/拼音首位");
			LinearLayout ll = new LinearLayout(queryActivity.this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(input);
			dialog = new  AlertDialog.Builder(queryActivity.this)					
			.setTitle(R.string.str_search)
			.setView(ll)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String value = input.getText().toString();
					// toString never yields null here, so only an empty entry reaches the prompt
					// below.
					if (value!=null && !"".equals(value))
					{
						ArrayList<HashMap> cons = new ArrayList<HashMap>(); 
						int firstchar = value.charAt(0);
						//是字符
						if(firstchar>=65 && firstchar<=122)
						{
							int secondchar=0;
							if(value.length()>1)
							{
								secondchar= value.charAt(1);
							}
							//是编码
							if(secondchar>=48&&secondchar<=57)
							{
								cons.add(MakeupConditions.clike("opcode", value.toUpperCase()));
							}
							//是拼音字头
							else
							{
								cons.add(MakeupConditions.clike("goodspinyin", "%"+value.toUpperCase()));
							}
						}
						//是汉字
						else if(firstchar>122)
						{
							cons.add(MakeupConditions.clike("goodsname", "%"+value));
						}
						
						// A new search restarts at row 0 with 20 rows per page and empties the
						// list, so results are not appended to an earlier search.
						startidx="0";
				        pagerownum="20";			
				        requery = false;
						lastitem_requestmore = false;
						list1.clear();
						
				        dsr.clearCondition();
				        dsr.pushConditions(cons);
				        // The query runs only when NetworkUtil.netCheckin returns true; otherwise
				        // the list simply stays empty.
				        if(NetworkUtil.netCheckin(queryActivity.this)){
				        	new QueryTask().execute();
				        }
					}
					else
					{
						new AlertDialog.Builder(queryActivity.this)
						.setTitle("提示")
						.setMessage("请输入查询条件!")
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show();
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
			break;
		// Progress dialog for DownloadFileAsync, shown by showDialog(DIALOG_DOWNLOAD_PROGRESS) and
		// closed by closeDialog(..., DIALOG_DOWNLOAD_PROGRESS).
		case DIALOG_DOWNLOAD_PROGRESS:
			// The dialog is not cancelable and uses a horizontal bar, which onProgressUpdate moves
			// by percent.
			mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("下载文件...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            dialog = mProgressDialog;
            break;
		case DIALOG_SEARCHING:
			mSearchingDialog = new ProgressDialog(this);
			mSearchingDialog.setMessage("正在查询数据...");
			//无限进度条
			mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mSearchingDialog.setCancelable(true);
			mSearchingDialog.show();
			dialog = mSearchingDialog;
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * 加载下一页数据
	 */
	public void nextPage() {
		// Set again by this page's answer; a tap on the footer meanwhile starts nothing.
		lastitem_requestmore = false;
		// The offsets are kept as strings and parsed each time: with startidx "0" and pagerownum
		// "20", the next request starts at "20".
		int nextidx = new Integer(startidx).intValue() + new Integer(pagerownum).intValue();
		startidx = String.valueOf(nextidx);
		if(NetworkUtil.netCheckin(queryActivity.this)){
			new QueryTask().execute();
		}
	}
	
	/**
	 * doInBackground runs doQuery off the UI thread, and its return value is the message for
	 * mTextview, which is empty on success. The footer shows state 3 while the query runs, then
	 * state 2 if more pages remain, else state 4.
	 */
	class QueryTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String queryResult = doQuery();
			return queryResult;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(lastitem_requestmore){
				showFooter(2);
			}else{
				showFooter(4);
			}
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
	
	/**
	 * 查询动作函数
	 */
	@Override
	public String doQuery() {
		JSONObject jsonobj = dsr.requestData(startidx, pagerownum, needpagecount);
        try {
        	// Any "error" key ends the query early, and its value becomes the shown message
        	// without reading rows.
        	Iterator iter = jsonobj.keys();
        	while(iter.hasNext())
			{
				String key = (String)iter.next();
				if("error".equals(key))
				{
					return jsonobj.get("error").toString();
				}
			}
        	// A missing "rows", "totalpage" or "totalrows" throws JSONException, whose message is
        	// returned below. "totalrows" is read only to require that it is present.
        	JSONArray rows = jsonobj.getJSONArray("rows");
        	String totalpage = jsonobj.getString("totalpage");
        	jsonobj.getString("totalrows");
        	if(rows.length()>0)
        	{
        		Map<String,String> map;
        		Log.v("queryActivity", "simpleAdapter");
			    	for(int j=0;j<rows.length();j++){
			    		JSONObject currentobj = rows.getJSONObject(j);
			    		map = new HashMap<String,String>();
						StringBuffer tmpbuf = new StringBuffer();
			    		// A row whose rownum_ is the summary marker is still added, but as an
			    		// empty map.
			    		if (!currentobj.getString("rownum_").equals("汇总合计")) {
							String opcode = currentobj.getString("opcode");
							String goodsname = currentobj.getString("goodsname"); 
							String goodstype = currentobj.getString("goodstype");
							tmpbuf.append(goodstype + "/");
							String priceunit = currentobj.getString("priceunit");
							tmpbuf.append(priceunit+"/");
							String cd = currentobj.getString("prodarea");
							tmpbuf.append(cd);
							String dzgoodsqty = currentobj.getString("dzgoodsqty");
							String qtgoodsqty = currentobj.getString("qtgoodsqty");
							// For example, opcode "A12" and goodsname "X" show as "(A12)X", and
							// the second line reads "type/unit/area".
							map.put("goods", "("+opcode+")"+goodsname);
							map.put("typeprodarea",tmpbuf.toString());
							
							String dzstr = "";
							String yyjstr= "";
							{
								String jg="",yyj="";
								jg = currentobj.getString("schyj");
								yyj = currentobj.getString("yyj");
							
								dzstr += "商场价:" + jg + "  ";
								yyjstr += "医优价:" + yyj + "  ";
							}
							dzstr += "商场库存:" + dzgoodsqty;
							yyjstr += "其它库存:"+ qtgoodsqty;
							map.put("dzmemo", dzstr);
							map.put("yyjmemo",yyjstr);
					    }
						// addRow gets both the backing list and the SimpleAdapter wrapped by the
						// footer's HeaderViewListAdapter.
						addRow(list1, map, ((SimpleAdapter) ((HeaderViewListAdapter) mListview.getAdapter()).getWrappedAdapter()));
			    	}
			    	// The current page is startidx/pagerownum+1. With totalpage "3" and pagerownum
			    	// "20", startidx "20" gives page 2, and 3>2 requests more; startidx "40" gives
			    	// page 3, which stops.
			    	if (new Integer(totalpage).intValue() > new Integer(startidx).intValue()/new Integer(pagerownum).intValue() + 1) {
						lastitem_requestmore = true;
					} else {
						lastitem_requestmore = false;
					}
        		return "";
        	}
        	else
        	{
        		// lastitem_requestmore was already cleared by the dialog or nextPage, so the
        		// footer shows state 4.
        		return "没有查找到品种信息";
        	}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	/**
	 * 这里选择下载给定数组中的列数据，请酌情修改
	 */
	public void download(){
		// Export needs at least one loaded row; it then downloads the whole query by the same
		// conditions held in dsr.
		if (list1.size() == 0) {
			mTextview.setText("还没有查询到数据，不能下载!");
		} else {
			// The column list fixes which fields the exported file holds, and in what order.
			String urlstr=dsr.download("FuncDzpricequeryDownLoad",
							"opcode,goodsname,goodstype,prodarea,priceunit,schyj,yyj,dzgoodsqty,qtgoodsqty");
			if(NetworkUtil.netCheckin(queryActivity.this)){
				new DownloadFileAsync().execute(urlstr);
			}
		}
	}
	
	/**
	 * doInBackground returns "message#path" on success, a plain failure message on a non-200
	 * status, and null on any caught exception.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
 
        @Override
        protected String doInBackground(String... aurl) {
        	String downfilepath = "";
        	HttpGet request = new HttpGet(aurl[0]);
			// The session id is sent as the Cookie so the server serves this login's export.
			request.setHeader("Cookie", appstate.getSessionid());
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
					if(response.getStatusLine().getStatusCode()==200)
					{
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						
						long sum = 0;
						long total = entity.getContentLength();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						Calendar calendar = Calendar.getInstance();
						// mkdir creates only the last folder level, so /sdcard must already exist.
						File tmp = new File("/sdcard/pelrefen/");
					    if (!tmp.exists() && !tmp.isDirectory()) {
					    	tmp.mkdir();
						}
						// The timestamp runs to the second, so each download in a different second
						// gets its own file name.
						String tmpfilenamedate = sdf.format(calendar.getTime());
						String filename = "/sdcard/pelrefen/goods"+tmpfilenamedate+".xls";
						OutputStream os = new FileOutputStream(filename);
						
						// 无法获取长度时按29K估算进度
						if( total == -1 ) {
							total = 29 * 1024; 
						}
						int count = 0;
						int downloadCount = 0;
						byte[] data = new byte[1024];
						while((count = is.read(data)) != -1)
						{
							sum += count;
							// downloadCount counts publishes, not percent. With total 10240, the
							// first 1024 bytes give 10%, which is published because downloadCount
							// is 0, and it becomes 1. At 2048 bytes, 20-1>0 publishes again, and
							// so on.
							if(downloadCount==0 || (int)(sum*100/total)-downloadCount>0)
							{
								downloadCount++;
								publishProgress(""+(int)((sum * 100) / total));
							}
							os.write(data, 0, count);
						}
						os.flush();
						os.close();
						is.close();
						// The '#' separates the shown message from the path that onPostExecute
						// extracts.
						downfilepath = "文件已下载在以下路径:"+filename+"#"+filename;
			     }
			     else
			     {
			    	 downfilepath = "下载文件失败!";
			     }
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				downfilepath = null;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				downfilepath = null;
			} catch (IOException e) {
				e.printStackTrace();
				downfilepath = null;
			}
			
			return downfilepath;
        }
 
        @Override
        protected void onProgressUpdate(String... progress) {
             Log.d("ANDRO_ASYNC",progress[0]);
             // Each published value is a whole-percent string, parsed back for the bar.
             mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
 
        @Override
        protected void onPostExecute(String result) {
            // A screen recreated meanwhile (e.g. turned) shows the dialog again, which removeDialog
            // closes; the answer is shown there.
            closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
            if(result == null)
            {
            	result = "下载文件失败!";
            }
            // Only a success message contains '#', and it is never at index 0. The text after it
            // becomes the file to open, and a prompt to open it is added to the message.
            final int pos = result.indexOf("#");
            // The path is reset first, so pressing OK on a failure message opens nothing.
            downloadfilepath = "";
            if(pos>0)
            {
            	downloadfilepath = result.substring(pos+1);
            	result = result.substring(0, pos);
            	result+="\n"+"打开文件?"+"\n(需要先安装阅读Excel文件的软件)";
            }
            new AlertDialog.Builder(current)
			.setTitle("提示")
			.setMessage(result)
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!"".equals(downloadfilepath))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setAction(Intent.ACTION_VIEW);
						File attachFile = new File(downloadfilepath);
						// The file is opened with the Excel MIME type. When no installed app
						// handles it, ActivityNotFoundException is caught and a notice appears in
						// the text view of the current screen.
						intent.setDataAndType(Uri.fromFile(attachFile), "application/vnd.ms-excel");
						try {
							current.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							current.mTextview.setText("没有找到阅读Excel文件的软件");
						}
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.show();
        }
    }
}
