/*
 * Queries a paged server summary of sales flow quantities per goods and customer, shows it in a
 * list with a total line, and can export the result to an .xls file. On creation it builds a
 * DataSetRequest and two adapters, then loads the stages for the user through retStageTask. The
 * search dialog requires a chosen stage, turns its fields into conditions on dsr, and starts
 * QueryTask, whose doQuery appends rows to list1 and sets lastitem_requestmore. Tapping the footer
 * while more pages remain calls nextPage. The download button asks dsr for a URL that
 * DownloadFileAsync saves and then offers to open.
 */
package com.pelrefen.Activity.func.salesflowsum;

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
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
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

/**
 * Relies on BaseActivity for list1, adapter, mListview, footerLayout, sumfieldString, addRow,
 * showFooter, closeDialog and beforeQuery; its own state is the paging strings, the chosen stage
 * and the stage list.
 */
public class queryActivity extends BaseActivity {

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; the four values 0, 2, 3
     * and 256 must stay distinct.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    private static final int DIALOG_SEARCH = 256;
    
    /**
     * Holds the grid, data source, stage id and condition list; the search dialog replaces its
     * stageid and conditions, and doQuery and download both read from it.
     */
    private DataSetRequest dsr;
    /**
     * Row offset and page size as decimal strings, parsed on each page step. Both stay null until
     * the first confirmed search; nextPage is reachable only after doQuery sets
     * lastitem_requestmore, so they are never parsed while null.
     */
    private String startidx;
    private String pagerownum;
    

    private boolean requery = false; //重新查询
    /**
     * Set by doQuery from the page count; QueryTask picks the footer state from it, and the item
     * click listener calls nextPage only while it is true.
     */
    private boolean lastitem_requestmore = false; //是否下一次读更多 , 用于实现列表最下点击，请求更多数据
    /**
     * Sent with every requestData call.
     */
    private String needpagecount = "true";
    
    /**
     * Built in onCreateDialog for DIALOG_DOWNLOAD_PROGRESS; DownloadFileAsync.onProgressUpdate
     * sets its percentage.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The part after '#' in a successful download result; an empty value makes the OK button of
     * the result dialog do nothing.
     */
    private String downloadfilepath = "";
    
    /**
     * Used only by doQueryStage for the remote retStage call.
     */
    private BAMethod ba;
        
    /**
     * Rows with stageid and stagename from doQueryStage, backing adapter_stage in the stage choice
     * dialog; replaced only when a nonempty answer arrives.
     */
    private ArrayList<HashMap<String,String>> list_stage = new ArrayList<HashMap<String,String>>();
    private SimpleAdapter adapter_stage;
    
    /**底部菜单**/
    private Button mButtonQuery;//查询
    private Button mButtonDownload;//下载
    private Button mButtonClose;//关闭
    /**
     * Status line for query results, download errors and the no-data message.
     */
    private TextView mTextview;

    /**
     * Becomes true once a stage is chosen, either automatically when only one exists or by a tap
     * in the choice dialog; until then a tap on the stage field fetches the stages again instead
     * of opening the choice.
     */
    private boolean initflag=false;
    public static final int DIALOG_SEARCHING = 2;
    public static final int DIALOG_STAGE = 3;
    /**
     * Empty until a stage is chosen; the search OK button runs no query while it is empty and
     * shows a prompt instead.
     */
    private String  selectedstageid="";
    private String  selectedstagename="";
    /**
     * Spinner shown while retStageTask loads the stages.
     */
    private ProgressDialog mSearchingDialog;

    private PelrefenApp appstate;
    /**
     * The stage field of the search dialog. It is created here rather than in onCreateDialog so
     * that retStageTask and the stage dialog can fill it before the search dialog exists.
     */
    private EditText input2;

    /** The screen now shown; a task finishing after the screen was recreated reports to it. */
    static queryActivity current;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.querylistview);
        this.appstate = (PelrefenApp) this.getApplicationContext();
        // ba and dsr both carry the session id, which is read once here from the application
        // object.
        this.ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", this.appstate.getSessionid(),ConstSet.base);
        
        String store = null;
        
        // Fixed grid, data source and module ids for this summary; stageid "1" is only the
        // starting value, because a confirmed search overwrites dsr.stageid with the chosen stage.
        String gridcode = "func-salesflowssumquery-grid";
        String queryType = "query";
        String dataSource = "salesflowsquerysumarize";
        String querymoduleid = "FuncSalesflowsqueryNorQuery";
        String sumfieldnames = "goodsqty";
        String stagetype = "SALESFLOWS";
        String stageid = "1";
        this.dsr = new DataSetRequest(store,gridcode,queryType,dataSource,querymoduleid,sumfieldnames,stagetype,stageid,this.appstate.getSessionid());
        this.input2 = new EditText(this);
        this.mTextview = (TextView)findViewById(R.id.TextView01);
        mButtonQuery = (Button) findViewById(R.id.ButtonQuery);
        mButtonDownload = (Button) findViewById(R.id.ButtonDownload);
        mButtonClose = (Button) findViewById(R.id.ButtonClose);
        
      //下载
        mButtonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryActivity.this.download();
            }
        });
      //查询
        mButtonQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryActivity.this.showDialog(DIALOG_SEARCH);
            }
        });
      //关闭
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryActivity.this.onBackPressed();
            }
        });

        // list1 is BaseActivity's row list shared with adapter; clearing it makes each newly
        // created screen start empty.
        super.list1.clear();
        super.mListview = (ListView)findViewById(R.id.ListView01); 
        super.mListview.setFastScrollEnabled(true);
        // The four keys must match the keys doQuery puts into each row map, or the matching text
        // views stay blank.
        super.adapter = new ExtendSimpleAdapter(this, super.list1,
                R.layout.salesflowsum_listitem,
                new String[] { "goods", "customer", "goodsqty","goodstype" }, new int[] { 
                   R.id.textViewgoods, R.id.textViewcustomer, R.id.textViewgoodsqty ,R.id.textViewGoodstype });
        
        this.adapter_stage= new SimpleAdapter(this, this.list_stage,
                R.layout.salesflow_stage_listitem,
                new String[] {"stagename" }, new int[] {   
                  R.id.textViewStagename });

        
        
        super.mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
             public void onItemClick(AdapterView<?> parent, View view, int position,
                     long id) {
                // The footer sits right after the rows, at position list1.size(); only a tap on it
                // while more pages remain loads the next page, and taps on rows do nothing.
                if (position == list1.size() && lastitem_requestmore){
                    queryActivity.this.nextPage();
                }
             }
         });         
        // Added before setAdapter, which older Android versions require for list footers.
        super.mListview.addFooterView(footerLayout);
        super.mListview.setAdapter(super.adapter);

        // Stages load at startup only when BaseActivity's beforeQuery returns true.
        if(beforeQuery())  new retStageTask().execute();
    }

    
    /**
     * Managed dialogs are built once per id and reused by later showDialog calls, so the search
     * dialog keeps its last field and date values; an unknown id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog p = null;
        switch(id){
        case DIALOG_DOWNLOAD_PROGRESS: //down load progress
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("下载文件...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            p = mProgressDialog;
            break;
        case DIALOG_SEARCHING: // being searching 
            mSearchingDialog = new ProgressDialog(this);
            mSearchingDialog.setMessage("正在查询数据...");
            mSearchingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mSearchingDialog.setCancelable(true);
            mSearchingDialog.show();
            p = mSearchingDialog;
            break;
        case DIALOG_STAGE:
	           //用于选择站点
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("请选择站点");
	        // -1 leaves no item checked. A tap copies the stage into the fields and input2 and
	        // sets initflag, so later taps on the stage field open this dialog directly.
	        builder.setSingleChoiceItems(this.adapter_stage,-1, new DialogInterface.OnClickListener() {        
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	               HashMap<String,String> m = list_stage.get(which);
	               selectedstageid =  m.get("stageid");
	               selectedstagename =  m.get("stagename");
	               input2.setText(selectedstagename);
	               dialog.dismiss();
	               initflag=true;
	            }
	        }); 
	        return builder.create();
        // Search form with stage, goods name, customer name and a start and end date.
        case DIALOG_SEARCH: // searching

            ScrollView scrollview = new ScrollView(this);
            final EditText input = new EditText(this);
            final EditText customerInput = new EditText(this);
            final TextView startLabel=new TextView(this);
            final TextView endLabel=new TextView(this);
            // Does nothing; the dates are read from the pickers only when OK is pressed.
            DatePicker.OnDateChangedListener mDateChangedListener=new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker arg0, int arg1, int arg2,
                        int arg3) {
                    
                }
            };            
            final DatePicker dstart=new DatePicker(this);
            final DatePicker dend=new DatePicker(this);

            // Both pickers start at the date on which the dialog is first built; because the
            // dialog is cached, later openings show the user's last choice instead.
            Calendar c = Calendar.getInstance();
            dstart.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    mDateChangedListener);            
            dend.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    mDateChangedListener);
            startLabel.setText(R.string.startdate);
            startLabel.setTextColor(Color.WHITE);
            endLabel.setText(R.string.enddate);
            endLabel.setTextColor(Color.WHITE);
            input.setHint(R.string.salesflow_searchstr);
            customerInput.setHint("客户名称");
            this.input2.setHint("请选择站点");            
            this.input2.setInputType(InputType.TYPE_NULL); //不弹出键盘

            // While no stage is chosen, for example after a failed fetch or a dismissed choice, a
            // tap fetches the stages again; otherwise it reopens the choice dialog.
            this.input2.setOnClickListener(new View.OnClickListener() {        
                @Override
                public void onClick(View v) {
                  if(!initflag){
                    if(queryActivity.this.beforeQuery())  new retStageTask().execute();
                  }else{
                    showDialog(DIALOG_STAGE);
                  }
                }
            });
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
           ll.addView(this.input2);
            ll.addView(input);
            ll.addView(customerInput);
            ll.addView(startLabel);
            ll.addView(dstart);
            ll.addView(endLabel);
            ll.addView(dend);
            scrollview.addView(ll);
            return new AlertDialog.Builder(this).setTitle(R.string.str_search)
                      .setView(scrollview)
                      .setPositiveButton(R.string.ok, new  DialogInterface.OnClickListener() {  
                          public void onClick(DialogInterface dialog, int whichButton) {
                              String value = input.getText().toString(); 
                              // The conditions are rebuilt from scratch on every OK, so an emptied
                              // field drops its filter.
                              ArrayList<HashMap> cons = new ArrayList<HashMap>();
                              
                              if (value != null && !"".equals(value)) {
                                  // The typed text goes in with a leading %, so "abc" becomes
                                  // "%abc"; empty text adds no condition.
                                  cons.add(MakeupConditions.ceq("goodsname", "%" + value));
                              }
                              /************增加客户名称的条件*******************/
                              String value3 = customerInput.getText().toString(); 
                              if (value3 != null && !"".equals(value3)) {
                                  cons.add(MakeupConditions.ceq("customname", "%" + value3));
                              }
                              if(!"".equals(selectedstageid) && selectedstageid!=null){
                                dsr.stageid = selectedstageid;
                                // DatePicker months are 0-based, hence the +1, and nothing is
                                // zero-padded: month index 2 and day 5 give "...-3-5".
                                String credate=new StringBuilder().append(dstart.getYear()).append("-")
                                                .append(dstart.getMonth()+1).append("-").append(dstart.getDayOfMonth()).toString();
                                String credate2=new StringBuilder().append(dend.getYear()).append("-")
                                                .append(dend.getMonth()+1).append("-").append(dend.getDayOfMonth()).toString();
                                HashMap condition;
                                /*********增加时间的查询条件***********************/
                                condition=new HashMap();
                                condition.put("fieldName", "credate");
                                condition.put("opera", "oper_equal");
                                condition.put("value1",credate);
                                condition.put("value2",credate+" 23:59:59");
                                cons.add(condition);
                                cons.add(MakeupConditions.ceq("credate__2",credate2+" 23:59:59"));
                                // A new search restarts at offset 0 with 20 rows per page and
                                // empties the list. The old conditions are cleared before the new
                                // ones are pushed, so the previous search leaves nothing behind.
                                startidx = "0";
                                pagerownum = "20";
                                requery = false;
                                lastitem_requestmore = false;
                                list1.clear();
                                dsr.clearCondition();
                                dsr.pushConditions(cons);
                                
                                if(beforeQuery()) {
                                    // QueryTask runs doQuery off the UI thread.
                                    new  com.pelrefen.Activity.func.salesflowsum.queryActivity.QueryTask().execute();                                    
                                    Log.v("testquery", "theinput----->"+ value);
                                }
                              }else{
                                // Without a stage only this prompt appears; no query runs and no
                                // state changes.
                                new AlertDialog.Builder(queryActivity.this)
                                                .setTitle("提示")
                                                .setMessage("请选择站点")
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).show();             
                              }
                          }
                      })
                      .setNegativeButton(R.string.cancel,null)
                      .create();
        }
        return p;
    }





    /**
    *下一页，其自动调用doQuery()
    */
    public void nextPage(){
       // Set again by this page's answer; a tap on the footer meanwhile starts nothing.
       this.lastitem_requestmore = false;
       // Advances the offset by one page; for example startidx "20" with pagerownum "20" becomes
       // "40".
       int nextidx =  new Integer(this.startidx).intValue() + new Integer(this.pagerownum).intValue();
       this.startidx = String.valueOf(nextidx);
       adapter.notifyDataSetChanged();
       super.mListview.setSelection(list1.size()+1); //跳转到原列表最末端
       if(beforeQuery())  new  com.pelrefen.Activity.func.salesflowsum.queryActivity.QueryTask().execute();
    }
    
    /**
    *查询数据
    */
     @Override
     public String doQuery(){
        // Runs on QueryTask's worker thread and returns what QueryTask shows in mTextview: "" on
        // success, a no-data message, the server's error value, or a JSON exception message.
        String res_content;
        JSONObject obj = this.dsr.requestData(this.startidx, this.pagerownum,this.needpagecount);
       
        try {
           // Any "error" key wins, and its value is returned before the rows are read.
           for (Iterator it = obj.keys(); it.hasNext();) {
                String key = (String) it.next();
                if ("error".equals(key)) {
                   return  obj.get(key).toString();
                }
            }          
            JSONArray jsa = obj.getJSONArray("rows");
            String totalpage =  obj.getString("totalpage");
            obj.getString("totalrows");
            
            if(jsa.length()>0){
                Log.v("queryActivity", "simpleAdapter" );
                JSONObject map;
                int j=0; 
                for(j=0;j<jsa.length();j++){    

                    map=jsa.getJSONObject(j);                  
                    Map<String,String> m = new HashMap<String,String>();
                    String goods;
                    String spec;
                    String goodsqty;
                    String goodscode;
                    String customopcode;
                    String customname;

                    StringBuffer goodsBuffer = new StringBuffer();

                    goodsqty = map.getString("goodsqty");
                    // The row whose rownum_ equals the summary marker carries the total; its
                    // goodsqty becomes sumfieldString, for example "15" gives "合计:15", and it is
                    // never added to the list.
                    if(map.getString("rownum_").equals("汇总合计")){
                        this.sumfieldString = "合计:"+goodsqty;                       
                    }else{
                        customname = map.getString("customname");
                        customopcode = map.getString("customopcode");                       
                        goodscode = map.getString("opcode");
                        goodsBuffer.append(goodscode+"/");
                        goods = map.getString("goodsname");
                        goodsBuffer.append(goods);
                        spec = map.getString("goodstype");
                        String goodsunit = map.getString("goodsunit");
                        String prodarea = map.getString("prodarea");

                        // Each row joins its fields into display strings; for example opcode "A1"
                        // with goodsname "X" gives goods "品名:A1/X".
                        m.put("goodstype", "规格:"+ spec + "/" + prodarea + "/" + goodsunit);
                        m.put("goods","品名:"+goodsBuffer.toString());
                        m.put("customer", "客户:("+customopcode+")"+customname);
                        m.put("goodsqty","数量:" + goodsqty);
                        addRow(list1, m, adapter);
                    }
                }        
                // The current page number is startidx/pagerownum+1 with integer division. With
                // totalpage 3 and 20 rows per page, offset 20 is page 2 (more remain), and offset
                // 40 is page 3 (no more). An empty page leaves the flag false, because the search
                // dialog and nextPage clear it before querying.
                if(new Integer(totalpage).intValue()>(new Integer(this.startidx).intValue()/new Integer(this.pagerownum).intValue()+1)){        
                    this.lastitem_requestmore =true;
                }else{
                    this.lastitem_requestmore =false;
                }
                res_content = "";
           }else {
                res_content = "没有查找到相关信息";
            }
            } catch (JSONException e) {
                e.printStackTrace();
                res_content = e.getMessage();
            }
            return ( res_content );
     }
     
     /**
      *下载查询数据
     */
     public void download(){
         
        // Downloading needs shown rows; otherwise only a message is set.
        if(this.list1.size()==0){
            this.mTextview.setText("还没有查询到数据，不能下载!");
        }else{    
            // The URL is built by dsr from the download module id and the comma-separated column
            // list.
            String urlstr = this.dsr.download("FuncSalesflowsqueryDownLoad", "goodsname,goodstype,goodsunit,prodarea,customname,customopcode,goodsqty");
            if(beforeQuery())  new queryActivity.DownloadFileAsync().execute(urlstr);        
        }
     }

     
     
     /**
     *查询数据
     */
      public String doQueryStage(){

         //rpc调用
         Map properties = new HashMap();
         // The remote call names module, method retStage, an empty callback, and a params list
         // holding one empty map.
         properties.put("moduleid","FuncSalesflowsqueryNorQuery");
         properties.put("methodName","retStage");
         properties.put("callbackRely","");
         List ls = new ArrayList();
         HashMap m_condition = new HashMap();
         ls.add(m_condition);
         properties.put("params",ls);
         JSONObject obj=null;
         try {
             // Any exception returns its message, which retStageTask shows in an alert.
             obj = (JSONObject) this.ba.invoke(properties);
         } catch (Exception e1) {
             e1.printStackTrace();
             return e1.getMessage();
         }  
            
         String res_content;
            try {
                String key;
                // An "error" key short-circuits, and its value becomes the result.
                for (Iterator<String> it = obj.keys(); it.hasNext();) {
                  key = it.next();
                  if ("error".equals(key)){
                    Object obj1 = obj.get(key);
                    res_content = obj1.toString();
                    return res_content;
                  }
                }              
                // Stages are read from data.rows; the list is replaced only when rows exist, and
                // "success" is the exact string retStageTask checks for.
                JSONObject data=(JSONObject) obj.get("data");
                JSONArray jsa = data.getJSONArray("rows");
                if(jsa.length()>0){
                     list_stage.clear();
                     JSONObject map;
                     int j=0; 
                     for(j=0;j<jsa.length();j++){    
                         map=jsa.getJSONObject(j); 
                         Map<String,String> m = new HashMap<String,String>();
                         StringBuffer  goodsBuffer = new StringBuffer();
                         String stageid;
                         String stagename;                         
                         stageid= map.getString("stageid");
                         stagename = map.getString("stagename");
                         m.put("stageid", stageid);
                         m.put("stagename", stagename);
                         list_stage.add((HashMap<String, String>) m);
                         
                     }
                     res_content = "success";
                }else {
                     res_content = "没有查找到该用户的站点信息";
                 }
            } catch (JSONException e) {
                e.printStackTrace();
                res_content = e.getMessage();
            }
            return res_content;
      }      
      
      
      
     /**
      * Fetches the file at aurl[0] into a timestamped .xls under /sdcard/pelrefen, then offers to
      * open it.
      */
     class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the horizontal progress dialog before the transfer starts.
            queryActivity.this.showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {
            HttpGet request = new  HttpGet(aurl[0]); 
            // The session id is sent as the Cookie header.
            request .setHeader("Cookie",queryActivity.this. appstate.getSessionid());
            try {
                    HttpClient client=new DefaultHttpClient();
                    HttpResponse response = client.execute(request);
                    // Only status 200 writes a file; other statuses return a failure text, and
                    // caught exceptions fall through to null, which onPostExecute turns into the
                    // same failure text.
                    if (response.getStatusLine().getStatusCode() == 200 ){
                        HttpEntity entity = response.getEntity();  
                        InputStream inputStream = entity.getContent();
                        
                        long lenghtOfFile = entity.getContentLength();
                        String filename = "";
                        
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        Calendar calendar = Calendar.getInstance();
                        File f = new File("/sdcard/pelrefen/");
                        
                        // mkdir creates only the last directory of the path.
                        if (!f.exists() && !f.isDirectory()){

                            f.mkdir();
                        } 
                        // The yyyyMMddHHmmss stamp gives each download its own name, down to the
                        // second.
                        filename = "/sdcard/pelrefen/"+"liuxianghuizhong"+sdf.format(calendar.getTime())+".xls";
                        OutputStream output = new FileOutputStream( filename);
                        // An unknown length (-1) is replaced by a 29 KiB estimate, so the
                        // percentage is only approximate then.
                        if( lenghtOfFile == -1){
                            lenghtOfFile = 29*1024;    
                        }
                        
                        byte[] data = new byte[1024];     
                        long total = 0;     
                        int count;
                        int downloadCount=0;
                        while ((count = inputStream.read(data)) != -1) {     
                                total += count;    
                                // downloadCount counts the updates already sent, and a new one
                                // goes out only while the percentage exceeds that count. A 1000
                                // KiB file read in 1 KiB chunks sends "0" first, then roughly one
                                // update per percentage point.
                                if(downloadCount==0 || ((int) (total * 100 / lenghtOfFile)-downloadCount)>0){
                                    downloadCount++;                                  
                                    publishProgress(""+(int) (total * 100 / lenghtOfFile));    
                                }
                        output.write(data, 0, count);     
                        }     
                        output.flush();     
                        output.close();     
                        inputStream.close();
                        // The result is "message#path"; onPostExecute splits it at '#'.
                        return "文件已下载在以下路径:" + filename + "#"+filename;    
                    }else{
                        return "下载文件失败!";
                     }     
                }
                 catch (UnsupportedEncodingException e) {
                    e .printStackTrace();    
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
              } catch (IOException e) {
                e.printStackTrace();
              }
              return null;
            
        }
        
        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC",progress[0]);
            // The percentage strings are parsed back to int for the bar.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
       }

        @Override
        protected void onPostExecute(String message) {

            // dismiss the dialog after the file was downloaded. A screen recreated meanwhile (e.g.
            // turned) shows it again, which removeDialog closes; the answer is shown there.
            closeDialog(queryActivity.this, current, DIALOG_DOWNLOAD_PROGRESS);
            if (message == null) {
                message = "下载文件失败!";
            }
            // Only a success text has a '#' after position 0; failure texts leave downloadfilepath
            // empty, so OK does nothing.
            int pos = message.indexOf("#");
            queryActivity.this.downloadfilepath="";
            if(pos>0){
               queryActivity.this.downloadfilepath = message.substring(pos+1);
               message = message.substring(0, pos);
               message = message + "\n打开文件?\n(需要先安装阅读Excel文件的软件)";
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(current)
             .setTitle("提示")
             .setMessage(message)
             .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(!"".equals(queryActivity.this.downloadfilepath)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setAction(Intent.ACTION_VIEW);

                    File attachFile = new File(queryActivity.this.downloadfilepath);
                    // Opens the file with the Excel MIME type; when no app handles it,
                    // ActivityNotFoundException is caught and a message is shown.
                    intent.setDataAndType(Uri.fromFile(attachFile), "application/vnd.ms-excel");
                    try {
                        current.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        current.mTextview.setText("没有找到阅读Excel文件的软件");
                    }
                    }
                }
             })
             .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
             });
            builder.show();
        }
    }
    /**
     * Before the query it sets footer state 3 and clears the status line; after it, the footer
     * state is 2 when more pages remain and 4 otherwise, and the result string goes into
     * mTextview.
     */
    class QueryTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(lastitem_requestmore){
                queryActivity.this.showFooter(2);
            }else{
                queryActivity.this.showFooter(4);
            }
            queryActivity.this.mTextview.setText(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            queryActivity.this.showFooter(3);
            queryActivity.this.mTextview.setText("");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... params) {
            String restr = queryActivity.this.doQuery();
            return restr;
        }
    }
    
    /**
     * Shows the spinner and runs doQueryStage in the background; on "success" it either picks the
     * only stage or opens the choice dialog, and any other result appears in an alert.
     */
    class retStageTask extends AsyncTask<Map, String, String> {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A screen recreated meanwhile (e.g. turned) looks the stages up itself.
            if (current != queryActivity.this) {
                return;
            }
            // Reached only on the instance that opened the spinner, so dismissDialog targets a
            // dialog it owns.
            queryActivity.this.dismissDialog(DIALOG_SEARCHING);     
            if("success".equals(result)){
                // A single stage is chosen without asking: input2 shows its name and initflag is
                // set, so no choice dialog appears.
                if(list_stage.size()==1){
                    HashMap<String,String> m = list_stage.get(0);
                    selectedstageid =  m.get("stageid");
                    selectedstagename =  m.get("stagename");
                    input2.setText(selectedstagename);
                    initflag=true;
                }else{
                showDialog(DIALOG_STAGE);
                }
            }else{
               new AlertDialog.Builder(queryActivity.this)
               .setTitle("提示")
               .setMessage(result)
               .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                 }
               }).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            queryActivity.this.showDialog(DIALOG_SEARCHING);
        
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(Map... params) {
            String ret = queryActivity.this.doQueryStage();
            return ret;
        }
    }
}
